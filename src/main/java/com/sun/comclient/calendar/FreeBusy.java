package com.sun.comclient.calendar;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * One free/busy period: its FBTYPE (BUSY, FREE, BUSY-TENTATIVE, BUSY-UNAVAILABLE) and its start
 * and end.
 */
public class FreeBusy
{
    private String type;
    private DateTime start;
    private DateTime end;

    private FreeBusy(String type, DateTime start, DateTime end)
    {
        this.type = type;
        this.start = start;
        this.end = end;
    }

    /**
     * Reads a line <code>FREEBUSY[;FBTYPE=X]:p1,p2,...</code>, each period
     * <code>start/end</code> or <code>start/duration</code>. Gives one FreeBusy a period, of type
     * BUSY when the line names none.
     * @exception ParseException when the line or a time in it is malformed
     * @exception PropertiesException when a duration in it is malformed
     */
    public static FreeBusy[] fromRFC2445(String line) throws ParseException, PropertiesException
    {
        int colon = (line == null) ? -1 : line.indexOf(':');
        // The name test ignores case and parameters, so freebusy;FBTYPE=FREE:... is accepted.
        if (colon < 0 || !line.substring(0, colon).toUpperCase().startsWith("FREEBUSY")) {
            throw new ParseException("Not a FREEBUSY line: " + line, 0);
        }
        String type = "BUSY";
        String[] params = line.substring(0, colon).split(";");
        // Parameters follow the name; when FBTYPE appears twice the last one wins, upper-cased.
        for (int i = 1; i < params.length; i++) {
            if (params[i].toUpperCase().startsWith("FBTYPE=")) {
                type = params[i].substring(7).trim().toUpperCase();
            }
        }
        ArrayList periods = new ArrayList();
        // An empty value list still splits to one empty item, which has no slash and throws.
        String[] values = line.substring(colon + 1).split(",");
        for (int i = 0; i < values.length; i++) {
            int slash = values[i].indexOf('/');
            if (slash < 0) {
                throw new ParseException("Not a period: " + values[i], colon + 1);
            }
            // Times without a trailing Z are read in the default zone.
            DateTime start = new DateTime(values[i].substring(0, slash));
            String second = values[i].substring(slash + 1).trim();
            // A P in the second half marks a duration, so start/PT1H ends one hour after start.
            DateTime end = (second.indexOf('P') >= 0) ? new Duration(second).addTo(start)
                                                      : new DateTime(second);
            periods.add(new FreeBusy(type, start, end));
        }
        return (FreeBusy[]) periods.toArray(new FreeBusy[periods.size()]);
    }

    /**
     * This period as an iCalendar line, <code>FREEBUSY;FBTYPE=BUSY:start/end</code>.
     */
    public String toRFC2445()
    {
        // An end derived from a duration is written as a date-time, not as the duration.
        return "FREEBUSY;FBTYPE=" + type + ":" + start.toISO8601() + "/" + end.toISO8601();
    }
}
