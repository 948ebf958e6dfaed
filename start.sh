#!/usr/bin/env bash
# Starts the app as a user would here: the XMPP server (prosody) and the web-service stand-in up,
# then the launcher activity, started by Robolectric from the manifest's launcher intent; the
# screen it shows is written to target/screenshots/launch.png. The servers stay up for more runs:
#   bash stubs/xmpp-server.sh down; kill "$(cat target/webservice.pid)"
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
bash stubs/xmpp-server.sh up
java -Djdk.net.hosts.file=stubs/hosts stubs/webservice/standin/WebServiceStandIn.java 8000 stubs/seed.txt target/xmpp/archive.txt \
  > target/webservice.log 2>&1 &
echo $! > target/webservice.pid
mvn -q -B test -Dtest=LauncherTest -Dsurefire.failIfNoSpecifiedTests=false
echo "the app's first screen: target/screenshots/launch.png"
