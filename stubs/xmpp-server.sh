#!/usr/bin/env bash
# Stand-in for the app's XMPP server: a disposable Prosody (Debian package "prosody" 0.12) on 127.0.0.1,
# domain pedev (MUC conference.pedev), no TLS, legacy jabber:iq:auth, for Smack 3.2.1 with the app's settings.
# Users and departments come from stubs/seed.txt; each department is a shared roster group (mod_groups).
# Its module mod_message_archive.lua appends the chat and room lines that local users send to DIR/archive.txt,
# the message archive that the web-service stand-in reads the history from.
#   xmpp-server.sh up    [DIR] [PORT]      init + seed + start (DIR default target/xmpp, PORT 5222)
#   xmpp-server.sh down  [DIR]             stop
#   xmpp-server.sh init  DIR [PORT]        fresh config + empty data under DIR, modules from stubs/prosody
#   xmpp-server.sh seed  DIR [SEEDFILE]    register the seed's users, write the groups (before start)
#   xmpp-server.sh start DIR / stop DIR
# The JVM resolves pedev through -Djdk.net.hosts.file=stubs/hosts.
set -euo pipefail
HERE=$(dirname "$(realpath "$0")")
cmd=${1:?command}; DIR=$(realpath -m "${2:-$HERE/../target/xmpp}")
CFG="$DIR/prosody.cfg.lua"

case "$cmd" in
up) "$0" init "$DIR" "${3:-5222}" && "$0" seed "$DIR" && "$0" start "$DIR" ;;
down) "$0" stop "$DIR" ;;
init)
  PORT=${3:-5222}
  command -v prosody >/dev/null || { echo "apt-get install -y prosody" >&2; exit 1; }
  rm -rf "$DIR"; mkdir -p "$DIR/data" "$DIR/certs" "$DIR/plugins"
  cp "$HERE"/prosody/mod_*.lua "$DIR/plugins/"; : > "$DIR/groups.txt"
  cat > "$CFG" <<EOF
-- Prosody 0.12 config for local Smack 3.2.1 tests: plain c2s on 127.0.0.1:$PORT, no TLS offered,
-- legacy jabber:iq:auth (XEP-0078) allowed. Everything lives under $DIR.
local base = "$DIR"

data_path = base .. "/data"
pidfile = base .. "/prosody.pid"
certificates = base .. "/certs"       -- empty: no certificates, so no TLS anywhere
log = { { levels = { min = "info" }, to = "file", filename = base .. "/prosody.log" } }
plugin_paths = { base .. "/plugins" } -- copies of stubs/prosody/mod_*.lua

run_as_root = true                    -- CI runs as root; without this Prosody refuses to start
admins = { }

interfaces = { "127.0.0.1" }          -- loopback only
c2s_ports = { $PORT }
s2s_ports = { }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true   -- lets mod_legacyauth (and SASL PLAIN) work without TLS
authentication = "internal_plain"
storage = "internal"                  -- flat files under data_path
allow_registration = false            -- accounts come from prosodyctl; password change still works
groups_file = base .. "/groups.txt"   -- departments as shared roster groups, written by "seed"
archive_file = base .. "/archive.txt" -- chat and room lines, appended by plugins/mod_message_archive.lua

modules_enabled = {
	"roster"; "saslauth";
	"legacyauth";        -- XEP-0078 non-SASL auth: setSASLAuthenticationEnabled(false)
	"disco"; "private";
	"vcard";             -- XEP-0054 vcard-temp (avatar kept)
	"register";          -- XEP-0077 password change (AccountManager.changePassword)
	"ping"; "time"; "version"; "uptime";
	"posix";             -- writes the pidfile; stays in the foreground (-F)
	"groups";            -- shared roster groups from groups_file
	"smack3_muc_compat"; -- plugins/: MultiUserChat.create() needs muc#user status 201 last
	"packetid_receipt";  -- plugins/: PacketID receipt from admin@xmpp.example
	"message_archive";   -- plugins/: one-to-one lines to archive_file
	-- "offline" (offline message storage) is loaded automatically
}
modules_disabled = { "s2s"; "s2s_auth_certs"; }

VirtualHost "pedev"
Component "conference.pedev" "muc"
	muc_room_locking = false          -- a room created by join() is usable by others at once
	muc_room_default_history_length = 20
	modules_enabled = { "message_archive" } -- plugins/: room lines to archive_file
EOF
  echo "initialised $DIR (port $PORT)"
  ;;
seed)
  SEED=${3:-$HERE/seed.txt}
  tr -d '\r' < "$SEED" | grep -v '^#' | while IFS=$'\t' read -r kind user pw _; do
    if [ "$kind" = user ]; then prosodyctl --config "$CFG" register "$user" pedev "$pw"; fi
  done
  # [+dept_name] = public group: every user's roster holds all colleagues, grouped by department
  tr -d '\r' < "$SEED" | awk -F'\t' '/^#/{next} $1=="dept"||$1=="user"{d=($1=="dept")?$2:$5; if(!(d in m)){o[++n]=d; m[d]=""}}
    $1=="user"{m[$5]=m[$5] $2 "@pedev=" $4 "\n"} END{for(i=1;i<=n;i++) printf "[+%s]\n%s", o[i], m[o[i]]}' > "$DIR/groups.txt"
  echo "seeded $DIR from $SEED: $(grep -c '@' "$DIR/groups.txt") users"
  ;;
start)
  PORT=$(sed -n 's/^c2s_ports = { \([0-9]*\) }/\1/p' "$CFG")
  [ -f "$DIR/prosody.log" ] && mv -f "$DIR/prosody.log" "$DIR/prosody.log.prev"
  t0=$(date +%s%N)
  prosody --config "$CFG" -F >>"$DIR/stdout.log" 2>&1 &
  echo $! > "$DIR/server.pid"
  for _ in $(seq 1 200); do
    if grep -q "Activated service 'c2s' on \[127.0.0.1\]:$PORT" "$DIR/prosody.log" 2>/dev/null \
       && (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
      echo "prosody pid $(cat "$DIR/server.pid") up on 127.0.0.1:$PORT after $(( ($(date +%s%N) - t0) / 1000000 )) ms"
      exit 0
    fi
    if ! kill -0 "$(cat "$DIR/server.pid")" 2>/dev/null; then break; fi
    if grep -q "Failed to open server port" "$DIR/prosody.log" 2>/dev/null; then break; fi
    sleep 0.05
  done
  echo "prosody failed to start:" >&2; cat "$DIR/stdout.log" "$DIR/prosody.log" >&2 2>/dev/null || true
  kill "$(cat "$DIR/server.pid")" 2>/dev/null || true
  exit 1
  ;;
stop)
  [ -f "$DIR/server.pid" ] || exit 0
  PID=$(cat "$DIR/server.pid")
  if kill -TERM "$PID" 2>/dev/null; then
    for _ in $(seq 1 200); do kill -0 "$PID" 2>/dev/null || break; sleep 0.05; done
    kill -0 "$PID" 2>/dev/null && kill -KILL "$PID"
  fi
  rm -f "$DIR/server.pid"
  echo "prosody pid $PID stopped"
  ;;
*) echo "unknown command $cmd" >&2; exit 2 ;;
esac
