package com.sun.comclient.calendar.socs;

import static org.junit.Assert.*;

import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.Organizer;
import com.sun.comclient.calendar.PropertiesException;
import com.sun.comclient.calendar.RecurrencePattern;
import com.sun.comclient.calendar.VAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.junit.Test;

/**
 * Rules of the WCAP store that need no server: error numbers, SOCSUtils conversions, response
 * sections, the recurrence-changed flag and the pairs parseToSOCS sends.
 */
public class RulesTest
{
    /**
     * UTC keeps ISO strings free of zone shifts in the duration and recurrence checks.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    // Numbers outside 0..47 and 100..113 are stored as 48; the message comes from the band,
    // then the detail.
    @Test
    public void exceptionNumbersAndMessages()
    {
        // Pairs of given and stored number: the bounds 47, 100 and 113 are kept, while 48, 99, 114
        // and -1 all end up as 48.
        int[][] stored = {{47, 47}, {48, 48}, {99, 48}, {100, 100}, {113, 113}, {114, 48},
                          {-1, 48}};
        for (int[] s : stored) {
            assertEquals("errno " + s[0], s[1], new SOCSException(s[0]).getError());
        }
        // Messages start with a space, and an out-of-range number such as -1 gets the
        // unknown-error text.
        assertEquals(" This calendar doesnot exist", new SOCSException(29).getMessage());
        assertEquals(" Unknown Error occured", new SOCSException(-1).getMessage());
        assertEquals(" Unable to Connect ", new SOCSException(100).getMessage());

        // The detail is appended with no separator of its own, so spacing comes from the band text
        // or from the detail, as the ": calid=x" case shows.
        SOCSException detailed = new SOCSException("calid=x", SOCSException.ILLEGAL_ARGUMENT);
        assertEquals(" Illegal Argument calid=x", detailed.getMessage());
        assertEquals(" This calendar doesnot exist: calid=x",
                     new SOCSException(": calid=x", 29).getMessage());
        assertEquals(105, detailed.getError());
        // An out-of-range number with a detail is still stored as 48.
        assertEquals(48, new SOCSException("x", 70).getError());
    }

    // Seconds and durations convert both ways with their sign; toDuration(s, e) is e minus s.
    @Test
    public void durationsSecondsAndEnds() throws Exception
    {
        // -P1W2D is nine days: 9 × 86400 = 777600 seconds, with the sign kept.
        assertEquals(-777600, SOCSUtils.toSeconds(new Duration("-P1W2D")));
        // 90061 = 86400 + 3600 + 60 + 1, which gives one day, one hour, one minute and one second.
        assertEquals("P1DT1H1M1S", SOCSUtils.toDuration(90061).toString());
        assertEquals("-PT1M30S", SOCSUtils.toDuration(-90).toString());
        // The round trip must be exact for zero, for values under a minute, for negatives and for
        // 694861 (8 days, 1 hour, 1 minute, 1 second).
        for (long seconds : new long[] {0, 59, 3600, -86399, 694861}) {
            assertEquals(seconds, SOCSUtils.toSeconds(SOCSUtils.toDuration(seconds)));
        }

        DateTime start = new DateTime("20261214T090000Z", UTC);
        // A negative duration moves backwards: 09:00 minus 1 day 1 hour 30 minutes is 07:30 the
        // previous day.
        DateTime end = SOCSUtils.toEndDate(start, new Duration("-P1DT1H30M"));
        assertEquals("20261213T073000Z", end.toISO8601());
        // toEndDate must not change the start it was given.
        assertEquals("20261214T090000Z", start.toISO8601());
        // toDuration(start, end) is end minus start, so it is negative here and positive with the
        // arguments swapped.
        assertEquals("-P1DT1H30M", SOCSUtils.toDuration(start, end).toString());
        assertEquals("P1DT1H30M", SOCSUtils.toDuration(end, start).toString());
    }

    // XML escapes become iCalendar escapes, "&#10;" before ";", and numeric references decode.
    @Test
    public void escapesAndSubstitution()
    {
        // "&#10;" becomes a literal \r\n, and ';' and ':' gain a backslash; the reference must be
        // replaced first, since its own ';' would otherwise be escaped.
        assertEquals("a\\r\\nb\\;c\\:d", SOCSUtils.xml2icalEscape("a&#10;b;c:d"));
        // A numeric reference is decoded to its character, and its ';' is not escaped.
        assertEquals("caf\u00e9 \\; ok", SOCSUtils.xml2icalEscape("caf&#233; ; ok"));
        // Matches are replaced left to right without overlap: "aaa" gives "b" for the first two
        // letters, then "a".
        assertEquals("ba", SOCSUtils.substitute("aaa", "aa", "b"));
        // An empty pattern returns the input unchanged; a null input returns null.
        assertEquals("abc", SOCSUtils.substitute("abc", "", "x"));
        assertNull(SOCSUtils.substitute(null, "b", "x"));
    }

    // Status names map to WCAP numbers; bits, all-day dates and attendee pairs follow their rules.
    @Test
    public void statusBitsDatesAndAttendees() throws Exception
    {
        // Each name's index is its WCAP number, 0 to 7; "cancelled" in lower case shows the lookup
        // ignores case.
        String[] names = {"CONFIRMED", "cancelled", "TENTATIVE", "NEEDS-ACTION", "COMPLETED",
                          "IN-PROCESS", "DRAFT", "FINAL"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], i, SOCSUtils.getSOCSStatus(names[i]));
        }
        // An unknown name gives 0, the same number as CONFIRMED.
        assertEquals(0, SOCSUtils.getSOCSStatus("DONE"));
        // Both cases fit a nonzero AND of the two values: 5 & 6 = 4 and 5 & 2 = 0.
        assertTrue(SOCSUtils.isBitSet(5, 6));
        assertFalse(SOCSUtils.isBitSet(5, 2));
        // A date with no time part counts as all day.
        assertTrue(SOCSUtils.isDateAllDay("20261214"));
        assertFalse(SOCSUtils.isDateAllDay("20261214T090000Z"));

        Attendee ann = new Attendee();
        ann.setRole("REQ-PARTICIPANT");
        ann.setCommonName("Doe, Ann");
        ann.setValue("mailto:ann@example.com");
        // Without a participation status the attendee cannot be converted and PropertiesException
        // is thrown.
        assertThrows(PropertiesException.class, () -> SOCSUtils.parseAttendeeToSOCS(ann));
        ann.setParticipantStatus("ACCEPTED");
        // Parameters are joined by '^', RSVP defaults to FALSE, and values are URL-encoded (',' to
        // %2C, space to +, ':' to %3A, '@' to %40).
        assertEquals("ROLE=REQ-PARTICIPANT^PARTSTAT=ACCEPTED^CN=Doe%2C+Ann^RSVP=FALSE^"
                     + "mailto%3Aann%40example.com", SOCSUtils.parseAttendeeToSOCS(ann));
    }

    // A response gives one slot a calendar, null where a section is missing, and OK when empty.
    @Test
    public void responseSectionsAndFirstCalendar()
    {
        // The slots are indexed by the SOCSResponse section constants; four slots are enough for
        // every index used here.
        Properties[] first = new Properties[4];
        first[SOCSResponse.CALPROPS] = new Properties();
        first[SOCSResponse.CALPROPS].setProperty("RELATIVE-CALID", "jdoe");
        first[SOCSResponse.PREFS] = new Properties();
        SOCSResponse response = new SOCSResponse();
        response.addCalendar(new SOCSCalendar(first, new ArrayList(), new ArrayList(),
                                              new ArrayList(), 29));
        response.addCalendar(new SOCSCalendar(new Properties[4], new ArrayList(), new ArrayList(),
                                              new ArrayList(), 0));

        // One entry per calendar, in order, with null where a calendar has no such section.
        Properties[] prefs = response.getCalSetProperties(SOCSResponse.PREFS);
        assertEquals(2, prefs.length);
        // assertSame shows that the calendar's own Properties object is returned, not a copy.
        assertSame(first[SOCSResponse.PREFS], prefs[0]);
        assertNull(prefs[1]);
        assertEquals("jdoe", response.getFirstCalendar().getCalID());
        assertEquals(29, response.getErrorNum());

        SOCSResponse empty = new SOCSResponse();
        // An empty response reports OK, and its section lookup gives null rather than an empty
        // array.
        assertEquals(SOCSResponse.OK, empty.getErrorNum());
        assertNull(empty.getCalSetProperties(SOCSResponse.CALPROPS));
    }

    // Public recurrence edits set the flag, loads don't, and the copy constructor carries it.
    @Test
    public void recurrenceChangedFlag() throws Exception
    {
        RecurrencePattern rule = new RecurrencePattern("FREQ=DAILY;COUNT=2");
        DateTime date = new DateTime("20261215T090000Z", UTC);
        // Twelve edits, one for each public add or remove method; removals on an empty component
        // must set the flag too.
        List<Consumer<CalendarComponent>> edits = Arrays.asList(
            c -> c.addRecurrenceRule(rule), c -> c.addExceptionRule(rule),
            c -> c.addRecurrenceDate(date), c -> c.addExceptionDate(date),
            c -> c.removeRecurrenceRule(rule), c -> c.removeExceptionRule(rule),
            c -> c.removeRecurrenceDate(date), c -> c.removeExceptionDate(date),
            c -> c.removeAllRecurrenceRules(), c -> c.removeAllExceptionRules(),
            c -> c.removeAllRecurrenceDates(), c -> c.removeAllExceptionDates());
        // Pass 0 tests SOCSEvent and pass 1 SOCSTodo; a fresh component for each edit stops one
        // edit's flag from hiding another's failure.
        for (int k = 0; k < 2; k++) {
            for (int i = 0; i < edits.size(); i++) {
                CalendarComponent c = (k == 0) ? new SOCSEvent() : new SOCSTodo();
                edits.get(i).accept(c);
                assertTrue(c.getClass().getSimpleName() + " edit " + i, changed(c));
                // The copy constructor must carry the flag over.
                assertTrue(changed(copy(c)));
            }
            // loadFromStream takes one list of values per key; it must set the property without
            // raising the changed flag.
            for (String key : new String[] {"RRULE", "EXRULE", "RDATE", "EXDATE"}) {
                Properties stored = new Properties();
                stored.put(key, new ArrayList(Arrays.asList(
                    key.endsWith("RULE") ? "FREQ=WEEKLY" : "20261221T090000Z")));
                CalendarComponent loaded = (k == 0) ? new SOCSEvent() : new SOCSTodo();
                if (k == 0) {
                    ((SOCSEvent) loaded).loadFromStream(UTC, stored);
                } else {
                    ((SOCSTodo) loaded).loadFromStream(UTC, stored);
                }
                assertTrue(key, loaded.hasProperty(key));
                assertFalse(key, changed(loaded));
            }
        }
    }

    private static boolean changed(CalendarComponent c)
    {
        // SOCSEvent and SOCSTodo each declare their own hasRecurrenceChanged, so the call
        // dispatches by class; any other CalendarComponent would cause a ClassCastException.
        return (c instanceof SOCSEvent) ? ((SOCSEvent) c).hasRecurrenceChanged()
                                        : ((SOCSTodo) c).hasRecurrenceChanged();
    }

    private static CalendarComponent copy(CalendarComponent c) throws Exception
    {
        return (c instanceof SOCSEvent) ? new SOCSEvent((SOCSEvent) c)
                                        : new SOCSTodo((SOCSTodo) c);
    }

    // With no METHOD the organizer decides (none or the user 2, another 4); mailto is orgEmail.
    @Test
    public void parseToSOCSMethodByOrganizer()
    {
        // Each case gives an organizer value, a METHOD and the pair expected in the output; the
        // user is passed as " jdoe " with spaces, yet an organizer of "jdoe" still counts as the
        // user.
        String[][] cases = {{null, null, "method=2"}, {"jdoe", null, "method=2"},
                            {"ann", null, "method=4"}, {"ann", "PUBLISH", "method=1"},
                            {"MAILTO:Ann.Lee@Example.COM", null, "orgEmail=Ann.Lee%40Example.COM"}};
        for (String[] c : cases) {
            for (CalendarComponent comp : Arrays.asList(new SOCSEvent(), new SOCSTodo())) {
                if (c[0] != null) {
                    comp.setOrganizer(new Organizer());
                    comp.getOrganizer().setValue(c[0]);
                }
                // A null METHOD stands for no method at all, which makes the organizer rule
                // decide.
                comp.setProperty(SOCSEvent.METHOD, c[1]);
                ArrayList pairs = new ArrayList();
                if (comp instanceof SOCSEvent) {
                    ((SOCSEvent) comp).parseToSOCS(pairs, " jdoe ");
                } else {
                    ((SOCSTodo) comp).parseToSOCS(pairs, " jdoe ");
                }
                // contains checks that the one expected pair is present among the others.
                assertTrue(pairs.toString(), pairs.contains(c[2]));
            }
        }
    }

    // The addresses of an EMAIL alarm go as one alarmEmails list, ';' between them.
    @Test
    public void parseToSOCSJoinsAlarmEmails()
    {
        VAlarm alarm = new VAlarm();
        alarm.setAction("EMAIL");
        alarm.setAbsTrigger("20261214T133000Z");
        // Both prefix cases, lower and upper, must be stripped before the addresses are joined.
        for (String mail : new String[] {"mailto:ann@example.com", "MAILTO:bob@example.com"}) {
            Attendee attendee = new Attendee();
            attendee.setValue(mail);
            alarm.addAttendee(attendee);
        }
        SOCSEvent event = new SOCSEvent();
        event.addAlarmComponent(alarm);
        ArrayList pairs = new ArrayList();
        event.parseToSOCS(pairs, "jdoe");
        List<String> emails = new ArrayList<String>();
        for (Object pair : pairs) {
            if (((String) pair).startsWith("alarmEmails=")) {
                emails.add((String) pair);
            }
        }
        // Exactly one alarmEmails pair, not one per address.
        assertEquals(Arrays.asList("alarmEmails=ann@example.com;bob@example.com"), emails);
    }
}
