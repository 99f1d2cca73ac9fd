package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.PropertiesException;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VTodo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One WCAP command a call. Each command is an HTTP POST to
 * <code>&lt;service URL&gt;/&lt;command&gt;.wcap</code> whose body holds the
 * command's <code>name=value</code> pairs joined by '&amp;'; the XML answer is
 * parsed into a <code>SOCSResponse</code>, and an error number other than OK
 * becomes a <code>SOCSException</code>.
 */
class SOCSRequest {

    /**
     * Every command asks for the XML answer, which SOCSParser reads.
     */
    private static final String FMT_OUT = "text/xml";

    /**
     * Requests are sent and answers read in this charset. The Content-Length is the byte count of
     * the body in this charset.
     */
    private static final String CHARSET = "UTF-8";

    /**
     * Null when the session's store is gone (after logout) or the store has no
     * usable service URL; sending then fails.
     */
    private URL url;

    /**
     * Null only for the login made through the store constructor. Its ID is read
     * each time a command is sent, so a request made before
     * <code>SOCSSession.validate()</code> carries the new ID when it is retried.
     */
    private SOCSSession session;

    /**
     * Set only by the store constructor; its session's time zone is used to
     * read the login answer.
     */
    private SOCSCalendarStore store;

    /**
     * A request with no session, used to log in to the store's service URL.
     */
    public SOCSRequest(SOCSCalendarStore store)
    {
        this.store = store;
        this.url = store.getServiceURL();
    }

    /**
     * A request of the given session to the given service URL, such as an
     * anonymous request to another server or a new login of the session.
     */
    public SOCSRequest(URL url, SOCSSession session)
    {
        this.url = url;
        this.session = session;
    }

    /**
     * A request of the given session to its store's service URL. After logout the
     * session has no store; the URL then stays null and every command throws
     * INVALID_SESSION.
     */
    public SOCSRequest(SOCSSession session)
    {
        this.session = session;
        SOCSCalendarStore calStore = session.getCalStore();
        if (calStore != null) {
            this.url = calStore.getServiceURL();
        }
    }

    /**
     * Logs in. A null user, password or proxy user is not sent, and no user at
     * all makes an anonymous session. No session ID is sent. An answer with
     * LOGIN_OK_DEFAULT_CALENDAR_NOT_FOUND is taken as a success.
     */
    public SOCSResponse login(String user, String password, String proxyUser)
        throws SOCSException
    {
        ArrayList pairs = new ArrayList();
        addPair(pairs, "user", user);
        addPair(pairs, "password", password);
        addPair(pairs, "proxyauth", proxyUser);
        // sendId is false, so any ID the session already holds is not sent with the login.
        return send("login", pairs, false,
                    SOCSResponse.LOGIN_OK_DEFAULT_CALENDAR_NOT_FOUND);
    }

    /**
     * Ends the session on the server, which answers with LOGOUT (-1) on success.
     */
    public SOCSResponse logout() throws SOCSException
    {
        return send("logout", new ArrayList(), true, SOCSResponse.LOGOUT);
    }

    /**
     * Asks whether the session ID is still known; a valid one is answered with
     * CHECK-ID 1 in the WCAP section.
     */
    public SOCSResponse isSOCSSessionValid() throws SOCSException
    {
        return send("check_id", new ArrayList());
    }

    /**
     * Gets the user's preferences (PREFS section) and the server's
     * (SERVERPREFS section).
     */
    public SOCSResponse getUserPrefs() throws SOCSException
    {
        return send("get_userprefs", new ArrayList());
    }

    /**
     * Stores each preference as a <code>prefName</code>/<code>prefValue</code>
     * pair. Null preferences send no pair.
     */
    public SOCSResponse setUserPrefs(Properties prefs) throws SOCSException
    {
        ArrayList pairs = new ArrayList();
        if (prefs != null) {
            Enumeration e = prefs.propertyNames();
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();
                String value = prefs.getProperty(name);
                // Entries whose value is not a String cannot be sent and are skipped.
                if (value != null) {
                    addPair(pairs, "prefName", name);
                    addPair(pairs, "prefValue", value);
                }
            }
        }
        return send("set_userprefs", pairs);
    }

    /**
     * Searches calendars whose ID or name holds the given string. The answer has
     * one calendar a match, from <code>startIndex</code>, at most
     * <code>maxResults</code> of them (0 means all).
     */
    public SOCSResponse searchCalendars(String calIDMask, int startIndex,
                                        int maxResults)
        throws SOCSException
    {
        ArrayList pairs = new ArrayList();
        addPair(pairs, "search-string", calIDMask);
        addPair(pairs, "startIndex", Integer.toString(startIndex));
        addPair(pairs, "maxResults", Integer.toString(maxResults));
        return send("search_calprops", pairs);
    }

    /**
     * Creates a calendar with the given properties, each sent under its lower
     * case name. Null properties send none.
     */
    public SOCSResponse createCalendar(String calId, Properties props)
        throws SOCSException
    {
        ArrayList pairs = new ArrayList();
        addPair(pairs, "calid", calId);
        addCalProps(pairs, props);
        return send("createcalendar", pairs);
    }

    /**
     * Deletes a calendar.
     */
    public SOCSResponse deleteCalendar(String calId) throws SOCSException
    {
        ArrayList pairs = new ArrayList();
        addPair(pairs, "calid", calId);
        return send("deletecalendar", pairs);
    }

    /**
     * Gets the properties of a calendar (CALPROPS section).
     */
    public SOCSResponse getCalProps(String calId) throws SOCSException
    {
        ArrayList pairs = new ArrayList();
        addPair(pairs, "calid", calId);
        return send("get_calprops", pairs);
    }

    /**
     * Changes the properties of a calendar, each sent under its lower case name.
     * The answer holds the properties after the change.
     */
    public SOCSResponse setCalProps(String calId, Properties props)
        throws SOCSException
    {
        ArrayList pairs = new ArrayList();
        addPair(pairs, "calid", calId);
        addCalProps(pairs, props);
        return send("set_calprops", pairs);
    }

    /**
     * Fetches the events, todos or both (mask 1, 2 or 3) whose time overlaps the
     * range. A null start or end leaves that side of the range open.
     */
    public SOCSResponse fetchEventsTodos(String calId, DateTime start,
                                         DateTime end, int mask)
        throws SOCSException
    {
        String compType;
        // Only the two low bits are used: mask 5 acts as 1 (events), and mask 4 or 0 is refused.
        switch (mask & 3) {
            case 1:
                compType = "event";
                break;
            case 2:
                compType = "todo";
                break;
            case 3:
                compType = "all";
                break;
            default:
                throw new SOCSException("component mask " + mask,
                                        SOCSException.ILLEGAL_ARGUMENT);
        }

        ArrayList pairs = rangePairs(calId, start, end);
        addPair(pairs, "compType", compType);
        return send("fetchcomponents_by_range", pairs);
    }

    /**
     * Fetches the events (isEvent true) or todos with the given UID. A null
     * recurrence ID is sent as 0; the range chooses which instances match.
     */
    public SOCSResponse fetchEventsTodos(String calId, String uid, String rid,
                                         String range, boolean isEvent)
        throws SOCSException
    {
        ArrayList pairs = new ArrayList();
        addPair(pairs, "calid", calId);
        addPair(pairs, "uid", uid);
        // A null recurrence ID is sent as "0", the same value toISO8601 gives for a null date.
        addPair(pairs, "rid", (rid == null) ? "0" : rid);
        addPair(pairs, "mod", toMod(range));
        return send(isEvent ? "fetchevents_by_id" : "fetchtodos_by_id", pairs);
    }

    /**
     * Fetches the free/busy of a calendar for the window from start to end.
     */
    public SOCSResponse fetchFreeBusy(String calId, DateTime start, DateTime end)
        throws SOCSException
    {
        return send("get_freebusy", rangePairs(calId, start, end));
    }

    /**
     * Stores an event. A plain VEvent is first copied into a SOCSEvent, whose
     * parseToSOCS gives the event's pairs. The answer holds the stored event.
     */
    public SOCSResponse storeEvent(String calId, VEvent event, String range,
                                   boolean scheduleAgent)
        throws SOCSException
    {
        SOCSEvent socsEvent = toSOCSEvent(event);
        ArrayList pairs = storePairs(calId, range, scheduleAgent);
        // These pairs are already encoded.
        socsEvent.parseToSOCS(pairs, getUserName());
        return send("storeevents", pairs);
    }

    /**
     * Stores a todo. A plain VTodo is first copied into a SOCSTodo, whose
     * parseToSOCS gives the todo's pairs. The answer holds the stored todo.
     */
    public SOCSResponse storeTodo(String calId, VTodo todo, String range,
                                  boolean scheduleAgent)
        throws SOCSException
    {
        SOCSTodo socsTodo = toSOCSTodo(todo);
        ArrayList pairs = storePairs(calId, range, scheduleAgent);
        // These pairs are already encoded.
        socsTodo.parseToSOCS(pairs, getUserName());
        return send("storetodos", pairs);
    }

    /**
     * Deletes the event with the UID and recurrence ID of the given one, over the
     * given range. The command carries no notification pairs, so scheduleAgent
     * is not sent.
     */
    public SOCSResponse deleteevents(String calId, VEvent event, String range,
                                     boolean scheduleAgent)
        throws SOCSException
    {
        return send("deleteevents_by_id", deletePairs(calId, event, range));
    }

    /**
     * Deletes the todo with the UID and recurrence ID of the given one, over the
     * given range. The command carries no notification pairs, so scheduleAgent
     * is not sent.
     */
    public SOCSResponse deletetodos(String calId, VTodo todo, String range,
                                    boolean scheduleAgent)
        throws SOCSException
    {
        return send("deletetodos_by_id", deletePairs(calId, todo, range));
    }

    /**
     * Exports the components of a calendar in the given content type and returns
     * the whole answer body. When the body is an XML answer whose error number is
     * not 0 (an error answer in place of the data), it is thrown instead.
     */
    public BufferedReader exportCalendar(String calId, DateTime start,
                                         DateTime end, String contentType)
        throws SOCSException
    {
        ArrayList pairs = rangePairs(calId, start, end);
        addPair(pairs, "content-out", contentType);

        String body;
        HttpURLConnection conn = post("export", pairs, true);
        try {
            // The whole body is read before disconnecting, so the returned reader holds no
            // connection.
            body = readText(conn.getInputStream());
        } catch (IOException e) {
            throw failure(SOCSException.IO_ERROR, e);
        } finally {
            conn.disconnect();
        }

        // An error answer comes back as XML in place of the exported data. Leading white space is
        // ignored when looking for it. Data of any other form is returned unparsed.
        String head = body.trim();
        if (head.startsWith("<?xml") || head.startsWith("<iCalendar")) {
            SOCSResponse resp = parse(new InputSource(new StringReader(body)));
            // Here any number other than OK is thrown, with no second accepted number.
            if (resp.getErrorNum() != SOCSResponse.OK) {
                throw new SOCSException(resp.getErrorNum());
            }
        }
        return new BufferedReader(new StringReader(body));
    }

    /**
     * Imports the calendar data read from the stream (UTF-8 text of the given
     * content type) into a calendar. A null start or end is not sent.
     */
    public SOCSResponse importCalendar(String calId, DateTime start,
                                       DateTime end, String contentType,
                                       InputStream in)
        throws SOCSException
    {
        String data;
        try {
            data = readText(in);
        } catch (IOException e) {
            throw failure(SOCSException.IO_ERROR, e);
        }

        ArrayList pairs = new ArrayList();
        addPair(pairs, "calid", calId);
        addPair(pairs, "content-in", contentType);
        // Here an open side is left out, unlike rangePairs, which sends "0".
        if (start != null) {
            addPair(pairs, "dtstart", start.toISO8601());
        }
        if (end != null) {
            addPair(pairs, "dtend", end.toISO8601());
        }
        addPair(pairs, "data", data);
        return send("import", pairs);
    }

    /**
     * Sends a command with the session ID and takes only OK as a success.
     */
    private SOCSResponse send(String command, ArrayList pairs)
        throws SOCSException
    {
        return send(command, pairs, true, SOCSResponse.OK);
    }

    /**
     * Sends a command and parses its answer. An error number other than OK and
     * <code>alsoOk</code> is thrown as a SOCSException of that number.
     */
    private SOCSResponse send(String command, ArrayList pairs, boolean sendId,
                              int alsoOk)
        throws SOCSException
    {
        SOCSResponse resp;
        HttpURLConnection conn = post(command, pairs, sendId);
        try {
            InputSource src = new InputSource(conn.getInputStream());
            // The answer bytes are decoded as UTF-8, the same charset the body is sent in.
            src.setEncoding(CHARSET);
            resp = parse(src);
        } catch (IOException e) {
            throw failure(SOCSException.IO_ERROR, e);
        } finally {
            conn.disconnect();
        }

        // The connection is already closed here, so a thrown error leaves nothing open.
        int errno = resp.getErrorNum();
        if (errno != SOCSResponse.OK && errno != alsoOk) {
            throw new SOCSException(errno);
        }
        return resp;
    }

    /**
     * Posts the pairs, with <code>fmt-out</code> and (when sendId is set and the
     * session has one) the session's current ID, to the command's URL, and
     * returns the connection, whose answer the caller reads.
     */
    private HttpURLConnection post(String command, ArrayList pairs,
                                   boolean sendId)
        throws SOCSException
    {
        // The two error numbers tell a logged-out session from a store whose service URL could not
        // be made.
        if (url == null) {
            // The session's store is gone after logout; otherwise the store's
            // service URL could not be made.
            if (session != null && session.getCalStore() == null) {
                throw new SOCSException(SOCSException.INVALID_SESSION);
            }
            throw new SOCSException(SOCSException.MALFORMED_URL);
        }

        StringBuffer body = new StringBuffer();
        // The ID goes first, then fmt-out, then the command's pairs in the order they were added.
        // The ID is read here at send time rather than when the request was built.
        if (sendId && session != null && session.getID() != null) {
            body.append("id=").append(SOCSUtils.urlEncode(session.getID()));
            body.append('&');
        }
        body.append("fmt-out=").append(SOCSUtils.urlEncode(FMT_OUT));
        for (int i = 0; i < pairs.size(); i++) {
            body.append('&').append((String)pairs.get(i));
        }

        String base = url.toString();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }

        HttpURLConnection conn = null;
        try {
            // The length must be taken from the encoded bytes, not the characters, since a
            // character can be more than one byte in UTF-8.
            byte[] bytes = body.toString().getBytes(CHARSET);
            URL target = new URL(base + "/" + command + ".wcap");
            conn = (HttpURLConnection)target.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type",
                                    "application/x-www-form-urlencoded");
            // With a fixed length the body is streamed with that Content-Length rather than
            // buffered first.
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            return conn;
        } catch (ConnectException e) {
            throw failure(SOCSException.CONNECTION_REFUSED, e);
        } catch (MalformedURLException e) {
            throw failure(SOCSException.MALFORMED_URL, e);
        } catch (IOException e) {
            // Only this branch drops the connection; on success the caller reads and disconnects
            // it.
            if (conn != null) {
                conn.disconnect();
            }
            throw failure(SOCSException.IO_ERROR, e);
        }
    }

    /**
     * Parses an XML answer with the session, or without one with the time zone
     * of the store's session.
     */
    private SOCSResponse parse(InputSource src) throws SOCSException
    {
        SOCSParser parser;
        if (session != null) {
            parser = new SOCSParser(session);
        } else {
            TimeZone tz = null;
            // The login request has no session of its own. The store's session, once set, gives
            // the time zone; otherwise the parser gets null.
            if (store != null && store.getSession() != null) {
                tz = store.getSession().getTimeZone();
            }
            parser = new SOCSParser(tz);
        }

        try {
            return parser.parse(src);
        } catch (SAXException e) {
            throw failure(SOCSException.WCAP_XML_RESP_PARSE_FAILED, e);
        } catch (IOException e) {
            throw failure(SOCSException.IO_ERROR, e);
        }
    }

    /**
     * Adds <code>name=value</code> with the value URL-encoded; a null value adds
     * nothing.
     */
    private static void addPair(ArrayList pairs, String name, String value)
    {
        if (value != null) {
            pairs.add(name + "=" + SOCSUtils.urlEncode(value));
        }
    }

    /**
     * Adds each calendar property under its lower case name. Entries whose value
     * is not a String are skipped.
     */
    private static void addCalProps(ArrayList pairs, Properties props)
    {
        if (props == null) {
            return;
        }
        Enumeration e = props.propertyNames();
        while (e.hasMoreElements()) {
            String name = (String)e.nextElement();
            String value = props.getProperty(name);
            if (value != null) {
                // Only the name is encoded here; addPair encodes the value. Properties of equal
                // lower case names give duplicate pairs.
                addPair(pairs, SOCSUtils.urlEncode(name.toLowerCase()), value);
            }
        }
    }

    /**
     * The calendar and the window (0 for an open side) of a range command.
     */
    private static ArrayList rangePairs(String calId, DateTime start, DateTime end)
    {
        ArrayList pairs = new ArrayList();
        addPair(pairs, "calid", calId);
        addPair(pairs, "dtstart", toISO8601(start));
        addPair(pairs, "dtend", toISO8601(end));
        return pairs;
    }

    /**
     * The calendar, the range and the notification pairs of a store command.
     */
    private static ArrayList storePairs(String calId, String range,
                                        boolean scheduleAgent)
    {
        // scheduleAgent sets both smtp and notify to the same value, "1" or "0".
        String flag = scheduleAgent ? "1" : "0";
        ArrayList pairs = new ArrayList();
        addPair(pairs, "calid", calId);
        addPair(pairs, "mod", toMod(range));
        addPair(pairs, "smtp", flag);
        addPair(pairs, "notify", flag);
        return pairs;
    }

    /**
     * The calendar, the component's UID and recurrence ID, and the range of a
     * delete command.
     */
    private static ArrayList deletePairs(String calId, CalendarComponent comp,
                                         String range)
    {
        ArrayList pairs = new ArrayList();
        addPair(pairs, "calid", calId);
        addPair(pairs, "uid", comp.getID());
        // A component with no recurrence ID is sent with rid "0".
        addPair(pairs, "rid", toISO8601(comp.getRecurrenceID()));
        addPair(pairs, "mod", toMod(range));
        return pairs;
    }

    /**
     * THIS_INSTANCE is 1, THIS_AND_PRIOR 2, THIS_AND_FUTURE 3, and any other
     * range (null too) 4, all instances.
     */
    private static String toMod(String range)
    {
        if ("THIS_INSTANCE".equals(range)) {
            return "1";
        } else if ("THIS_AND_PRIOR".equals(range)) {
            return "2";
        } else if ("THIS_AND_FUTURE".equals(range)) {
            return "3";
        }
        return "4";
    }

    /**
     * The ISO 8601 form of a date-time, or 0 for none.
     */
    private static String toISO8601(DateTime dt)
    {
        // Range and delete commands send "0" for an absent date-time.
        return (dt == null) ? "0" : dt.toISO8601();
    }

    private String getUserName()
    {
        return (session == null) ? null : session.getUserName();
    }

    private static SOCSEvent toSOCSEvent(VEvent event) throws SOCSException
    {
        // A SOCSEvent is used as is, not copied, so parseToSOCS runs on the caller's object.
        if (event instanceof SOCSEvent) {
            return (SOCSEvent)event;
        }
        try {
            return new SOCSEvent(event);
        } catch (PropertiesException e) {
            throw failure(SOCSException.ILLEGAL_ARGUMENT, e);
        } catch (IllegalArgumentException e) {
            throw failure(SOCSException.ILLEGAL_ARGUMENT, e);
        }
    }

    private static SOCSTodo toSOCSTodo(VTodo todo) throws SOCSException
    {
        if (todo instanceof SOCSTodo) {
            return (SOCSTodo)todo;
        }
        try {
            return new SOCSTodo(todo);
        } catch (PropertiesException e) {
            throw failure(SOCSException.ILLEGAL_ARGUMENT, e);
        } catch (IllegalArgumentException e) {
            throw failure(SOCSException.ILLEGAL_ARGUMENT, e);
        }
    }

    /**
     * Reads the whole stream as UTF-8 text. The stream is not closed.
     */
    private static String readText(InputStream in) throws IOException
    {
        Reader reader = new InputStreamReader(in, CHARSET);
        StringBuffer text = new StringBuffer();
        char[] buf = new char[4096];
        int n;
        // The buffer is 4096 characters a read; the text grows until the stream ends.
        while ((n = reader.read(buf)) != -1) {
            text.append(buf, 0, n);
        }
        return text.toString();
    }

    /**
     * A SOCSException of the given number whose message ends with the cause's
     * message, and whose cause is the given exception.
     */
    private static SOCSException failure(int errno, Exception cause)
    {
        String detail = cause.getMessage();
        // A cause with no message gives an empty message. The cause is kept for its stack trace.
        SOCSException e = new SOCSException((detail == null) ? "" : detail, errno);
        e.initCause(cause);
        return e;
    }
}
