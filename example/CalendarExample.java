/*
 * Runs one round trip against a calendar store, stopping at the first call that throws. The second
 * and third arguments become the session's user and password, and the first is the service URL
 * passed to connect. It then lists the calendars and adds a one-hour event tomorrow to the default
 * calendar. It reads that day back three ways (fetched components, free/busy, exported iCalendar)
 * and disconnects.
 */
import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.CalendarSession;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VFreeBusy;
import com.sun.comclient.calendar.socs.SOCSCalendarStore;

import java.io.BufferedReader;
import java.util.Calendar;
import java.util.Properties;

/**
 * Connects to a WCAP server, lists the calendars, stores an event tomorrow, fetches that day
 * back, prints the free/busy and the calendar as iCalendar, and disconnects.
 * Usage: CalendarExample serviceURL user password
 */
public class CalendarExample
{
    public static void main(String[] args) throws Exception
    {
        Properties props = new Properties();
        props.setProperty("cal.user", args[1]);
        props.setProperty("cal.password", args[2]);
        SOCSCalendarStore store = new SOCSCalendarStore(new CalendarSession(props));
        store.connect(args[0]);

        ICalendar[] calendars = store.getCalendars();
        for (int i = 0; i < calendars.length; i++) {
            System.out.println("Calendar: " + calendars[i].getCalID());
        }

        // The start is moved one day forward and pinned to 10:00:00, so the event runs from 10:00
        // to 11:00 on that day.
        DateTime start = new DateTime(store.getSession().getTimeZone());
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.setTime(10, 0, 0);
        // end is a clone, so setting its time to 11:00 leaves start at 10:00.
        DateTime end = (DateTime) start.clone();
        end.setTime(11, 0, 0);
        ICalendar cal = store.openCalendar(store.getSOCSSession().getDefaultCalendar());
        cal.addEvent(new VEvent(start, end, "Example meeting", "Stored by the example"), false);

        CalendarComponent[] found = cal.fetchComponents(start, ICalendar.VEVENT);
        for (int i = 0; i < found.length; i++) {
            System.out.println("Fetched: " + found[i].getSummary() + " at "
                               + found[i].getStartTime().toISO8601());
        }
        // Both bounds are clones of start, set to the first and last second of the same day; they
        // form the window for free/busy and export.
        DateTime dayStart = (DateTime) start.clone();
        dayStart.setTime(0, 0, 0);
        DateTime dayEnd = (DateTime) start.clone();
        dayEnd.setTime(23, 59, 59);
        VFreeBusy busy = store.fetchFreeBusy(cal.getCalID(), dayStart, dayEnd);
        System.out.println(busy.toRFC2445());

        BufferedReader exported = store.exportCalendar(cal.getCalID(), dayStart, dayEnd,
                                                       "text/calendar");
        // Prints the exported text one line at a time until readLine returns null at its end.
        for (String line = exported.readLine(); line != null; line = exported.readLine()) {
            System.out.println(line);
        }
        store.disconnect();
    }
}
