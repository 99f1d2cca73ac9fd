package com.sun.comclient.calendar;

/**
 * A VFREEBUSY: a time window (DTSTART, DTEND) and one FREEBUSY period for each busy time in it.
 */
public class VFreeBusy extends CalendarComponent
{
    /**
     * @exception IllegalArgumentException when the window is null or ends before it starts
     */
    public VFreeBusy(DateTime start, DateTime end, FreeBusy[] busy)
        throws IllegalArgumentException
    {
        super("VFREEBUSY");
        // before is strict, so a window whose end equals its start is allowed.
        if (start == null || end == null || end.before(start)) {
            throw new IllegalArgumentException("Not a free/busy window: " + start + " - " + end);
        }
        setStartTime(start);
        setProperty("DTEND", end);
        // A null array adds no periods.
        for (int i = 0; busy != null && i < busy.length; i++) {
            addToList("FREEBUSY", busy[i]);
        }
    }

    public VFreeBusy(DateTime start, Duration range, FreeBusy[] busy)
        throws IllegalArgumentException, PropertiesException
    {
        // A null start or range gives a null end, which the other constructor rejects; a negative
        // range ends before the start and is rejected too.
        this(start, (start == null || range == null) ? null : range.addTo(start), busy);
    }

    /**
     * Constructs a copy of another free/busy component.
     */
    public VFreeBusy(VFreeBusy other) throws IllegalArgumentException, PropertiesException
    {
        super(other);
    }
}
