package com.sun.comclient.calendar;

/**
 * A VEVENT: a component with a start and either an end (DTEND) or a DURATION.
 */
public class VEvent extends CalendarComponent
{
    public VEvent()
    {
        super("VEVENT");
    }

    /**
     * Reads the first VEVENT of an iCalendar text.
     * @exception IllegalArgumentException when the text holds no VEVENT
     * @exception PropertiesException when a value in it is not valid
     */
    public VEvent(String icalText) throws IllegalArgumentException, PropertiesException
    {
        this();
        load(icalText);
    }

    public VEvent(DateTime start, DateTime end)
    {
        this();
        setStartTime(start);
        // The constructors store DTEND without checkEnd; only setEndTime checks it.
        setProperty("DTEND", end);
    }

    public VEvent(DateTime start, DateTime end, String uid)
    {
        this(start, end);
        setID(uid);
    }

    public VEvent(DateTime start, String uid)
    {
        this();
        // This form sets no DTEND; an end is added later.
        setStartTime(start);
        setID(uid);
    }

    public VEvent(String uid, DateTime start, DateTime end, String summary, String description)
    {
        this(start, end, summary, description);
        setID(uid);
    }

    public VEvent(DateTime start, DateTime end, String summary, String description)
    {
        this(start, end);
        setSummary(summary);
        setDescription(description);
    }

    /**
     * Constructs a copy of another event.
     */
    public VEvent(VEvent other) throws IllegalArgumentException, PropertiesException
    {
        super(other);
    }

    public DateTime getEndTime()
    {
        return (DateTime) getProperty("DTEND");
    }

    /**
     * Sets the DTEND.
     * @exception PropertiesException when a DURATION is set, or the end is before the start
     */
    public void setEndTime(DateTime end) throws PropertiesException
    {
        // Checked before storing, so a rejected end leaves the earlier DTEND in place.
        checkEnd(end);
        setProperty("DTEND", end);
    }
}
