package com.sun.comclient.calendar.socs;

import static org.junit.Assert.*;

import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.FreeBusy;
import com.sun.comclient.calendar.VAlarm;

import java.io.StringReader;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * How SOCSContentHandler turns a WCAP text/xml answer into calendars: their sections and error
 * number, and the events, todos and free/busy of each iCal element.
 */
public class SOCSContentHandlerTest
{
    /**
     * The root is opened here; parse appends its closing tag.
     */
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<iCalendar>";

    private static SOCSResponse parse(String body) throws Exception
    {
        // Tokyo is UTC+9 with no daylight saving, so a local 09:00 time reads as 00:00Z the same
        // day.
        return new SOCSParser(TimeZone.getTimeZone("Asia/Tokyo"))
            .parse(new InputSource(new StringReader(HEAD + body + "</iCalendar>")));
    }

    // Values go to their section by prefix, ERRNO is the error number, and each iCal is a calendar.
    @Test
    public void sectionsAndCalendars() throws Exception
    {
        // Key prefixes pick the section (X-NSCP-WCAP-, X-NSCP-WCAP-PREF-,
        // X-NSCP-WCAP-SERVER-PREF-, X-NSCP-CALPROPS-) and are stripped from the key; the spaces
        // around the ERRNO value are tolerated.
        SOCSResponse r = parse("<iCal>"
            + "<X-NSCP-WCAP-SESSION-ID>s1</X-NSCP-WCAP-SESSION-ID>"
            + "<X-NSCP-WCAP-PREF-ceClock>24</X-NSCP-WCAP-PREF-ceClock>"
            + "<X-NSCP-WCAP-SERVER-PREF-icsTimezone>UTC</X-NSCP-WCAP-SERVER-PREF-icsTimezone>"
            + "<X-NSCP-CALPROPS-RELATIVE-CALID>jdoe</X-NSCP-CALPROPS-RELATIVE-CALID>"
            + "<X-NSCP-WCAP-ERRNO> 29 </X-NSCP-WCAP-ERRNO></iCal>"
            + "<iCal><X-NSCP-CALPROPS-RELATIVE-CALID>ann</X-NSCP-CALPROPS-RELATIVE-CALID></iCal>");
        assertEquals(2, r.getCalendars().size());
        assertEquals(29, r.getErrorNum());
        assertEquals("s1", r.getProperties(SOCSResponse.WCAP).getProperty("SESSION-ID"));
        // A size of two shows the PREF and SERVER-PREF values do not also land in the WCAP
        // section.
        assertEquals(2, r.getProperties(SOCSResponse.WCAP).size());
        assertEquals("24", r.getProperties(SOCSResponse.PREFS).getProperty("ceClock"));
        assertEquals("UTC", r.getProperties(SOCSResponse.SERVERPREFS).getProperty("icsTimezone"));
        // Response-level accessors read from the first calendar.
        assertEquals("jdoe", r.getFirstCalendar().getCalID());

        SOCSCalendar second = (SOCSCalendar) r.getCalendars().get(1);
        assertEquals("ann", second.getCalID());
        assertEquals(0, second.getErrorNum());
        // The second iCal had no WCAP values, so its section is null rather than empty.
        assertNull(second.getProperties(SOCSResponse.WCAP));
        assertNull(r.getCalSetProperties(SOCSResponse.PREFS)[1]);
    }

    // An EVENT and a TODO become components with attendees, organizer, alarm, rules, due, percent.
    @Test
    public void eventsAndTodos() throws Exception
    {
        // START has no Z and is read in the Tokyo zone (09:00 local is 00:00Z); END has a Z and
        // stays as written.
        SOCSResponse r = parse("<iCal><EVENT><START>20261214T090000</START>"
            + "<END>20261214T100000Z</END><ORGANIZER CN=\"John Doe\">jdoe</ORGANIZER>"
            + "<ATTENDEE ROLE=\"REQ-PARTICIPANT\" PARTSTAT=\"ACCEPTED\" CN=\"Ann\" RSVP=\"TRUE\">"
            + "ann</ATTENDEE><ATTENDEE>bob</ATTENDEE>"
            + "<RRULE>FREQ=WEEKLY;COUNT=4</RRULE><RRULE>FREQ=DAILY</RRULE>"
            + "<VALARM><ACTION>EMAIL</ACTION><TRIGGER VALUE=\"DATE-TIME\">20261214T084500Z"
            + "</TRIGGER><DESC>Soon</DESC></VALARM></EVENT><TODO><START>20261214T090000Z</START>"
            + "<DUE>20261220T090000Z</DUE><PERCENT>40</PERCENT></TODO>"
            + "<X-NSCP-WCAP-ERRNO>0</X-NSCP-WCAP-ERRNO></iCal>");
        SOCSEvent event = (SOCSEvent) r.getEvents().get(0);
        assertEquals("20261214T000000Z", event.getStartTime().toISO8601());
        assertEquals("20261214T100000Z", event.getEndTime().toISO8601());
        assertEquals("John Doe", event.getOrganizer().getCommonName());
        assertEquals("jdoe", event.getOrganizer().getValue());
        Attendee[] attendees = event.getAttendees();
        assertEquals(2, attendees.length);
        assertEquals("ann", attendees[0].getValue());
        assertEquals("REQ-PARTICIPANT", attendees[0].getRole());
        assertEquals("ACCEPTED", attendees[0].getParticipantStatus());
        assertEquals("Ann", attendees[0].getCommonName());
        assertTrue(attendees[0].isRSVPRequired());
        // Repeated RRULE elements are kept in document order.
        assertEquals("FREQ=WEEKLY;COUNT=4", event.getRecurrenceRules()[0].generatePattern());
        assertEquals("FREQ=DAILY", event.getRecurrenceRules()[1].generatePattern());
        VAlarm alarm = event.getAlarmComponents()[0];
        assertEquals("EMAIL", alarm.getAction());
        // A DATE-TIME trigger is read as an absolute trigger.
        assertEquals("20261214T084500Z", alarm.getAbsTrigger());
        assertEquals("Soon", alarm.getDescription());

        SOCSTodo todo = (SOCSTodo) r.getTodos().get(0);
        assertEquals("20261220T090000Z", todo.getDueTime().toISO8601());
        assertEquals(40, todo.getPercent());
    }

    // A FREEBUSY gives its window and a period an FB (BUSY unless typed); no FB, no periods.
    @Test
    public void freeBusy() throws Exception
    {
        // The first FREEBUSY has two periods, one typed and one untyped; the second has none.
        SOCSResponse r = parse("<iCal><FREEBUSY><START>20261214T000000Z</START>"
            + "<END>20261215T000000Z</END>"
            + "<FB FBTYPE=\"BUSY-TENTATIVE\">20261214T090000Z/20261214T100000Z</FB>"
            + "<FB>20261214T120000Z/20261214T123000Z</FB></FREEBUSY>"
            + "<FREEBUSY><START>20261214T000000Z</START><END>20261215T000000Z</END></FREEBUSY>"
            + "</iCal>");
        assertEquals(2, r.getFreeBusy().size());
        SOCSFreeBusy busy = (SOCSFreeBusy) r.getFreeBusy().get(0);
        assertEquals("20261214T000000Z", busy.getStartTime().toISO8601());
        List periods = (List) busy.getProperty("FREEBUSY");
        assertEquals(2, periods.size());
        assertEquals("FREEBUSY;FBTYPE=BUSY-TENTATIVE:20261214T090000Z/20261214T100000Z",
                     ((FreeBusy) periods.get(0)).toRFC2445());
        // An FB with no FBTYPE attribute defaults to BUSY.
        assertEquals("FREEBUSY;FBTYPE=BUSY:20261214T120000Z/20261214T123000Z",
                     ((FreeBusy) periods.get(1)).toRFC2445());
        SOCSFreeBusy free = (SOCSFreeBusy) r.getFreeBusy().get(1);
        // With no FB elements the property is null, not an empty list.
        assertNull(free.getProperty("FREEBUSY"));
    }

    // Malformed XML, a bad ERRNO and a component that can't be read are SAXExceptions.
    @Test
    public void badAnswersAreSAXExceptions()
    {
        // In order: an unclosed EVENT, a non-numeric ERRNO, an unreadable START, and a FREEBUSY
        // with no END; each must throw SAXException.
        String[] bad = {"<iCal><EVENT></iCal>",
                        "<iCal><X-NSCP-WCAP-ERRNO>none</X-NSCP-WCAP-ERRNO></iCal>",
                        "<iCal><EVENT><START>tomorrow</START></EVENT></iCal>",
                        "<iCal><FREEBUSY><START>20261214T000000Z</START></FREEBUSY></iCal>"};
        for (String body : bad) {
            assertThrows(body, SAXException.class, () -> parse(body));
        }
    }
}
