-- Prosody module for the local test XMPP server (stubs/xmpp-server.sh): stand-in for the message archive of
-- the app's server, from which the company's web service answers the chat and room history. Each one-to-one
-- chat message with a body that a local user sends, and each room message with a body that a local user says
-- in a room, is appended to the file named by the option archive_file, one line each, fields split by a tab:
--   chat <sender> <receiver> <time> <body>      room <sender> <room key> <time> <body>
-- users and rooms by the node of their JID, time in milliseconds since 1970; a backslash, tab, CR or LF in a
-- field is written as \\, \t, \r or \n. stubs/webservice/standin/WebServiceStandIn.java reads the file.
local jid = require "util.jid";
local now = require "util.time".now;
local file = module:get_option_string("archive_file");
local escapes = { ["\\"] = "\\\\", ["\t"] = "\\t", ["\r"] = "\\r", ["\n"] = "\\n" };

local function append(kind, from, to, body)
	local line = { kind, from, to, ("%d"):format(math.floor(now() * 1000)), body };
	for i, field in ipairs(line) do line[i] = field:gsub("[\\\t\r\n]", escapes); end
	local f = assert(io.open(file, "a"));
	f:write(table.concat(line, "\t"), "\n");
	f:close();
end

-- pre-message events fire on the sender's host for stanzas from its own users' sessions
local function chat(event)
	local origin, stanza = event.origin, event.stanza;
	local body, to = stanza:get_child_text("body"), stanza.attr.to;
	if stanza.attr.type ~= "chat" or not body or jid.host(to) ~= module.host or not jid.node(to) then return; end
	append("chat", origin.username, jid.node(to), body);
end
module:hook("pre-message/bare", chat);
module:hook("pre-message/full", chat);

-- fired on the MUC component for each groupchat message it passes on to the occupants
module:hook("muc-broadcast-message", function(event)
	local room, stanza = event.room, event.stanza;
	local body, occupant = stanza:get_child_text("body"), room:get_occupant_by_nick(stanza.attr.from);
	local user_host = occupant and prosody.hosts[jid.host(occupant.bare_jid)];
	if not body or not user_host or user_host.type ~= "local" then return; end
	append("room", jid.node(occupant.bare_jid), jid.node(room.jid), body);
end);
