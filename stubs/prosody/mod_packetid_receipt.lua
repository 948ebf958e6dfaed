-- Prosody module for the local test XMPP server (stubs/xmpp-server.sh): stand-in for the app server's
-- delivery receipt. For each one-to-one chat message with a body that a local user sends, the sender gets
-- back a chat message from admin@xmpp.example, subject "PacketID", body = the sent message's id
-- (service/ChatManager takes that as "message delivered").
local st = require "util.stanza";
local function receipt(event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.attr.type ~= "chat" or not stanza:get_child("body") or not stanza.attr.id then return; end
	module:send(st.message({ to = origin.full_jid, from = "admin@xmpp.example", type = "chat" })
		:tag("subject"):text("PacketID"):up()
		:tag("body"):text(stanza.attr.id));
end
module:hook("pre-message/bare", receipt, -100);
module:hook("pre-message/full", receipt, -100);
