package wcap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A stand-in for a WCAP calendar server, for running and testing this library.
 * <p>
 * It speaks the wire described in {@code WCAP.md}: each command is a POST to
 * {@code /<command>.wcap} with form pairs, and each answer is the XML
 * {@code iCalendar} document (or, for export, an iCalendar text). Users, their
 * preferences, the server's preferences and the session timeout come from a
 * settings file (see users.properties); sessions, calendars, events and todos
 * live in memory only and are gone when the server stops.
 * <p>
 * It leaves out: it does not expand recurrences (rules, rdates and exdates are
 * kept and given back as they came, and a range fetch looks only at each
 * component's own times), nor does it send notifications (smtp and notify are
 * ignored). The only access rules are the contract's: an anonymous session may
 * not write, and only its owner may delete a calendar.
 */
public class WcapServer {

    /** One element of a stored component: name, attributes, and text or child elements. */
    static final class Elem {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final List<Elem> kids = new ArrayList<>();
        String text;

        Elem(String name, String text) {
            this.name = name;
            this.text = text;
        }

        /** The text of the first child with this name, or null. */
        String get(String child) {
            for (Elem k : kids) {
                if (k.name.equals(child)) return k.text;
            }
            return null;
        }

        /** Replaces every child with this name by one holding the text. */
        void set(String child, String value) {
            remove(child);
            kids.add(new Elem(child, value));
        }

        void remove(String child) {
            for (Iterator<Elem> it = kids.iterator(); it.hasNext();) {
                if (it.next().name.equals(child)) it.remove();
            }
        }
    }

    /** A calendar: its props (upper-case names, in the order set) and its components. */
    static final class Cal {
        final Map<String, String> props = new LinkedHashMap<>();
        final List<Elem> comps = new ArrayList<>();
    }

    /** A user from the settings file. */
    static final class User {
        String password;
        String name;
        final Map<String, String> prefs = new TreeMap<>();
    }

    /** A session; user is null for an anonymous one. */
    static final class Session {
        final String user;
        long lastUsed;

        Session(String user, long now) {
            this.user = user;
            this.lastUsed = now;
        }
    }

    /** The pairs of one request, in the order they came, values still encoded. */
    static final class Pairs {
        final List<String[]> list = new ArrayList<>();

        Pairs(String body) {
            for (String part : body.split("&")) {
                int eq = part.indexOf('=');
                if (part.length() == 0) continue;
                list.add(new String[] {decode(eq < 0 ? part : part.substring(0, eq)),
                    eq < 0 ? "" : part.substring(eq + 1)});
            }
        }

        /** The first value with this name, decoded, or null. */
        String get(String name) {
            List<String> all = all(name);
            return all.isEmpty() ? null : all.get(0);
        }

        /** Every value with this name, decoded, in order. */
        List<String> all(String name) {
            List<String> out = new ArrayList<>();
            for (String[] p : list) {
                if (p[0].equals(name)) out.add(decode(p[1]));
            }
            return out;
        }
    }

    private static final String XML = "text/xml; charset=UTF-8";
    private static final String[] STATUS = {"CONFIRMED", "CANCELLED", "TENTATIVE",
        "NEEDS-ACTION", "COMPLETED", "IN-PROCESS", "DRAFT", "FINAL"};

    /** Pairs of storeevents/storetodos that become one plain element. */
    private static final Map<String, String> SINGLE = map("uid", "UID", "summary", "SUMMARY",
        "desc", "DESC", "location", "LOCATION", "geo", "GEO", "icsClass", "CLASS",
        "priority", "PRIORITY", "sequence", "SEQUENCE", "icsUrl", "URL", "dtstart", "START",
        "dtend", "END", "due", "DUE", "completed", "COMPLETED", "percent", "PERCENT",
        "duration", "DURATION");

    /** Pairs holding a ';'-separated list: one element per entry. */
    private static final Map<String, String> LISTS = map("attachments", "ATTACH",
        "categories", "CATEGORIES", "comments", "COMMENT", "contacts", "CONTACT",
        "relatedTos", "RELATED-TO", "resources", "RESOURCES", "exdates", "EXDATE",
        "rdates", "RDATE", "rrules", "RRULE", "exrules", "EXRULE");

    /** Alarm pairs and the ACTION of the VALARM each one opens. */
    private static final Map<String, String> ALARMS = map("alarmStart", "EMAIL",
        "alarmPopup", "DISPLAY", "alarmAudio", "AUDIO", "alarmFlashing", "PROCEDURE");

    /** Element names and their iCalendar names, where the two differ. */
    private static final Map<String, String> TO_ICAL = map("START", "DTSTART", "END", "DTEND",
        "DESC", "DESCRIPTION", "LAST-MOD", "LAST-MODIFIED", "RECURID", "RECURRENCE-ID",
        "PERCENT", "PERCENT-COMPLETE", "EVENT", "VEVENT", "TODO", "VTODO");
    private static final Map<String, String> FROM_ICAL = new HashMap<>();

    /** iCalendar TEXT properties: escaped on export, unescaped on import. */
    private static final List<String> TEXT = Arrays.asList("SUMMARY", "DESC", "LOCATION",
        "COMMENT", "CATEGORIES", "CONTACT", "RESOURCES");
    /** Times whose local value (with a TZID) is turned into UTC on import. */
    private static final List<String> TIMES = Arrays.asList("START", "END", "DUE", "RECURID",
        "COMPLETED", "EXDATE", "RDATE");
    /** iCalendar properties that may hold a comma-separated list. */
    private static final List<String> COMMA_LISTS = Arrays.asList("EXDATE", "RDATE",
        "CATEGORIES", "RESOURCES");

    private static final List<String> READS = Arrays.asList("get_calprops",
        "fetchcomponents_by_range", "fetchevents_by_id", "fetchtodos_by_id", "get_freebusy",
        "export");
    private static final List<String> WRITES = Arrays.asList("createcalendar", "deletecalendar",
        "set_calprops", "storeevents", "storetodos", "deleteevents_by_id", "deletetodos_by_id",
        "import");
    private static final List<String> NOT_PROPS = Arrays.asList("CALID", "ID", "FMT-OUT",
        "RELATIVE-CALID", "OWNER");

    private static final Pattern DURATION = Pattern.compile(
        "([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");
    /** An iCalendar line: name and parameters up to the first ':' not quoted, then the value. */
    private static final Pattern LINE = Pattern.compile("((?:[^\":]|\"[^\"]*\")*):(.*)");
    /** Names that may become XML element or attribute names. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9._-]*");

    static {
        for (Map.Entry<String, String> e : TO_ICAL.entrySet()) {
            FROM_ICAL.put(e.getValue(), e.getKey());
        }
    }

    private final int port;
    private final long timeoutMillis;
    private final Map<String, User> users = new TreeMap<>();
    private final Map<String, String> serverPrefs = new TreeMap<>();
    private final Map<String, Cal> cals = new TreeMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;

    /**
     * Makes a server from its settings (users, their preferences, server
     * preferences, session timeout). Each user's default calendar exists from
     * the start.
     *
     * @param port the port to listen on, 0 for any free one
     * @param settings the settings, as in users.properties
     */
    public WcapServer(int port, Properties settings) {
        this.port = port;
        String timeout = settings.getProperty("session.timeout", "1800").trim();
        this.timeoutMillis = 1000L * Long.parseLong(timeout);
        for (String key : settings.stringPropertyNames()) {
            String value = settings.getProperty(key);
            int dot = key.indexOf('.', 5);
            if (key.startsWith("server.pref.")) {
                serverPrefs.put(key.substring(12), value);
            } else if (key.startsWith("user.") && dot > 5) {
                String id = key.substring(5, dot);
                String rest = key.substring(dot + 1);
                if (!users.containsKey(id)) users.put(id, new User());
                User u = users.get(id);
                if (rest.equals("password")) u.password = value;
                else if (rest.equals("name")) u.name = value;
                else if (rest.startsWith("pref.")) u.prefs.put(rest.substring(5), value);
            }
        }
        for (Map.Entry<String, User> e : users.entrySet()) {
            String name = e.getValue().name;
            newCal(e.getKey(), name == null ? e.getKey() : name, e.getKey());
        }
    }

    /** Starts listening on the loopback address. */
    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ex -> serve(ex));
        http.start();
    }

    /** The port listened on (the real one when 0 was asked for). */
    public int getPort() {
        return http == null ? port : http.getAddress().getPort();
    }

    /** Stops listening. */
    public void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    /** Runs the server: {@code [port] [settings file]}, by default 8080 and users.properties. */
    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        String file = args.length > 1 ? args[1] : "stubs/wcap/users.properties";
        try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            settings.load(in);
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        WcapServer server = new WcapServer(port, settings);
        server.start();
        System.out.println("http://localhost:" + server.getPort());
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) body.write(buf, 0, n);
            String path = ex.getRequestURI().getPath();
            String cmd = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.wcap$", "");
            String[] answer;
            try {
                answer = dispatch(cmd, new Pairs(body.toString("UTF-8")));
            } catch (RuntimeException e) {
                answer = error(48);
            }
            byte[] out = answer[1].getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", answer[0]);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    /** Runs one command; the answer is its content type and its body. */
    synchronized String[] dispatch(String cmd, Pairs p) {
        long now = System.currentTimeMillis();
        if (cmd.equals("login")) return login(p, now);
        String id = p.get("id");
        boolean hasId = id != null && id.length() > 0;
        Session s = hasId ? sessions.get(id) : null;
        if (s != null && now - s.lastUsed > timeoutMillis) {
            sessions.remove(id);
            s = null;
        }
        if (hasId && s == null) return error(1);
        if (s != null) s.lastUsed = now;
        String user = s == null ? null : s.user;

        if (cmd.equals("logout")) {
            if (hasId) sessions.remove(id);
            return error(-1);
        }
        if (cmd.equals("check_id")) {
            return hasId ? answer(tag("X-NSCP-WCAP-CHECK-ID", "1"), 0) : error(1);
        }
        if (cmd.equals("get_userprefs")) return hasId ? answer(prefs(user), 0) : error(1);
        if (cmd.equals("set_userprefs")) {
            if (!hasId) return error(1);
            if (user == null) return error(28);
            List<String> names = p.all("prefName");
            List<String> values = p.all("prefValue");
            for (int i = 0; i < names.size(); i++) {
                if (NAME.matcher(names.get(i)).matches()) {
                    users.get(user).prefs.put(names.get(i), i < values.size() ? values.get(i) : "");
                }
            }
            return answer(prefs(user), 0);
        }
        if (cmd.equals("search_calprops")) return search(p);
        boolean write = WRITES.contains(cmd);
        if (!write && !READS.contains(cmd)) return error(48);
        if (write && user == null) return error(28);
        String calid = p.get("calid");
        if (calid == null || calid.length() == 0) return error(38);

        if (cmd.equals("createcalendar")) {
            if (cals.containsKey(calid)) return error(25);
            String name = p.get("name");
            Cal c = newCal(calid, name == null ? calid : name, user);
            setProps(c, p);
            return answer(calProps(c), 0);
        }
        Cal cal = cals.get(calid);
        if (cal == null) return error(29);
        boolean events = cmd.startsWith("fetchevents") || cmd.startsWith("deleteevents");
        if (cmd.equals("deletecalendar")) {
            if (!user.equals(cal.props.get("OWNER"))) return error(28);
            cals.remove(calid);
            return error(0);
        } else if (cmd.equals("set_calprops")) {
            setProps(cal, p);
        } else if (cmd.equals("storeevents") || cmd.equals("storetodos")) {
            Elem c = store(cal, fromPairs(p, cmd.equals("storeevents")));
            return answer(calProps(cal) + xml(c, "  "), 0);
        } else if (cmd.equals("fetchcomponents_by_range")) {
            String type = p.get("compType");
            return answer(calProps(cal) + range(cal, time(p.get("dtstart")), time(p.get("dtend")),
                !"todo".equals(type), !"event".equals(type)), 0);
        } else if (cmd.startsWith("fetch")) {
            StringBuilder sb = new StringBuilder(calProps(cal));
            for (Elem c : byId(cal, events, p)) sb.append(xml(c, "  "));
            return answer(sb.toString(), 0);
        } else if (cmd.startsWith("delete")) {
            List<Elem> found = byId(cal, events, p);
            if (found.isEmpty()) return error(events ? 22 : 23);
            cal.comps.removeAll(found);
        } else if (cmd.equals("get_freebusy")) {
            return answer(calProps(cal) + freebusy(cal, p.get("dtstart"), p.get("dtend")), 0);
        } else if (cmd.equals("export")) {
            return export(cal, p);
        } else if (cmd.equals("import")) {
            return importData(cal, p);
        }
        return answer(calProps(cal), 0);
    }

    private String[] login(Pairs p, long now) {
        String user = p.get("user");
        byte[] b = new byte[16];
        random.nextBytes(b);
        String id = String.format("%032x", new java.math.BigInteger(1, b));
        if (user == null || user.length() == 0) {
            sessions.put(id, new Session(null, now));
            return answer(tag("X-NSCP-WCAP-SESSION-ID", id), 0);
        }
        User u = users.get(user);
        if (u == null || u.password == null || !u.password.equals(p.get("password"))) {
            return error(1);
        }
        sessions.put(id, new Session(user, now));
        return answer(tag("X-NSCP-WCAP-SESSION-ID", id) + tag("X-NSCP-WCAP-USER-ID", user)
            + tag("X-NSCP-WCAP-CALENDAR-ID", user), cals.containsKey(user) ? 0 : 2);
    }

    /** The user's preferences (none for an anonymous session), then the server's. */
    private String prefs(String user) {
        StringBuilder sb = new StringBuilder();
        if (user != null) {
            for (Map.Entry<String, String> e : users.get(user).prefs.entrySet()) {
                sb.append(tag("X-NSCP-WCAP-PREF-" + e.getKey(), e.getValue()));
            }
        }
        for (Map.Entry<String, String> e : serverPrefs.entrySet()) {
            sb.append(tag("X-NSCP-WCAP-SERVER-PREF-" + e.getKey(), e.getValue()));
        }
        return sb.toString();
    }

    private Cal newCal(String id, String name, String owner) {
        Cal c = new Cal();
        c.props.put("RELATIVE-CALID", id);
        c.props.put("NAME", name);
        c.props.put("OWNER", owner);
        cals.put(id, c);
        return c;
    }

    /** Keeps each prop pair under its upper-case name; the ID and the owner stay as they are. */
    private static void setProps(Cal c, Pairs p) {
        for (String[] pair : p.list) {
            String n = pair[0].toUpperCase();
            if (!NOT_PROPS.contains(n) && NAME.matcher(n).matches()) {
                c.props.put(n, decode(pair[1]));
            }
        }
    }

    /** The calendar's props; TZID is the owner's icsTimezone unless one was set. */
    private String calProps(Cal c) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : c.props.entrySet()) {
            sb.append(tag("X-NSCP-CALPROPS-" + e.getKey(), e.getValue()));
        }
        User owner = users.get(c.props.get("OWNER"));
        String tz = owner == null ? null : owner.prefs.get("icsTimezone");
        if (!c.props.containsKey("TZID") && tz != null) sb.append(tag("X-NSCP-CALPROPS-TZID", tz));
        return sb.toString();
    }

    /**
     * One iCal per calendar whose ID or name holds the string, none when nothing matches; the
     * calendar whose ID is the string comes first.
     */
    private String[] search(Pairs p) {
        String text = p.get("search-string") == null ? "" : p.get("search-string");
        String mask = text.toLowerCase();
        List<String> ids = new ArrayList<>(cals.keySet());
        ids.sort(Comparator.comparingInt(id -> id.equals(text) ? 0
            : id.equalsIgnoreCase(text) ? 1 : 2));
        int start = number(p.get("startIndex"));
        int max = number(p.get("maxResults"));
        StringBuilder sb = new StringBuilder();
        int index = 0;
        int count = 0;
        for (String id : ids) {
            String name = cals.get(id).props.get("NAME");
            if (!id.toLowerCase().contains(mask)
                    && (name == null || !name.toLowerCase().contains(mask))) continue;
            if (index++ < start || (max > 0 && count >= max)) continue;
            count++;
            sb.append('\n').append(ical(calProps(cals.get(id)), 0));
        }
        return new String[] {XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<iCalendar>"
            + sb + (count > 0 ? "\n" : "") + "</iCalendar>\n"};
    }

    /** Builds an EVENT or TODO from the pairs of storeevents/storetodos. */
    private static Elem fromPairs(Pairs p, boolean event) {
        Elem c = new Elem(event ? "EVENT" : "TODO", null);
        List<String> emails = new ArrayList<>();
        Elem alarm = null;
        for (String[] pair : p.list) {
            String n = pair[0];
            String raw = pair[1];
            String v = decode(raw);
            if (SINGLE.containsKey(n)) {
                if (v.length() > 0) c.set(SINGLE.get(n), v);
            } else if (LISTS.containsKey(n)) {
                for (String part : split(raw, ';', '\0')) {
                    String item = decode(part);
                    if (n.endsWith("rules") && item.matches("\".*\"")) {
                        item = item.substring(1, item.length() - 1);
                    }
                    c.kids.add(new Elem(LISTS.get(n), item));
                }
            } else if (n.equals("status")) {
                c.set("STATUS", v.matches("[0-7]") ? STATUS[number(v)] : v);
            } else if (n.equals("rid")) {
                if (v.length() > 0 && !v.equals("0")) c.set("RECURID", v);
            } else if (n.equals("orgUID") || n.equals("orgEmail")) {
                c.set("ORGANIZER", n.equals("orgEmail") ? "mailto:" + v : v);
            } else if (n.equals("attendees")) {
                for (String part : split(raw, ';', '\0')) {
                    String[] bits = part.split("\\^", -1);
                    Elem a = new Elem("ATTENDEE", decode(bits[bits.length - 1]));
                    for (int i = 0; i < bits.length - 1; i++) {
                        int eq = bits[i].indexOf('=');
                        String key = eq < 0 ? "" : bits[i].substring(0, eq);
                        if (NAME.matcher(key).matches()) {
                            a.attrs.put(key, decode(bits[i].substring(eq + 1)));
                        }
                    }
                    c.kids.add(a);
                }
            } else if (n.equals("alarmEmails")) {
                for (String part : split(raw, ';', '\0')) emails.add(decode(part));
            } else if (ALARMS.containsKey(n)) {
                alarm = new Elem("VALARM", null);
                alarm.kids.add(new Elem("ACTION", ALARMS.get(n)));
                Elem trigger = new Elem("TRIGGER", v);
                trigger.attrs.put("VALUE", "DATE-TIME");
                alarm.kids.add(trigger);
                for (String mail : emails) alarm.kids.add(new Elem("ATTENDEE", "mailto:" + mail));
                emails.clear();
                c.kids.add(alarm);
            } else if (n.equals("alarmDescription") && alarm != null) {
                alarm.set("DESC", v);
            }
        }
        return c;
    }

    /**
     * Stores a component: gives it a UID when it has none, stamps it, and puts
     * it in the place of a stored one of the same type, UID and RECURID.
     */
    private static Elem store(Cal cal, Elem c) {
        String now = format(System.currentTimeMillis());
        if (c.get("UID") == null || c.get("UID").length() == 0) {
            c.remove("UID");
            c.kids.add(0, new Elem("UID", UUID.randomUUID().toString()));
        }
        String created = c.get("CREATED");
        int at = -1;
        String rid = c.get("RECURID");
        for (int i = 0; i < cal.comps.size(); i++) {
            Elem old = cal.comps.get(i);
            String oldRid = old.get("RECURID");
            if (old.name.equals(c.name) && c.get("UID").equals(old.get("UID"))
                    && (rid == null ? oldRid == null : rid.equals(oldRid))) {
                at = i;
                created = old.get("CREATED");
            }
        }
        for (String stamp : new String[] {"DTSTAMP", "CREATED", "LAST-MOD"}) c.remove(stamp);
        c.kids.add(new Elem("DTSTAMP", now));
        c.kids.add(new Elem("CREATED", created == null ? now : created));
        c.kids.add(new Elem("LAST-MOD", now));
        if (at >= 0) cal.comps.set(at, c);
        else cal.comps.add(c);
        return c;
    }

    /** The EVENTs (or TODOs) with the pairs' uid, and their rid unless it is 0. */
    private static List<Elem> byId(Cal cal, boolean events, Pairs p) {
        String uid = p.get("uid");
        String rid = p.get("rid");
        boolean anyRid = rid == null || rid.length() == 0 || rid.equals("0");
        List<Elem> out = new ArrayList<>();
        for (Elem c : cal.comps) {
            if (c.name.equals(events ? "EVENT" : "TODO") && c.get("UID").equals(uid)
                    && (anyRid || rid.equals(c.get("RECURID")))) out.add(c);
        }
        return out;
    }

    /** The wanted components that meet the range, as XML. */
    private static String range(Cal cal, Long from, Long to, boolean events, boolean todos) {
        StringBuilder sb = new StringBuilder();
        for (Elem c : cal.comps) {
            if ((c.name.equals("EVENT") ? events : todos) && overlaps(c, from, to)) {
                sb.append(xml(c, "  "));
            }
        }
        return sb.toString();
    }

    /**
     * The time a component takes, {start, end} in milliseconds, or null when it
     * has none. An event runs from START to END (or START plus DURATION, or
     * START alone); a todo from START to DUE, either alone when the other is missing.
     */
    private static long[] span(Elem c) {
        Long s = time(c.get("START"));
        Long e;
        if (c.name.equals("TODO")) {
            e = time(c.get("DUE"));
            s = s == null ? e : s;
            e = e == null ? s : e;
        } else {
            e = time(c.get("END"));
            Long d = duration(c.get("DURATION"));
            if (e == null && s != null) e = d == null ? s : s + d;
        }
        return s == null ? null : new long[] {s, Math.max(s, e)};
    }

    /** Whether a component meets the range: null ends are open, and no time at all always meets. */
    private static boolean overlaps(Elem c, Long from, Long to) {
        long[] t = span(c);
        if (t == null) return true;
        if (t[0] == t[1]) return (from == null || from <= t[0]) && (to == null || t[0] < to);
        return (to == null || t[0] < to) && (from == null || t[1] > from);
    }

    /** One FREEBUSY: the window as sent and a BUSY period per opaque event in it. */
    private static String freebusy(Cal cal, String from, String to) {
        List<long[]> busy = new ArrayList<>();
        for (Elem c : cal.comps) {
            long[] t = span(c);
            if (c.name.equals("EVENT") && t != null && !"TRANSPARENT".equals(c.get("TRANSP"))
                    && overlaps(c, time(from), time(to))) busy.add(t);
        }
        busy.sort((a, b) -> Long.compare(a[0], b[0]));
        Elem fb = new Elem("FREEBUSY", null);
        fb.kids.add(new Elem("START", from));
        fb.kids.add(new Elem("END", to));
        for (long[] t : busy) {
            Elem period = new Elem("FB", format(t[0]) + "/" + format(t[1]));
            period.attrs.put("FBTYPE", "BUSY");
            fb.kids.add(period);
        }
        return xml(fb, "  ");
    }

    private String[] export(Cal cal, Pairs p) {
        String type = p.get("content-out");
        Long from = time(p.get("dtstart"));
        Long to = time(p.get("dtend"));
        if ("text/xml".equals(type)) {
            return answer(calProps(cal) + range(cal, from, to, true, true), 0);
        }
        if (!"text/calendar".equals(type)) return error(46);
        StringBuilder sb = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"
            + "PRODID:-//WCAP stand-in//EN\r\n");
        for (Elem c : cal.comps) {
            if (overlaps(c, from, to)) icalLines(c, sb);
        }
        sb.append("END:VCALENDAR\r\n");
        return new String[] {"text/calendar; charset=UTF-8", sb.toString()};
    }

    /** Writes a component and its VALARMs as iCalendar lines, folded at 75 characters. */
    private static void icalLines(Elem c, StringBuilder out) {
        out.append("BEGIN:").append(icalName(c.name)).append("\r\n");
        for (Elem k : c.kids) {
            if (k.name.equals("VALARM")) {
                icalLines(k, out);
                continue;
            }
            String text = k.text == null ? "" : k.text;
            StringBuilder line = new StringBuilder(icalName(k.name));
            if (TIMES.contains(k.name) && text.matches("\\d{8}")) line.append(";VALUE=DATE");
            for (Map.Entry<String, String> a : k.attrs.entrySet()) {
                String v = a.getValue().replace("\"", "");
                v = v.matches(".*[;:,].*") ? '"' + v + '"' : v;
                line.append(';').append(a.getKey()).append('=').append(v);
            }
            if (TEXT.contains(k.name)) {
                text = text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                    .replace("\r\n", "\\n").replace("\n", "\\n");
            }
            String s = line.append(':').append(text).toString();
            out.append(s, 0, Math.min(75, s.length())).append("\r\n");
            for (int i = 75; i < s.length(); i += 74) {
                out.append(' ').append(s, i, Math.min(i + 74, s.length())).append("\r\n");
            }
        }
        out.append("END:").append(icalName(c.name)).append("\r\n");
    }

    private static String icalName(String name) {
        return TO_ICAL.containsKey(name) ? TO_ICAL.get(name) : name;
    }

    /** Stores each component of the data; 35 when it can't be read or holds none. */
    private String[] importData(Cal cal, Pairs p) {
        String type = p.get("content-in");
        String data = p.get("data");
        if (type != null && !type.equals("text/calendar") && !type.equals("text/xml")) {
            return error(46);
        }
        List<Elem> comps;
        try {
            comps = "text/xml".equals(type) ? readXml(data) : readIcal(data);
        } catch (Exception e) {
            return error(35);
        }
        if (comps.isEmpty()) return error(35);
        for (Elem c : comps) store(cal, c);
        return answer(calProps(cal), 0);
    }

    /** Reads the VEVENTs and VTODOs (with their VALARMs) of an iCalendar text. */
    private static List<Elem> readIcal(String data) {
        List<String> lines = new ArrayList<>();
        for (String line : data.replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
            if ((line.startsWith(" ") || line.startsWith("\t")) && !lines.isEmpty()) {
                lines.set(lines.size() - 1, lines.get(lines.size() - 1) + line.substring(1));
            } else if (line.length() > 0) {
                lines.add(line);
            }
        }
        List<Elem> found = new ArrayList<>();
        Deque<Elem> open = new ArrayDeque<>();
        for (String line : lines) {
            Matcher m = LINE.matcher(line);
            if (!m.matches()) continue;
            List<String> head = split(m.group(1), ';', '"');
            String name = head.isEmpty() ? "" : head.get(0).toUpperCase();
            String value = m.group(2);
            Elem top = open.peek();
            boolean kept = top != null && !top.name.startsWith("#");
            if (name.equals("BEGIN")) {
                String v = value.trim().toUpperCase();
                boolean keep = v.equals("VEVENT") || v.equals("VTODO")
                    || (v.equals("VALARM") && kept);
                open.push(new Elem(keep ? fromIcal(v) : "#" + v, null));
            } else if (name.equals("END") && !open.isEmpty()) {
                Elem done = open.pop();
                if (done.name.equals("EVENT") || done.name.equals("TODO")) found.add(done);
                else if (done.name.equals("VALARM")) open.peek().kids.add(done);
            } else if (kept && NAME.matcher(name).matches()) {
                top.kids.addAll(icalProperty(fromIcal(name), head, value));
            }
        }
        return found;
    }

    /** Turns one iCalendar property into elements (one per entry of a comma list). */
    private static List<Elem> icalProperty(String name, List<String> head, String value) {
        Map<String, String> attrs = new LinkedHashMap<>();
        for (String param : head.subList(1, head.size())) {
            int eq = param.indexOf('=');
            String key = eq < 0 ? "" : param.substring(0, eq).toUpperCase();
            if (NAME.matcher(key).matches()) {
                attrs.put(key, param.substring(eq + 1).replace("\"", ""));
            }
        }
        String tzid = attrs.get("TZID");
        if (TIMES.contains(name)) {
            attrs.remove("TZID");
            attrs.remove("VALUE");
        }
        List<Elem> out = new ArrayList<>();
        List<String> values = COMMA_LISTS.contains(name) ? split(value, ',', '\\')
            : Collections.singletonList(value);
        for (String v : values) {
            if (TEXT.contains(name)) v = unescape(v);
            if (TIMES.contains(name) && tzid != null && v.matches("\\d{8}T\\d{6}")) {
                v = format(time(v, tzid));
            }
            Elem e = new Elem(name, v);
            e.attrs.putAll(attrs);
            out.add(e);
        }
        return out;
    }

    private static String fromIcal(String name) {
        return FROM_ICAL.containsKey(name) ? FROM_ICAL.get(name) : name;
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length()) {
                ch = s.charAt(++i);
                ch = ch == 'n' || ch == 'N' ? '\n' : ch;
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /** Reads the EVENT and TODO elements of an XML text. */
    private static List<Elem> readXml(String data) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList all = f.newDocumentBuilder().parse(new InputSource(new StringReader(data)))
            .getElementsByTagName("*");
        List<Elem> out = new ArrayList<>();
        for (int i = 0; i < all.getLength(); i++) {
            String name = all.item(i).getNodeName();
            if (name.equals("EVENT") || name.equals("TODO")) {
                out.add(fromDom((Element) all.item(i)));
            }
        }
        return out;
    }

    private static Elem fromDom(Element el) {
        Elem e = new Elem(el.getNodeName(), null);
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            e.attrs.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) e.kids.add(fromDom((Element) n));
        }
        if (e.kids.isEmpty()) e.text = el.getTextContent();
        return e;
    }

    /** An XML answer holding one iCal. */
    private static String[] answer(String content, int errno) {
        return new String[] {XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<iCalendar>\n"
            + ical(content, errno) + "\n</iCalendar>\n"};
    }

    private static String[] error(int errno) {
        return answer("", errno);
    }

    private static String ical(String content, int errno) {
        return " <iCal>\n" + content + tag("X-NSCP-WCAP-ERRNO", String.valueOf(errno)) + " </iCal>";
    }

    private static String tag(String name, String text) {
        return "  <" + name + ">" + escape(text) + "</" + name + ">\n";
    }

    /** An element as XML, its children indented one space more. */
    private static String xml(Elem e, String indent) {
        StringBuilder sb = new StringBuilder(indent).append('<').append(e.name);
        for (Map.Entry<String, String> a : e.attrs.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue()))
                .append('"');
        }
        if (e.kids.isEmpty()) {
            return sb.append('>').append(escape(e.text)).append("</" + e.name + ">\n").toString();
        }
        sb.append(">\n");
        for (Elem k : e.kids) sb.append(xml(k, indent + " "));
        return sb.append(indent).append("</" + e.name + ">\n").toString();
    }

    /** Escapes &amp;, &lt;, &gt; and &quot;, and drops the control characters XML can't hold. */
    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
    }

    /**
     * A wire time (yyyyMMdd'T'HHmmss'Z', or yyyyMMdd as UTC midnight) in
     * milliseconds; null for none, 0 or an unreadable one.
     */
    static Long time(String s) {
        return time(s, "UTC");
    }

    /** A time as {@link #time(String)}, taking one without Z as local time in the zone. */
    static Long time(String s, String zone) {
        if (s == null || s.length() == 0 || s.equals("0")) return null;
        SimpleDateFormat f = new SimpleDateFormat(s.length() == 8 ? "yyyyMMdd"
            : s.endsWith("Z") ? "yyyyMMdd'T'HHmmss'Z'" : "yyyyMMdd'T'HHmmss");
        f.setTimeZone(TimeZone.getTimeZone(s.endsWith("Z") ? "UTC" : zone));
        f.setLenient(false);
        try {
            return f.parse(s).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    static String format(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** An iCalendar duration such as -PT15M or P1DT2H in milliseconds; null when unreadable. */
    static Long duration(String s) {
        Matcher m = DURATION.matcher(s == null ? "" : s.trim());
        if (s == null || !m.matches()) return null;
        long[] unit = {0, 0, 7 * 86400L, 86400L, 3600L, 60L, 1L};
        long seconds = 0;
        for (int i = 2; i <= 6; i++) {
            if (m.group(i) != null) seconds += Long.parseLong(m.group(i)) * unit[i];
        }
        return ("-".equals(m.group(1)) ? -1000L : 1000L) * seconds;
    }

    private static int number(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * The non-empty parts of s between separators. A guard of '"' leaves
     * separators inside double quotes alone, one of '\\' those escaped by a
     * backslash (the escapes stay in the parts); '\0' guards nothing.
     */
    private static List<String> split(String s, char sep, char guard) {
        List<String> out = new ArrayList<>();
        boolean quoted = false;
        int from = 0;
        for (int i = 0; i <= s.length(); i++) {
            char ch = i < s.length() ? s.charAt(i) : sep;
            if (ch == guard && guard == '"') quoted = !quoted;
            if (ch == guard && guard == '\\') i++;
            if (ch != sep || quoted) continue;
            if (i > from) out.add(s.substring(from, i));
            from = i + 1;
        }
        return out;
    }

    private static Map<String, String> map(String... pairs) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put(pairs[i], pairs[i + 1]);
        return m;
    }
}
