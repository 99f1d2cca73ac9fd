package com.sun.comclient.calendar;

import static org.junit.Assert.*;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Rules of the calendar model: ISO 8601, duration and rule texts, free/busy lines, components
 * read from and written to iCalendar text, and the setters that refuse bad values.
 */
public class ModelTest
{
    /**
     * Tokyo is UTC+9 with no daylight saving, so every local time here becomes UTC by subtracting
     * nine hours.
     */
    private static final TimeZone TOKYO = TimeZone.getTimeZone("Asia/Tokyo");

    /**
     * CRLF text whose SUMMARY is folded: the continuation starts with two spaces, one marking the
     * fold and one kept, so it unfolds to "the new plan".
     */
    private static final String EVENT = "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nUID:ev-1\r\n"
        + "SUMMARY:Design review of the\r\n  new plan\r\n"
        + "DTSTART;TZID=Asia/Tokyo:20261214T090000\r\nDTEND;TZID=Asia/Tokyo:20261214T103000\r\n"
        + "CLASS:PRIVATE\r\nGEO:35.68;139.69\r\nPRIORITY:3\r\nSTATUS:CONFIRMED\r\n"
        + "ORGANIZER;CN=John Doe:mailto:jdoe@example.com\r\n"
        + "ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=ACCEPTED;CN=\"Doe, Ann\";RSVP=TRUE:mailto:ann"
        + "@example.com\r\nCATEGORIES:WORK\r\nRRULE:FREQ=WEEKLY;COUNT=4\r\n"
        + "EXDATE:20261221T000000Z,20261228T000000Z\r\n"
        + "BEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT15M\r\nDESCRIPTION:Soon\r\nEND:VALARM\r\n"
        + "END:VEVENT\r\nEND:VCALENDAR\r\n";

    /**
     * The written form uses LF and drops the VCALENDAR wrapper. It gives times in UTC (09:00 and
     * 10:30 Tokyo become 00:00Z and 01:30Z), moves CN last among the ATTENDEE parameters, and
     * splits the two-date EXDATE into one line each.
     */
    private static final String EVENT_OUT = "BEGIN:VEVENT\nUID:ev-1\n"
        + "SUMMARY:Design review of the new plan\nDTSTART:20261214T000000Z\n"
        + "DTEND:20261214T013000Z\nCLASS:PRIVATE\nGEO:35.68;139.69\nPRIORITY:3\nSTATUS:CONFIRMED\n"
        + "ORGANIZER;CN=John Doe:mailto:jdoe@example.com\nATTENDEE;ROLE=REQ-PARTICIPANT;"
        + "PARTSTAT=ACCEPTED;RSVP=TRUE;CN=\"Doe, Ann\":mailto:ann@example.com\nCATEGORIES:WORK\n"
        + "RRULE:FREQ=WEEKLY;COUNT=4\nEXDATE:20261221T000000Z\nEXDATE:20261228T000000Z\n"
        + "BEGIN:VALARM\nACTION:DISPLAY\nTRIGGER:-PT15M\nDESCRIPTION:Soon\nEND:VALARM\nEND:VEVENT";

    /** A todo already in the form toRFC2445 writes. **/
    private static final String TODO = "BEGIN:VTODO\nUID:td-1\nDTSTART;VALUE=DATE:20261214\n"
        + "DUE:20261220T080000Z\nCOMPLETED:20261219T080000Z\nPERCENT-COMPLETE:100\n"
        + "STATUS:COMPLETED\nRDATE:20261221T080000Z\nBEGIN:VALARM\nACTION:EMAIL\n"
        + "TRIGGER;VALUE=DATE-TIME:20261219T000000Z\n"
        + "ATTENDEE;PARTSTAT=NEEDS-ACTION;RSVP=FALSE:mailto:a@b.c\nEND:VALARM\nEND:VTODO";

    // The three ISO 8601 forms are read in a zone and written back; bad text is refused.
    @Test
    public void dateTimeReadsAndWritesItsThreeForms() throws Exception
    {
        // A trailing Z means UTC, so the Tokyo hour is 9 + 9 = 18, while toISO8601 still writes
        // the UTC text.
        DateTime utc = new DateTime("20261214T090000Z", TOKYO);
        assertEquals(TOKYO, utc.getTimeZone());
        assertEquals(18, utc.get(Calendar.HOUR_OF_DAY));
        assertEquals("20261214T090000Z", utc.toISO8601());

        // Without Z the time is local to the zone: 09:00 Tokyo is 00:00Z.
        DateTime local = new DateTime("20261214T090000", TOKYO);
        assertEquals("20261214T000000Z", local.toISO8601());

        DateTime date = new DateTime("20261214", TOKYO);
        assertEquals("20261214", date.toISO8601());
        // setTime makes the date-only value timed: 08:30 Tokyo on the 14th is 23:30Z on the 13th.
        date.setTime(8, 30, 0);
        assertEquals("20261213T233000Z", date.toISO8601());

        // Dashes, month 13, a one-digit hour, a Z after a date, empty and null must each fail; the
        // text is the assertion message, so a failure names it.
        String[] bad = {"2026-12-14", "20261314", "20261214T9", "20261214Z", "", null};
        for (String text : bad) {
            assertThrows(text, ParseException.class, () -> new DateTime(text, TOKYO));
        }
    }

    // A duration is read and written in RFC 2445 form; a zero length is PT0S.
    @Test
    public void durationReadsAndWrites() throws Exception
    {
        Duration d = new Duration("-P1W2DT3H4M5S");
        assertEquals(-1, d.getSign());
        // toRFC2445 prefixes the property name, while toString gives only the value.
        assertEquals("DURATION:-P1W2DT3H4M5S", d.toRFC2445());
        assertEquals("PT0S", new Duration("PT0S").toString());
        // A leading plus is dropped on output.
        assertEquals("P2D", new Duration("+P2D").toString());
        assertEquals("PT1H", new Duration("PT1H").toString());

        // Refused: no number after P or PT, no P, an hour without T, nothing after T, a fraction,
        // and null.
        String[] bad = {"P", "PT", "1H", "P1H", "P1DT", "-PT1.5H", null};
        for (String text : bad) {
            assertThrows(text, PropertiesException.class, () -> new Duration(text));
        }
    }

    // A rule keeps its parts' order with FREQ first; equal rules are equal, so remove works.
    @Test
    public void recurrencePatternKeepsOrderAndEquality() throws Exception
    {
        String rule = "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=4";
        // The parts come in mixed order with a lower-case freq; generatePattern moves FREQ first,
        // upper-cases it and keeps the rest in input order.
        RecurrencePattern read =
            new RecurrencePattern("INTERVAL=2;BYDAY=MO,WE;freq=weekly;COUNT=4");
        assertEquals(rule, read.generatePattern());
        RecurrencePattern same = new RecurrencePattern(rule);
        assertEquals(read, same);
        assertEquals(read.hashCode(), same.hashCode());
        assertNotEquals(read, new RecurrencePattern("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO;COUNT=4"));

        VEvent event = new VEvent();
        event.addRecurrenceRule(read);
        event.addRecurrenceRule(new RecurrencePattern("FREQ=DAILY"));
        // A distinct but equal object is passed, so removal goes by equals and leaves only the
        // daily rule.
        event.removeRecurrenceRule(same);
        assertEquals(1, event.getRecurrenceRules().length);
        assertEquals("FREQ=DAILY", event.getRecurrenceRules()[0].generatePattern());

        // A rule with no FREQ part is refused.
        assertThrows(IllegalArgumentException.class,
                     () -> new RecurrencePattern("INTERVAL=2;COUNT=4"));
    }

    // A FREEBUSY line gives a period each, start/end or start/duration, BUSY by default.
    @Test
    public void freeBusyLinesAndWindow() throws Exception
    {
        // One line gives two periods sharing its FBTYPE. The start/duration period is written as
        // start/end: 12:00 + 30 minutes = 12:30.
        FreeBusy[] typed = FreeBusy.fromRFC2445("FREEBUSY;FBTYPE=BUSY-TENTATIVE:"
            + "20261214T090000Z/20261214T100000Z,20261214T120000Z/PT30M");
        assertEquals(2, typed.length);
        assertEquals("FREEBUSY;FBTYPE=BUSY-TENTATIVE:20261214T090000Z/20261214T100000Z",
                     typed[0].toRFC2445());
        assertEquals("FREEBUSY;FBTYPE=BUSY-TENTATIVE:20261214T120000Z/20261214T123000Z",
                     typed[1].toRFC2445());
        // With no FBTYPE the period is BUSY, and 09:00 + 1h30m is written as 10:30.
        assertEquals("FREEBUSY;FBTYPE=BUSY:20261214T090000Z/20261214T103000Z",
                     FreeBusy.fromRFC2445("FREEBUSY:20261214T090000Z/PT1H30M")[0].toRFC2445());
        assertThrows(ParseException.class, () -> FreeBusy.fromRFC2445("FREEBUSY:20261214T090000Z"));

        DateTime start = new DateTime("20261214T090000Z", TOKYO);
        DateTime end = new DateTime("20261214T100000Z", TOKYO);
        // The arguments put the end before the start, which must be refused.
        assertThrows(IllegalArgumentException.class, () -> new VFreeBusy(end, start, typed));
    }

    // A VEVENT and a VTODO read from iCalendar text are written with every property, and read
    // back the same.
    @Test
    public void componentsTextRoundTrip() throws Exception
    {
        String written = new VEvent(EVENT).toRFC2445();
        assertEquals(EVENT_OUT, written);
        // Reading the written text and writing it again must give the same text.
        assertEquals(written, new VEvent(written).toRFC2445());
        assertEquals(TODO, new VTodo(TODO).toRFC2445());
        // Text holding a VTODO is not a valid VEvent.
        assertThrows(IllegalArgumentException.class, () -> new VEvent(TODO));
    }

    // Setters refuse bad values and keep the value they had.
    @Test
    public void settersRejectBadValues() throws Exception
    {
        DateTime start = new DateTime("20261214T090000Z", TOKYO);
        VEvent event = new VEvent(start, "e");
        event.setClassification("X-TEAM");
        // A refused value leaves the earlier X- value in place.
        assertThrows(PropertiesException.class, () -> event.setClassification("SECRET"));
        assertEquals("X-TEAM", event.getClassification());
        // The latitude must lie within -90 to 90, so 91 fails, as does text that is not a pair of
        // numbers.
        event.setGeo("-90;180");
        assertThrows(PropertiesException.class, () -> event.setGeo("91;0"));
        assertThrows(PropertiesException.class, () -> event.setGeo("north"));
        assertEquals("-90;180", event.getGeo());
        // Priority takes 0 to 9; 10 and -1 fail and 0 stays.
        event.setPriority(9);
        event.setPriority(0);
        assertThrows(PropertiesException.class, () -> event.setPriority(10));
        assertThrows(PropertiesException.class, () -> event.setPriority(-1));
        assertEquals(0, event.getPriority());
        event.setStatus("tentative");
        assertThrows(PropertiesException.class, () -> event.setStatus("COMPLETED"));
        assertEquals("TENTATIVE", event.getStatus());

        VTodo todo = new VTodo(start, "t");
        todo.setStatus("COMPLETED");
        assertThrows(PropertiesException.class, () -> todo.setStatus("TENTATIVE"));

        DateTime before = new DateTime("20261214T080000Z", TOKYO);
        DateTime after = new DateTime("20261214T100000Z", TOKYO);
        // An end or due time before the start fails; once one is set, a duration is refused.
        assertThrows(PropertiesException.class, () -> event.setEndTime(before));
        assertThrows(PropertiesException.class, () -> todo.setDueTime(before));
        event.setEndTime(after);
        todo.setDueTime(after);
        assertThrows(PropertiesException.class, () -> event.setDuration(new Duration("PT1H")));
        assertThrows(PropertiesException.class, () -> todo.setDuration(new Duration("PT1H")));

        VEvent timed = new VEvent(start, "e");
        timed.setDuration(new Duration("PT1H"));
        // The reverse also holds: with a duration set, an end time fails and stays null.
        assertThrows(PropertiesException.class, () -> timed.setEndTime(after));
        assertNull(timed.getEndTime());
    }
}
