-- Prosody module for the local test XMPP server (stubs/xmpp-server.sh), a stand-in for the app's server.
-- Smack 3.x keeps only the LAST <status/> of a muc#user <x/>, so MultiUserChat.create()
-- only sees "201 room created" if it comes last; Prosody 0.12 sends 201 before 110.
local xmlns_muc_user = "http://jabber.org/protocol/muc#user";
module:hook("presence/full", function(event)
	local x = event.stanza:get_child("x", xmlns_muc_user);
	if not x then return; end
	local has201 = false;
	x:maptags(function(tag)
		if tag.name == "status" and tag.attr.code == "201" then has201 = true; return nil; end
		return tag;
	end);
	if has201 then x:tag("status", { code = "201" }):up(); end
end, 1000);
