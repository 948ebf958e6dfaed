// The stand-in for the company's web service (service_for_mobile.asmx), written for this project.
// It answers the app's SOAP 1.1 calls exec_server_reg and exec_sql at
// POST /Service/service_for_mobile.asmx, keeping users, departments, projects, talk groups,
// approval tasks and message history in memory, loaded from the seed file (stubs/seed.txt; its
// top comment lists the line kinds). Like the company's service, it answers the chat and room
// history from the XMPP server's message archive as well: the file that the test server's module
// stubs/prosody/mod_message_archive.lua appends each line said to (its top comment gives the format).
//
// In tests:   WebServiceStandIn ws = WebServiceStandIn.start(8000, Path.of("stubs/seed.txt")); ... ws.stop();
//             (or start(port, seed, archive, from): the archive's lines after byte offset from)
// As process: java -Djdk.net.hosts.file=stubs/hosts stubs/webservice/standin/WebServiceStandIn.java 8000 stubs/seed.txt [archive]
//
// Dates sent by the client (yyyy-MM-dd HH:mm:ss, local time) are upper bounds compared with '<';
// a bound in the current or the previous second (the call may cross a second) or later means "now"
// and includes everything so far.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.ToLongFunction;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WebServiceStandIn {
    static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String DOMAIN = "@pedev";
    static final String ROOM_DOMAIN = "@conference.pedev";
    static final String[] RESULTS = {"待审批", "同意", "驳回"};
    static final int PAGE = 20;

    /** A project or a talk group (for a talk group, key = name). */
    static class Group {
        long id;
        String key, name, dec, creator;
        long created;
        List<String> members;
    }

    static class Task {
        long id, created, completed;
        String creator, responsor, name, text, comment = "", sign = "";
        int status; // 0 pending, 1 approved, 2 rejected
        boolean read = true;
    }

    static class Msg {
        long id, sent;
        String from, to, body;
        boolean room;
    }

    private final List<String[]> depts = new ArrayList<>();
    private final Map<String, String[]> users = new LinkedHashMap<>();
    private final List<Group> projects = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final Map<String, String[]> locations = new LinkedHashMap<>();
    private HttpServer server;
    private Path archive;
    private long archiveRead; // bytes of the archive whose lines are in msgs

    /** Starts a stand-in on the port (0 picks a free one) holding fresh state from the seed. */
    public static WebServiceStandIn start(int port, Path seed) throws IOException {
        return start(port, seed, null, 0);
    }

    /**
     * Starts a stand-in whose history also holds the lines of the XMPP server's archive (null: none)
     * that stand after byte offset {@code from}, read as they come.
     */
    public static WebServiceStandIn start(int port, Path seed, Path archive, long from) throws IOException {
        WebServiceStandIn ws = new WebServiceStandIn();
        ws.load(seed);
        ws.archive = archive;
        ws.archiveRead = from;
        ws.server = HttpServer.create(new InetSocketAddress(port), 0);
        ws.server.createContext("/Service/service_for_mobile.asmx", ws::handle);
        ws.server.start();
        return ws;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The last position stored by user_save_latlng for the user, as {lat, lng}, or null. */
    public synchronized String[] location(String user) {
        return locations.get(user);
    }

    /** Adds a project / talk group message to the history read by user_gethisproject. */
    public synchronized void addRoomMessage(String roomKey, String from, long sentDate, String body) {
        addMsg(from, roomKey, true, sentDate, body);
    }

    public static void main(String[] args) throws IOException {
        WebServiceStandIn ws = start(Integer.parseInt(args[0]), Path.of(args[1]), args.length > 2 ? Path.of(args[2]) : null, 0);
        System.out.println("web service stand-in on port " + ws.port());
    }

    private void addMsg(String from, String to, boolean room, long sent, String body) {
        Msg m = new Msg();
        m.id = msgs.size() + 1;
        m.from = from;
        m.to = to;
        m.room = room;
        m.sent = sent;
        m.body = body;
        msgs.add(m);
    }

    private void load(Path seed) throws IOException {
        try {
            for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t", -1);
                switch (f[0]) {
                    case "dept" -> depts.add(f);
                    case "user" -> users.put(f[1], f);
                    case "project" -> projects.add(group(Long.parseLong(f[1]), f[2], f[3], f[4], null, 0, f[5]));
                    case "group" -> groups.add(group(Long.parseLong(f[1]), f[2], f[2], f[3], f[4], time(f[5]), f[6]));
                    case "task" -> {
                        Task t = new Task();
                        t.id = Long.parseLong(f[1]);
                        t.creator = f[2];
                        t.responsor = f[3];
                        t.created = time(f[4]);
                        t.name = f[5];
                        t.text = f[6];
                        if (f.length > 7) {
                            t.status = Integer.parseInt(f[7]);
                            t.completed = time(f[8]);
                            t.comment = f[9];
                        }
                        tasks.add(t);
                    }
                    case "chat" -> addMsg(f[1], f[2], false, time(f[3]), f[4]);
                    case "room" -> addMsg(f[2], f[1], true, time(f[3]), f[4]);
                    default -> throw new IOException("unknown seed line: " + line);
                }
            }
        } catch (ParseException e) {
            throw new IOException(e);
        }
        depts.sort(Comparator.comparingInt(d -> Integer.parseInt(d[2])));
    }

    /** Adds the whole lines that the XMPP server has appended to its archive since the last call. */
    private void readArchive() throws IOException {
        if (archive == null || !Files.exists(archive)) {
            return;
        }
        byte[] added;
        try (InputStream in = Files.newInputStream(archive)) {
            in.skipNBytes(archiveRead);
            added = in.readAllBytes();
        }
        int end = added.length;
        while (end > 0 && added[end - 1] != '\n') {
            end--; // a line still being written waits for the next call
        }
        archiveRead += end;
        for (String line : new String(added, 0, end, StandardCharsets.UTF_8).split("\n")) {
            String[] f = line.split("\t", -1);
            if (f.length == 5) {
                addMsg(unescape(f[1]), unescape(f[2]), f[0].equals("room"), Long.parseLong(f[3]), unescape(f[4]));
            }
        }
    }

    /** Undoes the archive's escapes: \\, \t, \r and \n. */
    private static String unescape(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                c = c == 't' ? '\t' : c == 'r' ? '\r' : c == 'n' ? '\n' : c;
            }
            out.append(c);
        }
        return out.toString();
    }

    private static Group group(long id, String key, String name, String dec, String creator, long created, String members) {
        Group g = new Group();
        g.id = id;
        g.key = key;
        g.name = name;
        g.dec = dec;
        g.creator = creator;
        g.created = created;
        g.members = names(members);
        return g;
    }

    /** Usernames from a comma-separated list of usernames or JIDs. */
    private static List<String> names(String list) {
        List<String> out = new ArrayList<>();
        for (String s : list.split(",")) {
            s = s.trim();
            if (!s.isEmpty()) {
                out.add(s.contains("@") ? s.substring(0, s.indexOf('@')) : s);
            }
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String reply;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                throw new IllegalArgumentException("POST only");
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(ex.getRequestBody());
            Element call = child((Element) doc.getElementsByTagNameNS("*", "Body").item(0), null);
            String method = call.getLocalName();
            String result;
            synchronized (this) {
                result = "exec_server_reg".equals(method)
                        ? register(unquote(text(child(call, "user_acc"))), unquote(text(child(call, "pwd"))))
                        : exec(text(child(call, "cSql")));
            }
            reply = envelope(method, result);
        } catch (Exception e) {
            status = 500;
            reply = "bad request: " + e;
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
        ex.getResponseHeaders().set("Connection", "close"); // the server closes after each reply; without this the client pools the socket
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The first child element, or the first one with that local name; null if none. */
    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element e) {
        return e == null ? "" : e.getTextContent();
    }

    /** A value the client sends as a quoted SQL string ('it''s'), read as exec_sql's arguments are. */
    private static String unquote(String s) {
        List<String> a = args(s);
        return a.size() == 1 ? a.get(0) : s;
    }

    private static String envelope(String method, String result) throws XMLStreamException {
        StringWriter out = new StringWriter();
        XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        w.writeStartDocument("utf-8", "1.0");
        w.writeStartElement("soap", "Envelope", SOAP_ENV);
        w.writeNamespace("soap", SOAP_ENV);
        w.writeStartElement("soap", "Body", SOAP_ENV);
        w.writeStartElement(method + "Response");
        w.writeDefaultNamespace("http://tempuri.org/");
        w.writeStartElement(method + "Result");
        w.writeCharacters(result);
        w.writeEndDocument();
        w.close();
        return out.toString();
    }

    /** The inner DataSet document: <NewDataSet> with one element per row, one child per column. */
    private static final class Doc {
        final StringWriter out = new StringWriter();
        final XMLStreamWriter w;

        Doc() throws XMLStreamException {
            w = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            w.writeStartElement("NewDataSet");
        }

        Doc row(String table, String... columns) throws XMLStreamException {
            w.writeStartElement(table);
            for (int i = 0; i < columns.length; i += 2) {
                w.writeStartElement(columns[i]);
                w.writeCharacters(columns[i + 1] == null ? "" : columns[i + 1]);
                w.writeEndElement();
            }
            w.writeEndElement();
            return this;
        }

        String end() throws XMLStreamException {
            w.writeEndDocument();
            w.close();
            return out.toString();
        }
    }

    /**
     * The web service shares its accounts with the XMPP server (a password changed in the app is
     * changed there): a legacy jabber:iq:auth login on it decides.
     */
    private String register(String user, String pwd) {
        try (Socket s = new Socket("pedev", Integer.getInteger("xmpp.port", 5222))) {
            s.setSoTimeout(5000);
            Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            w.write("<stream:stream to='pedev' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>"
                    + "<iq type='set' id='reg'><query xmlns='jabber:iq:auth'><username>" + xml(user)
                    + "</username><password>" + xml(pwd) + "</password><resource>ws</resource></query></iq>");
            w.flush();
            Reader r = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder in = new StringBuilder();
            Pattern reply = Pattern.compile("<iq[^>]*id=.reg.[^>]*>");
            Matcher m;
            while (!(m = reply.matcher(in)).find()) {
                int c = r.read();
                if (c < 0) return "false";
                in.append((char) c);
            }
            w.write("</stream:stream>");
            w.flush();
            return m.group().contains("'result'") || m.group().contains("\"result\"") ? "true" : "false";
        } catch (IOException e) {
            return "false";
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    private static String result(boolean ok) throws XMLStreamException {
        return new Doc().row("ds", "result", ok ? "T" : "F").end();
    }

    /** Splits "'a','b''c',3" into a, b'c, 3. */
    static List<String> args(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quoted) {
                if (c != '\'') {
                    cur.append(c);
                } else if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                    cur.append(c);
                    i++;
                } else {
                    quoted = false;
                }
            } else if (c == '\'') {
                quoted = true;
            } else if (c == ',') {
                out.add(cur.toString());
                cur.setLength(0);
            } else if (!Character.isWhitespace(c)) {
                cur.append(c);
            }
        }
        if (!s.isBlank()) {
            out.add(cur.toString());
        }
        return out;
    }

    private String exec(String cSql) throws Exception {
        int sp = cSql.indexOf(' ');
        String proc = sp < 0 ? cSql : cSql.substring(0, sp);
        List<String> a = args(sp < 0 ? "" : cSql.substring(sp + 1));
        try {
            return call(proc, a);
        } catch (RuntimeException | ParseException e) {
            return result(false);
        }
    }

    private String call(String proc, List<String> a) throws Exception {
        switch (proc) {
            case "user_getflag":
                return result(users.containsKey(a.get(0)));
            case "user_save_latlng":
                if (!users.containsKey(a.get(0))) {
                    return result(false);
                }
                locations.put(a.get(0), new String[] {a.get(1), a.get(2)});
                return result(true);
            case "user_getdept": {
                Doc d = new Doc();
                for (String[] dept : depts) {
                    d.row("ds", "dept_name", dept[1], "dept_dec", dept[3]);
                }
                for (String[] u : users.values()) {
                    d.row("ds1", "dept_name", u[4], "username", u[1], "name", u[3]);
                }
                return d.end();
            }
            case "user_getproject": {
                List<Group> mine = projects.stream().filter(p -> p.members.contains(a.get(0))).toList();
                Doc d = new Doc();
                for (Group p : mine) {
                    d.row("ds", "project_id", "" + p.id, "project_key", p.key, "project_name", p.name, "project_dec", p.dec);
                }
                for (Group p : mine) {
                    for (String m : p.members) {
                        d.row("ds1", "project_id", "" + p.id, "project_key", p.key, "user_jid", m + DOMAIN);
                    }
                }
                return d.end();
            }
            case "user_gettask":
                return tasks(t -> t.responsor.equals(a.get(0)) && t.status == 0, t -> t.created, bound(a.get(1)));
            case "user_gettask_his":
                return tasks(t -> t.responsor.equals(a.get(0)) && t.status != 0, t -> t.completed, bound(a.get(1)));
            case "user_getmyrequest":
                return tasks(t -> t.creator.equals(a.get(0)), t -> t.created, bound(a.get(1)));
            case "user_getmyrequest_noread":
                return tasks(t -> t.creator.equals(a.get(0)) && t.status != 0 && !t.read, t -> t.completed, bound(a.get(1)));
            case "user_getmyrequest_info": {
                Task t = task(a.get(0), a.get(1));
                if (t == null) {
                    return new Doc().end();
                }
                if (t.status == 0) {
                    return new Doc().row("ds", "task_text", "", "task_ES", "", "ES_datetime", "").end();
                }
                t.read = true;
                return new Doc().row("ds", "task_text", t.comment, "task_ES", t.sign, "ES_datetime", millis(t.completed)).end();
            }
            case "user_gettask_p": {
                Task t = task(a.get(1), a.get(2));
                String ok = a.get(5);
                if (t == null || !t.responsor.equals(a.get(0)) || t.status != 0 || !(ok.equals("1") || ok.equals("2"))) {
                    return result(false);
                }
                t.status = Integer.parseInt(ok);
                t.comment = a.get(3);
                t.sign = a.get(4);
                t.completed = System.currentTimeMillis();
                t.read = false;
                return result(true);
            }
            case "user_gethismessage_for_talk": {
                String me = a.get(0), peer = a.get(1);
                return messages(m -> !m.room && (m.from.equals(me) && m.to.equals(peer) || m.from.equals(peer) && m.to.equals(me)),
                        Long.parseLong(a.get(2)));
            }
            case "user_gethisproject":
                return messages(m -> m.room && m.to.equals(a.get(0)), Long.parseLong(a.get(1)));
            case "user_get_talk_group": {
                String u = a.get(0);
                Doc d = new Doc();
                List<Group> own = groups.stream().filter(g -> g.creator.equals(u)).toList();
                List<Group> joined = groups.stream().filter(g -> !g.creator.equals(u) && g.members.contains(u)).toList();
                talkGroups(d, own, "ds", "ds1");
                talkGroups(d, joined, "ds2", "ds3");
                return d.end();
            }
            case "user_create_talk_group": {
                String name = a.get(1);
                if (!users.containsKey(a.get(0)) || name.isEmpty() || groups.stream().anyMatch(g -> g.key.equals(name))) {
                    return new Doc().row("ds", "result", "F", "result_value", "0").end();
                }
                long id = groups.stream().mapToLong(g -> g.id).max().orElse(1000) + 1;
                groups.add(group(id, name, name, a.get(2), a.get(0), System.currentTimeMillis(), ""));
                return new Doc().row("ds", "result", "T", "result_value", "" + id).end();
            }
            case "user_create_talk_group_user": {
                Group g = talkGroup(a.get(0));
                if (g != null) {
                    g.members = names(a.get(1));
                }
                return result(g != null);
            }
            case "user_delete_talk_group":
                return result(groups.remove(talkGroup(a.get(0))));
            default:
                return result(false);
        }
    }

    private Group talkGroup(String id) {
        return groups.stream().filter(g -> ("" + g.id).equals(id)).findFirst().orElse(null);
    }

    private Task task(String processInstanceId, String taskListId) {
        return tasks.stream().filter(t -> ("PI-" + t.id).equals(processInstanceId) && ("TL-" + t.id).equals(taskListId))
                .findFirst().orElse(null);
    }

    private String tasks(Predicate<Task> which, ToLongFunction<Task> time, long bound) throws XMLStreamException {
        Doc d = new Doc();
        for (Task t : tasks.stream().filter(which).filter(t -> time.applyAsLong(t) < bound)
                .sorted(Comparator.comparingLong(time).reversed()).limit(PAGE).toList()) {
            d.row("ds", "user_task_id", "" + t.id, "process_instance_id", "PI-" + t.id, "task_list_id", "TL-" + t.id,
                    "create_user", t.creator, "task_result", RESULTS[t.status], "read_flag", t.read ? "1" : "0",
                    "create_datetime", format("yyyy-MM-dd'T'HH:mm:ssZ", t.created), "task_name", t.name,
                    "task_text", t.text, "responsor_user", t.responsor,
                    "task_completed_datetime", t.status == 0 ? "" : millis(t.completed), "task_status", "" + t.status);
        }
        return d.end();
    }

    private String messages(Predicate<Msg> which, long ms) throws XMLStreamException, IOException {
        readArchive();
        long bound = ms <= 0 ? Long.MAX_VALUE : ms;
        Doc d = new Doc();
        for (Msg m : msgs.stream().filter(which).filter(m -> m.sent < bound)
                .sorted(Comparator.comparingLong((Msg m) -> m.sent).reversed()).limit(PAGE).toList()) {
            d.row("ds", "conversationID", "" + m.id, "fromJID", m.from + DOMAIN, "username", m.from, "fromJIDResource", "",
                    "toJID", m.to + (m.room ? ROOM_DOMAIN : DOMAIN), "tousername", m.to, "toJIDResource", "",
                    "sentDate", "" + m.sent, "sentDateTime", format("yyyy-MM-dd HH:mm:ss", m.sent), "body", m.body);
        }
        return d.end();
    }

    private static void talkGroups(Doc d, List<Group> list, String table, String memberTable) throws XMLStreamException {
        for (Group g : list) {
            d.row(table, "project_id", "" + g.id, "project_key", g.key, "project_name", g.name, "project_dec", g.dec,
                    "createtime", millis(g.created), "createuser", g.creator);
        }
        for (Group g : list) {
            for (String m : g.members) {
                d.row(memberTable, "project_id", "" + g.id, "user_jid", m + DOMAIN);
            }
        }
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    private static String millis(long time) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSSZ", time);
    }

    private static long time(String s) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
    }

    /** A client date as an exclusive upper bound; the current or previous second or later means no bound. */
    private static long bound(String s) throws ParseException {
        long t = time(s);
        return t >= System.currentTimeMillis() / 1000 * 1000 - 1000 ? Long.MAX_VALUE : t;
    }
}
