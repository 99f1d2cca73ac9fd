/*
 * Checks the calendar store end to end through a connected SOCSCalendarStore, and also reads
 * server XML files and iCalendar text with no connection. Each server test calls open() first,
 * which sets the store field that later store-level calls rely on. It then adds components through
 * the ICalendar and reads them back by time range, UID or component type. The meeting and attendee
 * builders fill in many properties so a round trip can compare each one, ids turns fetch results
 * into ordered UID lists, and printed captures standard output so the main methods of SOCSEvent
 * and SOCSTodo can be checked.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.CalendarStoreException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.Organizer;
import com.sun.comclient.calendar.RecurrencePattern;
import com.sun.comclient.calendar.VAlarm;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VFreeBusy;
import com.sun.comclient.calendar.VTodo;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Jobs J8-J12, J18 and J19 of JOBS.md: events and todos stored, fetched, modified and deleted
 * on the WCAP stand-in, free/busy, a server XML file read, iCalendar text read and written.
 * The server tests go the caller's way: cal.* settings, a SOCSCalendarStore connected as jdoe,
 * openCalendar("jdoe").
 */
public class ComponentJobsTest extends ServerTestBase
{
    /**
     * Zone for the all-day fetch and for XML parsing; TimeZone.getTimeZone silently falls back to
     * GMT for an unknown ID, so the exact ID string matters here and in the zone assertions below.
     */
    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");

    /**
     * Set only by open(), so any test that calls store methods directly (fetchFreeBusy,
     * getSession, fetchComponents by calendar ID) must call open() first or it will hit a
     * NullPointerException.
     */
    private SOCSCalendarStore store;

    /** Connects as jdoe and opens the user's calendar. **/
    private ICalendar open() throws Exception
    {
        // Keeping the store in the field lets store-level calls run under the same login that
        // produced the returned calendar.
        store = connect("jdoe", "jdoe-pass");
        return store.openCalendar("jdoe");
    }

    /** An event with every value J8 asks to come back: attendees, organizer, rule, alarm... **/
    private static VEvent meeting(String start, String end, String summary) throws Exception
    {
        // Nearly every property set below is asserted again after the round trip in
        // storeAndFetchEventsByTime, so a property added here is only tested if a matching
        // assertion is added there.
        VEvent event = new VEvent(new DateTime(start), new DateTime(end), summary,
                                  "Weekly planning with the team");
        event.setLocation("Room 1");
        event.addAttendee(attendee("ann", "Ann", "ACCEPTED"));
        event.addAttendee(attendee("bob", "Bob", "NEEDS-ACTION"));
        Organizer organizer = new Organizer();
        organizer.setValue("jdoe");
        event.setOrganizer(organizer);
        event.addCategory("work");
        // The fetch test compares this rule with a freshly built RecurrencePattern through list
        // equality, so the rule text has to survive the store unchanged.
        event.addRecurrenceRule(new RecurrencePattern("FREQ=WEEKLY;COUNT=4"));
        VAlarm alarm = new VAlarm();
        alarm.setAction("DISPLAY");
        // This absolute trigger is fifteen minutes before the first meeting's 14:00 start; it is
        // fixed, so for the later meeting built by this method it is not relative to that
        // meeting's start.
        alarm.setAbsTrigger("20261214T134500Z");
        alarm.setDescription("Team meeting soon");
        event.addAlarmComponent(alarm);
        return event;
    }

    /**
     * Always a required participant; only the identifier, display name and participation status
     * vary, and the fetch test expects attendees back in the order they were added.
     */
    private static Attendee attendee(String value, String name, String partstat)
    {
        Attendee attendee = new Attendee();
        attendee.setValue(value);
        attendee.setCommonName(name);
        attendee.setRole("REQ-PARTICIPANT");
        attendee.setParticipantStatus(partstat);
        return attendee;
    }

    /** The IDs of the components, in order. **/
    private static List<String> ids(CalendarComponent[] found)
    {
        // Keeps fetch order, so comparing two of these lists checks order as well as membership.
        List<String> ids = new ArrayList<String>();
        for (CalendarComponent c : found) {
            ids.add(c.getID());
        }
        return ids;
    }

    /** What the runnable prints on System.out. **/
    private static String printed(Runnable run)
    {
        // The original stream is restored in the finally block even if run throws; otherwise later
        // tests would print into this discarded buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes println output reach buf before toString reads it.
        System.setOut(new PrintStream(buf, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        // ByteArrayOutputStream.toString decodes with the platform default charset.
        return buf.toString();
    }

    // J8: an event stored with addEvent comes back equal through every fetch by time.
    @Test
    public void storeAndFetchEventsByTime() throws Exception
    {
        ICalendar cal = open();
        VEvent event = meeting("20261214T140000Z", "20261214T150000Z", "Team meeting");
        // addEvent sets the ID on the object passed in, which is why getID is non-null here and
        // can be the expected key for all the fetches that follow.
        cal.addEvent(event, false);
        assertNotNull(event.getID());
        // This one is six days later, outside the one-day window, so the single-element result
        // proves the range excludes it.
        cal.addEvent(meeting("20261220T140000Z", "20261220T150000Z", "Later"), false);

        // The window runs from UTC midnight to the next midnight; the first meeting, 14:00 to
        // 15:00, lies inside it.
        CalendarComponent[] found = cal.fetchComponents(new DateTime("20261214T000000Z"),
            new DateTime("20261215T000000Z"), ICalendar.VEVENT);
        assertEquals(Arrays.asList(event.getID()), ids(found));
        VEvent back = (VEvent) found[0];
        assertEquals("Team meeting", back.getSummary());
        assertEquals("Weekly planning with the team", back.getDescription());
        assertEquals("Room 1", back.getLocation());
        assertEquals("20261214T140000Z", back.getStartTime().toISO8601());
        assertEquals("20261214T150000Z", back.getEndTime().toISO8601());
        Attendee[] attendees = back.getAttendees();
        assertEquals(2, attendees.length);
        assertEquals("ann", attendees[0].getValue());
        assertEquals("Ann", attendees[0].getCommonName());
        assertEquals("REQ-PARTICIPANT", attendees[0].getRole());
        assertEquals("ACCEPTED", attendees[0].getParticipantStatus());
        assertEquals("bob", attendees[1].getValue());
        assertEquals("NEEDS-ACTION", attendees[1].getParticipantStatus());
        assertEquals("jdoe", back.getOrganizer().getValue());
        assertEquals(Arrays.asList("work"), Arrays.asList(back.getCategories()));
        assertEquals(Arrays.asList(new RecurrencePattern("FREQ=WEEKLY;COUNT=4")),
                     Arrays.asList(back.getRecurrenceRules()));
        VAlarm alarm = back.getAlarmComponents()[0];
        assertEquals("DISPLAY", alarm.getAction());
        assertEquals("20261214T134500Z", alarm.getAbsTrigger());
        assertEquals("Team meeting soon", alarm.getDescription());

        // the other forms find the same event, and not the later one
        assertEquals(ids(found), ids(cal.fetchComponents(new DateTime("20261214", NEW_YORK),
                                                         ICalendar.VEVENT)));
        // A start time plus a Duration must select the same single event as the explicit range.
        assertEquals(ids(found), ids(cal.fetchComponents(new DateTime("20261214T130000Z"),
            new Duration(0, 2, 0, 0), ICalendar.VEVENT)));
        // The store-level fetch with an explicit calendar ID must agree with the fetch through the
        // opened calendar.
        assertEquals(ids(found), ids(store.fetchComponents("jdoe",
            new DateTime("20261214T000000Z"), new DateTime("20261215T000000Z"),
            ICalendar.VEVENT)));
        // A null calendar ID must raise CalendarStoreException with INVALID_CALID rather than
        // return an empty array.
        try {
            store.fetchComponents(null, new DateTime("20261214T000000Z"),
                                  new DateTime("20261215T000000Z"), ICalendar.VEVENT);
            fail("a null calendar ID was taken");
        } catch (CalendarStoreException e) {
            assertEquals(SOCSException.INVALID_CALID, e.getError());
        }

        // today, in the session's zone
        DateTime noon = new DateTime(store.getSession().getTimeZone());
        noon.setTime(12, 0, 0);
        // The clone keeps the day and zone; setting 13:00 on it leaves noon untouched and gives a
        // one-hour event.
        DateTime one = (DateTime) noon.clone();
        one.setTime(13, 0, 0);
        VEvent today = new VEvent(noon, one, "Lunch", "Today");
        cal.addEvent(today, false);
        // contains is used rather than equality so that other events returned by the type-only
        // fetch do not fail the check.
        assertTrue(ids(cal.fetchComponents(ICalendar.VEVENT)).contains(today.getID()));
    }

    // J9: a fetch by UID gives the right event or todo, and nothing for an unknown UID.
    @Test
    public void fetchOneComponentByUid() throws Exception
    {
        ICalendar cal = open();
        VEvent first = new VEvent(new DateTime("20261214T140000Z"),
                                  new DateTime("20261214T150000Z"), "First", "One");
        VEvent second = new VEvent(new DateTime("20261214T160000Z"),
                                   new DateTime("20261214T170000Z"), "Second", "Two");
        VTodo todo = new VTodo(new DateTime("20261214T090000Z"),
                               new DateTime("20261218T170000Z"), "Report", "Figures");
        cal.addEvent(first, false);
        cal.addEvent(second, false);
        cal.addTodo(todo, false);

        CalendarComponent[] found = cal.fetchComponents(second.getID(), ICalendar.VEVENT);
        assertEquals(Arrays.asList(second.getID()), ids(found));
        assertEquals("Second", found[0].getSummary());

        found = cal.fetchComponents(todo.getID(), null, "THIS_INSTANCE",
                                    ICalendar.VEVENT | ICalendar.VTODO);
        assertEquals(Arrays.asList(todo.getID()), ids(found));
        assertTrue(found[0] instanceof VTodo);
        assertEquals("Report", found[0].getSummary());

        // An unknown UID gives an empty array, not null and not an exception.
        assertEquals(0, cal.fetchComponents("no-such-uid",
                                            ICalendar.VEVENT | ICalendar.VTODO).length);
    }

    // J10: a modified event comes back with its new summary; a deleted one is gone.
    @Test
    public void modifyAndDeleteEvents() throws Exception
    {
        ICalendar cal = open();
        DateTime start = new DateTime("20261214T000000Z");
        DateTime end = new DateTime("20261215T000000Z");
        VEvent event = new VEvent(new DateTime("20261214T140000Z"),
                                  new DateTime("20261214T150000Z"), "Planning", "Weekly");
        cal.addEvent(event, false);

        // The same object goes back to modifyEvent and is identified by the ID that addEvent gave
        // it, so the fetch must show one event with that ID and the new summary, not a second
        // event.
        event.setSummary("Planning moved");
        cal.modifyEvent(event, "THIS_INSTANCE", false);
        CalendarComponent[] found = cal.fetchComponents(start, end, ICalendar.VEVENT);
        assertEquals(Arrays.asList(event.getID()), ids(found));
        assertEquals("Planning moved", found[0].getSummary());

        cal.deleteEvent(event, "THIS_INSTANCE", false);
        // After deletion the same one-day window must be empty.
        assertEquals(0, cal.fetchComponents(start, end, ICalendar.VEVENT).length);
        try {
            // Deleting again must fail with error number 22; a silent success fails the test.
            cal.deleteEvent(event, "THIS_INSTANCE", false);
            fail("a deleted event was deleted again");
        } catch (CalendarException e) {
            assertEquals(22, e.getError());
        }
    }

    // J11: a todo is stored, modified and deleted; its values and its alarm come back.
    @Test
    public void todos() throws Exception
    {
        ICalendar cal = open();
        DateTime start = new DateTime("20261214T000000Z");
        DateTime end = new DateTime("20261219T000000Z");
        // The explicit ID passed to the SOCSTodo constructor must be kept by addTodo, as the
        // assertion below checks, rather than replaced by a generated one.
        VTodo todo = new SOCSTodo("report-2026", new DateTime("20261214T090000Z"),
            new DateTime("20261218T170000Z"), "Write the report", "Quarterly figures");
        todo.setPercent(40);
        todo.setPriority(2);
        todo.setStatus("IN-PROCESS");
        VAlarm alarm = new VAlarm();
        alarm.setAction("EMAIL");
        // A relative trigger of minus fifteen minutes comes back as an absolute one: start 09:00
        // minus 15 minutes gives 08:45 UTC, so it is resolved against the start time, not the due
        // time.
        alarm.setTrigger(new Duration("-PT15M"));
        Attendee mail = new Attendee();
        mail.setValue("mailto:jdoe@example.com");
        alarm.addAttendee(mail);
        todo.addAlarmComponent(alarm);
        cal.addTodo(todo, false);
        assertEquals("report-2026", todo.getID());

        CalendarComponent[] found = cal.fetchComponents(start, end, ICalendar.VTODO);
        assertEquals(Arrays.asList("report-2026"), ids(found));
        VTodo back = (VTodo) found[0];
        assertEquals("20261218T170000Z", back.getDueTime().toISO8601());
        assertEquals(40, back.getPercent());
        assertEquals(2, back.getPriority());
        assertEquals("IN-PROCESS", back.getStatus());
        // getAlarmComponents is checked for null first so a lost alarm gives this message instead
        // of a NullPointerException on the next line.
        assertNotNull("the alarm came back", back.getAlarmComponents());
        VAlarm backAlarm = back.getAlarmComponents()[0];
        assertEquals("EMAIL", backAlarm.getAction());
        assertEquals("20261214T084500Z", backAlarm.getAbsTrigger());
        assertEquals("mailto:jdoe@example.com", backAlarm.getAttendees()[0].getValue());

        todo.setPercent(100);
        todo.setStatus("COMPLETED");
        cal.modifyTodo(todo, "THIS_INSTANCE", false);
        back = (VTodo) cal.fetchComponents(start, end, ICalendar.VTODO)[0];
        assertEquals(100, back.getPercent());
        assertEquals("COMPLETED", back.getStatus());

        cal.deleteTodo(todo, "THIS_INSTANCE", false);
        assertEquals(0, cal.fetchComponents(start, end, ICalendar.VTODO).length);
        try {
            cal.deleteTodo(todo, "THIS_INSTANCE", false);
            fail("a deleted todo was deleted again");
        } catch (CalendarException e) {
            assertEquals(23, e.getError());
        }
    }

    // J12: free/busy has one BUSY period per stored event in the window, read in the user's zone.
    @Test
    public void freeBusy() throws Exception
    {
        ICalendar cal = open();
        DateTime start = new DateTime("20261214T000000Z");
        DateTime end = new DateTime("20261215T000000Z");
        // Two events inside the window, 14:00 to 15:00 and 16:00 to 17:30, and a third six days
        // later outside it.
        cal.addEvent(new VEvent(new DateTime("20261214T140000Z"),
                                new DateTime("20261214T150000Z"), "One", "One"), false);
        cal.addEvent(new VEvent(new DateTime("20261214T160000Z"),
                                new DateTime("20261214T173000Z"), "Two", "Two"), false);
        cal.addEvent(new VEvent(new DateTime("20261220T140000Z"),
                                new DateTime("20261220T150000Z"), "Later", "Out"), false);

        VFreeBusy fb = store.fetchFreeBusy("jdoe", start, end);
        String text = fb.toRFC2445();
        // Both periods must appear in start order on consecutive lines, printed in UTC whatever
        // zone the free/busy start time carries.
        assertTrue(text, text.contains("\nFREEBUSY;FBTYPE=BUSY:20261214T140000Z/20261214T150000Z\n"
            + "FREEBUSY;FBTYPE=BUSY:20261214T160000Z/20261214T173000Z\n"));
        // Splitting on a marker that occurs n times gives n+1 pieces, so subtracting one counts
        // the periods; exactly two shows the out-of-window event adds none.
        assertEquals(text, 2, text.split("FREEBUSY;").length - 1);
        // The start time carries the user's zone even though the periods print in UTC.
        assertEquals("America/New_York", fb.getStartTime().getTimeZone().getID());

        // Through the opened calendar, the same free/busy comes back as one component whose text
        // equals the store-level result.
        CalendarComponent[] found = cal.fetchComponents(start, end, ICalendar.VFREEBUSY);
        assertEquals(1, found.length);
        assertEquals(text, found[0].toRFC2445());
        try {
            // An unknown calendar ID fails with 29, the number RulesTest shows as "This calendar
            // doesnot exist".
            store.fetchFreeBusy("no-such-cal", start, end);
            fail("an unknown calendar gave free/busy");
        } catch (CalendarStoreException e) {
            assertEquals(29, e.getError());
        }
    }

    // J18: a server XML file gives its event or todo, and main prints it as iCalendar text.
    @Test
    public void readServerXmlFile() throws Exception
    {
        // The relative path resolves against the working directory, so this test only finds the
        // file when run from the project root.
        VEvent event = SOCSEvent.parse(new FileReader("example/event.xml"), NEW_YORK);
        assertEquals("20261214T140000Z-team@example.com", event.getID());
        assertEquals("Team meeting", event.getSummary());
        assertEquals("20261214T140000Z", event.getStartTime().toISO8601());
        // The time prints in UTC but keeps the zone passed to parse.
        assertEquals("America/New_York", event.getStartTime().getTimeZone().getID());
        // The second attendee is read from the file, confirming that attendee order is kept.
        assertEquals("bob", event.getAttendees()[1].getValue());
        assertEquals("20261214T134500Z", event.getAlarmComponents()[0].getAbsTrigger());
        VTodo todo = SOCSTodo.parse(new FileReader("example/todo.xml"), NEW_YORK);
        assertEquals("20261218T170000Z", todo.getDueTime().toISO8601());
        assertEquals(40, todo.getPercent());
        assertNull(SOCSEvent.parse(new FileReader("example/todo.xml"), NEW_YORK));

        String out = printed(() -> SOCSEvent.main(new String[] {"example/event.xml"}));
        assertTrue(out, out.contains("BEGIN:VEVENT"));
        // These attendee lines differ from meeting() (optional role, RSVP=TRUE), so they can only
        // come from the file's contents.
        assertTrue(out, out.contains(
            "ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=ACCEPTED;RSVP=FALSE;CN=Ann:ann"));
        assertTrue(out, out.contains(
            "ATTENDEE;ROLE=OPT-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE;CN=Bob:bob"));
        // The trailing \n checks that lines end with a bare newline.
        assertTrue(out, out.contains("BEGIN:VALARM\n"));
        assertTrue(out, out.contains("RRULE:FREQ=WEEKLY;COUNT=4"));
        out = printed(() -> SOCSTodo.main(new String[] {"example/todo.xml"}));
        assertTrue(out, out.contains("BEGIN:VTODO"));
        assertTrue(out, out.contains("DUE:20261218T170000Z"));
        assertTrue(out, out.contains("PERCENT-COMPLETE:40"));
    }

    // J19: iCalendar text read in and written out keeps every property.
    @Test
    public void icalendarTextInAndOut() throws Exception
    {
        // Expected output in exact order; toRFC2445 must reproduce property order and \n
        // separators, with no newline after END:VEVENT.
        String vevent = "BEGIN:VEVENT\nUID:ical-1\nSUMMARY:Team meeting\n"
            + "DESCRIPTION:Weekly planning\nLOCATION:Room 1\nDTSTART:20261214T140000Z\n"
            + "DTEND:20261214T150000Z\nSTATUS:CONFIRMED\nPRIORITY:5\nCLASS:PUBLIC\n"
            + "ORGANIZER;CN=John Doe:jdoe\n"
            + "ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=ACCEPTED;RSVP=FALSE;CN=Ann:ann\n"
            + "CATEGORIES:work\nRRULE:FREQ=WEEKLY;COUNT=4\nEXDATE:20261221T140000Z\n"
            + "BEGIN:VALARM\nACTION:DISPLAY\nTRIGGER:-PT15M\nDESCRIPTION:Soon\nEND:VALARM\n"
            + "END:VEVENT";
        String vtodo = "BEGIN:VTODO\nUID:ical-2\nSUMMARY:Write the report\n"
            + "DTSTART:20261214T090000Z\nDUE:20261218T170000Z\nPERCENT-COMPLETE:40\n"
            + "STATUS:IN-PROCESS\nEND:VTODO";
        // The constructor takes the VEVENT out of a full VCALENDAR; toRFC2445 then gives only the
        // component, without the wrapper or VERSION line.
        SOCSEvent event = new SOCSEvent("BEGIN:VCALENDAR\nVERSION:2.0\n" + vevent
                                        + "\nEND:VCALENDAR");
        assertEquals(vevent, event.toRFC2445());
        assertEquals("-PT15M", event.getAlarmComponents()[0].getTrigger().toString());
        // The copy constructor must keep every property, so its text equals the original's.
        assertEquals(vevent, new SOCSEvent(event).toRFC2445());
        SOCSTodo todo = new SOCSTodo("BEGIN:VCALENDAR\n" + vtodo + "\nEND:VCALENDAR");
        assertEquals(vtodo, todo.toRFC2445());
        assertEquals(40, todo.getPercent());
        assertEquals(vtodo, new SOCSTodo(todo).toRFC2445());

        ArrayList events = new ArrayList(Arrays.asList(event));
        ArrayList todos = new ArrayList(Arrays.asList(todo));
        // Four section slots, all null, an empty third list and error number 0.
        SOCSCalendar cal = new SOCSCalendar(new Properties[4], events, todos, new ArrayList(), 0);
        String calendar = cal.toRFC2445();
        assertEquals("BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:" + cal.getProductId() + "\n"
                     + vevent + "\n" + vtodo + "\nEND:VCALENDAR", calendar);
        // Each constructor picks its own component type out of the combined calendar text.
        assertEquals(vevent, new SOCSEvent(calendar).toRFC2445());
        assertEquals(vtodo, new SOCSTodo(calendar).toRFC2445());

        try {
            // Text with no VEVENT must throw IllegalArgumentException rather than yield an empty
            // event.
            new SOCSEvent("BEGIN:VCALENDAR\n" + vtodo + "\nEND:VCALENDAR");
            fail("a text with no VEVENT gave an event");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }
}
