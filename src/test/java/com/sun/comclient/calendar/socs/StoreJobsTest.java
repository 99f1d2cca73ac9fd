/*
 * Runs the store jobs end to end against a WcapServer that ServerTestBase builds fresh before each
 * test, so calendars, events and sessions from one test are never seen by another. Each test makes
 * a SOCSCalendarStore on a CalendarSession whose cal.host and cal.port point at that server. It
 * then connects, or calls without connecting, and checks the results and the error numbers the
 * store reports. The private helpers at the end store one fixed meeting, wrap text as a UTF-8
 * stream and read an exported reader into a string.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.CalendarStoreException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.FreeBusy;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VFreeBusy;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The store jobs J1-J7 and J13-J17 of JOBS.md, each the way a caller goes: a CalendarSession
 * from cal.* settings, a SOCSCalendarStore, a connect to the WCAP stand-in, then the public calls.
 */
public class StoreJobsTest extends ServerTestBase
{
    /**
     * The meeting's UTC start and end in the wire form WcapServer formats times in. addMeeting
     * stores them, and the freebusy, export and fetch checks compare against the same strings.
     */
    private static final String START = "20261214T140000Z";
    private static final String END = "20261214T150000Z";

    /** J1: log in by URL and by user and password; the server's preferences land in cal.*. */
    @Test
    public void logIn() throws Exception
    {
        // The expected values below are those of jdoe in the settings file the base class loads;
        // connect passes the base url straight to the store.
        SOCSCalendarStore store = connect("jdoe", "jdoe-pass");
        assertEquals("jdoe", store.getSOCSSession().getUserName());
        assertEquals("jdoe", store.getSOCSSession().getDefaultCalendar());
        assertEquals("America/New_York", store.getSOCSSession().getTimeZone().getID());
        // Pairs of a cal.* key and its expected value; the loop uses the key as the assertion
        // message, so a failure names the setting that differs.
        String[][] copied = {{"cal.preferredTimezone", "America/New_York"}, {"cal.clock", "12"},
            {"cal.reminderAddresses", "jdoe@example.com"}, {"cal.defaultAlarmStart", "-PT15M"},
            {"cal.dateOrder", "M/D/Y"}, {"cal.dateSeparator", "/"}, {"cal.defaultView", "week"},
            {"cal.dayStart", "8"}, {"cal.dayEnd", "18"}, {"cal.firstDayOfWeek", "1"}};
        for (int i = 0; i < copied.length; i++) {
            assertEquals(copied[i][0], copied[i][1], store.getSession().getProperty(copied[i][0]));
        }

        // ann has no icsTimezone; connect(user, password) builds the URL from cal.host/cal.port
        SOCSCalendarStore ann = new SOCSCalendarStore(session(null, null));
        // The session has no cal.user when this runs, yet the login is expected to set cal.user to
        // ann afterward, as the checks below show.
        ann.connect("ann", "ann-pass");
        assertTrue(ann.isConnected());
        assertEquals("ann", ann.getSOCSSession().getUserName());
        assertEquals("ann", ann.getSOCSSession().getDefaultCalendar());
        assertEquals("ann", ann.getSession().getProperty("cal.user"));
        // The URL built from cal.host=localhost and the port must equal the base url exactly,
        // scheme and all.
        assertEquals(url, ann.getServiceUrlString());
        // No preference fills cal.preferredTimezone here, so it stays unset rather than taking a
        // default.
        assertNull(ann.getSession().getProperty("cal.preferredTimezone"));

        // WcapServer's login answers errno 1 to a wrong password; the store is expected to raise
        // that as a CalendarStoreException carrying 1.
        try {
            connect("jdoe", "wrong-pass");
            fail("a wrong password logged in");
        } catch (CalendarStoreException e) {
            assertEquals(1, e.getError());
        }
    }

    /** J1: a time zone the client set is kept and handed to the SOCS session. */
    @Test
    public void logInKeepsClientTimezone() throws Exception
    {
        // The zone is set before connect, so the store must keep it rather than take the server's;
        // cal.clock shows the other preferences are still copied.
        SOCSCalendarStore store = new SOCSCalendarStore(session("jdoe", "jdoe-pass"));
        store.getSession().setProperty("cal.preferredTimezone", "Europe/Paris");
        store.connect(url);
        assertEquals("Europe/Paris", store.getSOCSSession().getTimeZone().getID());
        assertEquals("Europe/Paris", store.getSession().getProperty("cal.preferredTimezone"));
        assertEquals("12", store.getSession().getProperty("cal.clock"));
    }

    /** J2: without cal.user reads work, before any connect too, and a write is refused. */
    @Test
    public void anonymousAccess() throws Exception
    {
        // jdoe stores the meeting first so the reads below have something to find; WcapServer
        // keeps it in memory for the rest of this test.
        addMeeting(connect("jdoe", "jdoe-pass").openCalendar("jdoe"));
        DateTime from = new DateTime("20261214T000000Z");
        DateTime to = new DateTime("20261215T000000Z");

        // fresh never connects; host and port go with each read, and the test expects the reads to
        // succeed anyway.
        SOCSCalendarStore fresh = new SOCSCalendarStore(session(null, null));
        VFreeBusy fb = fresh.fetchFreeBusy("jdoe", from, to, "localhost", server.getPort());
        List periods = (List) fb.getProperty("FREEBUSY");
        // The one-day window holds only the meeting, so WcapServer's freebusy gives a single BUSY
        // period with its exact start and end.
        assertEquals(1, periods.size());
        assertEquals("FREEBUSY;FBTYPE=BUSY:" + START + "/" + END,
                     ((FreeBusy) periods.get(0)).toRFC2445());
        String text = readAll(fresh.exportCalendar("jdoe", from, to, "text/calendar",
                                                   "localhost", server.getPort()));
        assertTrue(text, text.contains("SUMMARY:Team meeting"));

        // With no user the session carries none, so the store reports a null user name while still
        // counting as connected.
        SOCSCalendarStore anon = connect(null, null);
        assertTrue(anon.isConnected());
        assertNull(anon.getSOCSSession().getUserName());
        CalendarComponent[] found = anon.fetchComponents("jdoe", from, to, ICalendar.VEVENT,
                                                         "localhost", server.getPort());
        assertEquals(1, found.length);
        assertEquals("Team meeting", found[0].getSummary());
        // createCalendar is a write, and WcapServer's dispatch answers 28 to any write on a
        // session whose user is null.
        try {
            anon.createCalendar("anon:cal");
            fail("an anonymous session created a calendar");
        } catch (CalendarStoreException e) {
            assertEquals(28, e.getError());
        }

        // a server that takes no anonymous reads answers 1: a store error, with no session to retry
        HttpServer closed = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every request, whatever its command, gets the same XML answer carrying errno 1.
        closed.createContext("/", ex -> {
            byte[] out = ("<iCalendar><iCal><X-NSCP-WCAP-ERRNO>1</X-NSCP-WCAP-ERRNO></iCal>"
                          + "</iCalendar>").getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        closed.start();
        try {
            int port = closed.getAddress().getPort();
            // Mask 0 takes the fetchFreeBusy path and the other two take fetchComponents, each on
            // a new store so no pass reuses a session from an earlier one.
            for (int mask : new int[] {0, ICalendar.VEVENT, ICalendar.VFREEBUSY}) {
                SOCSCalendarStore none = new SOCSCalendarStore(session(null, null));
                try {
                    if (mask == 0) {
                        none.fetchFreeBusy("jdoe", from, to, "localhost", port);
                    } else {
                        none.fetchComponents("jdoe", from, to, mask, "localhost", port);
                    }
                    fail("a refused read gave an answer, mask " + mask);
                } catch (CalendarStoreException e) {
                    assertEquals(1, e.getError());
                }
            }
        } finally {
            // Stops the extra server at once, even after a failed assertion, so its port is freed.
            closed.stop(0);
        }
    }

    /** J3: connected and valid while logged in, neither after disconnect; a new call logs in. */
    @Test
    public void sessionState() throws Exception
    {
        SOCSCalendarStore store = connect("jdoe", "jdoe-pass");
        SOCSSession socs = store.getSOCSSession();
        // The ID is kept to show below that a later call opens a different session.
        String id = socs.getID();
        assertTrue(store.isConnected());
        assertTrue(socs.isValid());

        // disconnect ends the session: the SOCSSession object held above turns invalid and loses
        // its ID.
        store.disconnect();
        assertFalse(store.isConnected());
        assertFalse(socs.isValid());
        assertNull(socs.getID());

        // Asking a disconnected store for its session logs in again. WcapServer draws IDs from 16
        // random bytes, so the new ID differing from the old one is expected.
        SOCSSession again = store.getSOCSSession();
        assertTrue(again.isValid());
        assertFalse(id.equals(again.getID()));
    }

    /** J4: getCalendars gives the default calendar and its sub-calendars of icsSubscribed. */
    @Test
    public void userCalendars() throws Exception
    {
        SOCSCalendarStore store = connect("jdoe", "jdoe-pass");
        // Only jdoe's own calendars: the default first, then the sub-calendar; ann is subscribed
        // but is left out of this list.
        ICalendar[] cals = store.getCalendars();
        assertEquals(2, cals.length);
        assertEquals("jdoe", cals[0].getCalID());
        assertEquals("jdoe:work", cals[1].getCalID());
        assertSame(store, cals[0].getStore());
        assertEquals("John Doe", cals[0].getCalProps().getProperty("NAME"));

        // All three subscribed IDs in order; the group entry jdoe;ann shows up only in
        // getSubscribedGroups.
        assertArrayEquals(new String[] {"jdoe", "jdoe:work", "ann"},
                          store.getSubscribedCalenders());
        assertEquals(3, store.getSOCSSession().getSubscribedCalendars().size());
        Vector groups = store.getSOCSSession().getSubscribedGroups();
        assertEquals(1, groups.size());
        assertEquals("jdoe;ann", ((ICalendar) groups.get(0)).getCalID());
    }

    /** J5: search by ID or name, and verify IDs. */
    @Test
    public void findCalendar() throws Exception
    {
        SOCSCalendarStore store = connect("jdoe", "jdoe-pass");
        // WcapServer lowercases the search string and each calendar ID and NAME before matching,
        // so JOHN finds jdoe through its NAME. A maxResults of 0 means no limit there.
        ICalendar[] found = store.searchCalendars("JOHN", 0, 0);
        assertEquals(1, found.length);
        assertEquals("jdoe", found[0].getCalID());
        assertEquals("John Doe", found[0].getCalProps().getProperty("NAME"));

        Properties props = new Properties();
        props.setProperty("name", "Ann's team");
        store.createCalendar("adam", props);
        // verifyCalendarId gives back the ID for an existing calendar and null for an unknown one,
        // instead of throwing.
        assertEquals("ann", store.verifyCalendarId("ann"));
        assertNull(store.verifyCalendarId("nobody"));
        try {
            // A null ID raises INVALID_CALID rather than returning null like an unknown one.
            store.verifyCalendarId(null);
            fail("a null ID was verified");
        } catch (CalendarStoreException e) {
            assertEquals(SOCSException.INVALID_CALID, e.getError());
        }
    }

    /** J6: a created calendar has its ID and name; after delete it is gone. */
    @Test
    public void createAndDeleteCalendar() throws Exception
    {
        SOCSCalendarStore store = connect("jdoe", "jdoe-pass");
        Properties props = new Properties();
        props.setProperty("name", "Project X");
        // The lower-case name pair comes back as NAME because WcapServer stores each prop pair
        // under its upper-case name.
        ICalendar created = store.createCalendar("jdoe:project", props);
        assertEquals("jdoe:project", created.getCalID());
        assertEquals("Project X", created.getCalProps().getProperty("NAME"));
        assertEquals("jdoe:project", store.verifyCalendarId("jdoe:project"));

        store.deleteCalendar("jdoe:project");
        assertNull(store.verifyCalendarId("jdoe:project"));
        try {
            // The second delete finds no calendar, and WcapServer answers 29 for an unknown calid.
            store.deleteCalendar("jdoe:project");
            fail("an unknown calendar was deleted");
        } catch (CalendarStoreException e) {
            assertEquals(29, e.getError());
        }
    }

    /** J7: an opened calendar is bound to the store and fetches from the server. */
    @Test
    public void openCalendar() throws Exception
    {
        SOCSCalendarStore store = connect("jdoe", "jdoe-pass");
        addMeeting(store.openCalendar("jdoe"));
        // The first calendar object is closed, so the fetch below on a newly opened one shows the
        // server kept the event.
        store.closeCalendar("jdoe");

        ICalendar cal = store.openCalendar("jdoe");
        assertSame(store, cal.getStore());
        assertEquals("jdoe", cal.getCalID());
        // Fetching by the meeting's start with the VEVENT mask finds exactly the one stored event.
        CalendarComponent[] found = cal.fetchComponents(new DateTime(START), ICalendar.VEVENT);
        assertEquals(1, found.length);
        assertEquals("Team meeting", found[0].getSummary());
        assertEquals("John Doe", cal.getCalProps().getProperty("NAME"));
        try {
            store.openCalendar(null);
            fail("a null calendar ID was opened");
        } catch (CalendarStoreException e) {
            assertEquals(SOCSException.INVALID_CALID, e.getError());
        }
    }

    /** J13: a changed name, description and TZID are read back from the server. */
    @Test
    public void calendarProperties() throws Exception
    {
        SOCSCalendarStore store = connect("jdoe", "jdoe-pass");
        ICalendar cal = store.openCalendar("jdoe");
        assertEquals("John Doe", cal.getCalProps().getProperty("NAME"));
        // With no TZID prop set, WcapServer reports the owner's icsTimezone as TZID, which is the
        // zone seen here.
        assertEquals("America/New_York", cal.getTimeZone());

        // The changes stay local until update; the later openCalendar reads the props from the
        // server to prove all three were written.
        cal.setTimeZone("Europe/Paris");
        Properties change = new Properties();
        change.setProperty("name", "John's calendar");
        cal.setCalProps(change);
        // DESCRIPTION is set on the returned Properties directly, not through setCalProps, and the
        // test expects update to send it too.
        cal.getCalProps().setProperty("DESCRIPTION", "Plans");
        cal.update();

        ICalendar fresh = store.openCalendar("jdoe");
        assertEquals("Europe/Paris", fresh.getTimeZone());
        assertEquals("John's calendar", fresh.getCalProps().getProperty("NAME"));
        assertEquals("Plans", fresh.getCalProps().getProperty("DESCRIPTION"));
        try {
            cal.setTimeZone(null);
            fail("a null time zone was set");
        } catch (CalendarException e) {
            assertEquals(SOCSException.ILLEGAL_ARGUMENT, e.getError());
        }
    }

    /** J14: preferences are read, refreshed and changed, and a change survives a new login. */
    @Test
    public void userPreferences() throws Exception
    {
        // first stays logged in while another store changes the preference. serverVersion comes
        // from the server's own preferences, not the user's.
        SOCSSession first = connect("jdoe", "jdoe-pass").getSOCSSession();
        assertEquals("week", first.getPreference("ceDefaultView"));
        assertEquals("stand-in 1.0", first.getServerPreference("serverVersion"));

        SOCSCalendarStore store = connect("jdoe", "jdoe-pass");
        SOCSSession socs = store.getSOCSSession();
        Properties prefs = socs.getPreferences();
        prefs.setProperty("ceDefaultView", "month");
        socs.setPreferences(prefs);
        // WcapServer keeps each prefName that is a valid element name, so the change lives in
        // jdoe's record until the server stops.
        socs.update();
        store.disconnect();

        // first's session is not the one just disconnected, so it is still valid and refresh reads
        // the new value.
        first.refresh();
        assertEquals("month", first.getPreference("ceDefaultView"));
        SOCSCalendarStore again = connect("jdoe", "jdoe-pass");
        assertEquals("month", again.getSOCSSession().getPreference("ceDefaultView"));
        // A new login copies ceDefaultView into cal.defaultView, so the copied setting follows the
        // changed preference.
        assertEquals("month", again.getSession().getProperty("cal.defaultView"));

        SOCSSession anon = connect(null, null).getSOCSSession();
        anon.setPreferences(prefs);
        try {
            // WcapServer answers 28 to set_userprefs on a session without a user, even though its
            // session ID is valid.
            anon.update();
            fail("an anonymous session set preferences");
        } catch (CalendarException e) {
            assertEquals(28, e.getError());
        }
    }

    /** J15: export as text/calendar and text/xml holds the stored event. */
    @Test
    public void exportCalendar() throws Exception
    {
        SOCSCalendarStore store = connect("jdoe", "jdoe-pass");
        VEvent event = addMeeting(store.openCalendar("jdoe"));
        // Date-only bounds that span the whole meeting day.
        DateTime from = new DateTime("20261214");
        DateTime to = new DateTime("20261215");

        String ical = readAll(store.exportCalendar("jdoe", from, to, "text/calendar"));
        // The text/calendar form names START and END as DTSTART and DTEND, and the times come back
        // in the UTC form they were stored in.
        assertTrue(ical, ical.contains("UID:" + event.getID()));
        assertTrue(ical, ical.contains("SUMMARY:Team meeting"));
        assertTrue(ical, ical.contains("DTSTART:" + START));
        assertTrue(ical, ical.contains("DTEND:" + END));

        // The text/xml form keeps the element names START and SUMMARY, so the same event appears
        // under different names than in the iCalendar text.
        String xml = readAll(store.exportCalendar("jdoe", from, to, "text/xml"));
        assertTrue(xml, xml.contains("<UID>" + event.getID() + "</UID>"));
        assertTrue(xml, xml.contains("<SUMMARY>Team meeting</SUMMARY>"));
        assertTrue(xml, xml.contains("<START>" + START + "</START>"));
        try {
            // Any content type other than text/calendar and text/xml is refused with
            // ILLEGAL_ARGUMENT.
            store.exportCalendar("jdoe", from, to, "text/html");
            fail("text/html was exported");
        } catch (CalendarStoreException e) {
            assertEquals(SOCSException.ILLEGAL_ARGUMENT, e.getError());
        }
    }

    /** J16: the events of an imported iCalendar stream can be fetched. */
    @Test
    public void importCalendar() throws Exception
    {
        // Two events in CRLF lines. The first summary holds an escaped comma, which WcapServer's
        // import unescapes, so it reads back as a plain comma.
        String ical = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:import-1\r\n"
            + "DTSTART:20261215T090000Z\r\nDTEND:20261215T100000Z\r\nSUMMARY:Imported\\, one\r\n"
            + "END:VEVENT\r\nBEGIN:VEVENT\r\nUID:import-2\r\nDTSTART:20261216T090000Z\r\n"
            + "DTEND:20261216T100000Z\r\nSUMMARY:Second\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        SOCSCalendarStore store = connect("jdoe", "jdoe-pass");
        store.importCalendar("jdoe", "text/calendar", stream(ical));

        CalendarComponent[] found = store.fetchComponents("jdoe", new DateTime("20261215"),
            new DateTime("20261217"), ICalendar.VEVENT);
        assertEquals(2, found.length);
        assertEquals("import-1", found[0].getID());
        assertEquals("Imported, one", found[0].getSummary());
        // toISO8601 gives the UTC form, matching the DTSTART that was imported.
        assertEquals("20261215T090000Z", found[0].getStartTime().toISO8601());
        assertEquals("import-2", found[1].getID());
        assertEquals("Second", found[1].getSummary());

        // none has never connected. Unlike the reads in anonymousAccess, an import without a
        // session is refused with INVALID_SESSION.
        SOCSCalendarStore none = new SOCSCalendarStore(session("jdoe", "jdoe-pass"));
        try {
            none.importCalendar("jdoe", "text/calendar", stream(ical));
            fail("imported without a session");
        } catch (CalendarStoreException e) {
            assertEquals(SOCSException.INVALID_SESSION, e.getError());
        }
    }

    /** J17: a call after the server dropped the session logs in again and succeeds. */
    @Test
    public void timedOutSession() throws Exception
    {
        // startServer replaces the server and url before connect, so the store talks to the one
        // with a one-second timeout.
        Properties settings = settings();
        settings.setProperty("session.timeout", "1");
        startServer(settings);
        SOCSCalendarStore store = connect("jdoe", "jdoe-pass");
        String before = store.getSOCSSession().getID();
        // WcapServer drops a session only when more than the timeout has passed since its last
        // use; 2.1 seconds clears one second with margin.
        Thread.sleep(2100);

        // These calls meet the expired ID, which WcapServer answers with errno 1. The test expects
        // the store to log in again and carry on, leaving a new ID.
        ICalendar cal = store.openCalendar("jdoe");
        VEvent event = addMeeting(cal);
        String after = store.getSOCSSession().getID();
        assertNotNull(after);
        assertFalse(before.equals(after));
        // Fetching by the event's UID shows the write made after the new login reached the server.
        CalendarComponent[] found = cal.fetchComponents(event.getID(), ICalendar.VEVENT);
        assertEquals(1, found.length);
        assertEquals("Team meeting", found[0].getSummary());
    }

    /** Stores the 14:00-15:00 UTC team meeting of 14 Dec 2026 in the calendar. */
    private static VEvent addMeeting(ICalendar cal) throws Exception
    {
        // Only the summary and the times are checked by the tests; the description is not read
        // back.
        VEvent event = new VEvent(new DateTime(START), new DateTime(END), "Team meeting",
                                  "Weekly planning");
        cal.addEvent(event, false);
        return event;
    }

    private static ByteArrayInputStream stream(String text) throws Exception
    {
        // The text is turned into UTF-8 bytes, so any non-ASCII characters it holds keep their
        // encoding.
        return new ByteArrayInputStream(text.getBytes("UTF-8"));
    }

    private static String readAll(BufferedReader reader) throws Exception
    {
        StringBuilder text = new StringBuilder();
        // readLine drops every line end, CRLF included, and each line is rejoined with a plain
        // newline, so contains checks need no line-ending care. Folded lines stay split.
        for (String line; (line = reader.readLine()) != null;) {
            text.append(line).append('\n');
        }
        return text.toString();
    }
}
