package com.sun.comclient.calendar;

/**
 * A VTODO: a component with a start, a DUE time or a DURATION, a completion time and a
 * percentage done.
 */
public class VTodo extends CalendarComponent
{
    public VTodo()
    {
        super("VTODO");
    }

    /**
     * Reads the first VTODO of an iCalendar text.
     * @exception IllegalArgumentException when the text holds no VTODO
     * @exception PropertiesException when a value in it is not valid
     */
    public VTodo(String icalText) throws IllegalArgumentException, PropertiesException
    {
        this();
        load(icalText);
    }

    public VTodo(DateTime start, DateTime due)
    {
        this();
        setStartTime(start);
        // DUE is stored here without checkEnd; only setDueTime checks it.
        setProperty("DUE", due);
    }

    /**
     * This form sets the start, the stamp through setStamp and the UID, but no DUE.
     */
    public VTodo(DateTime start, DateTime stamp, String uid)
    {
        this();
        setStartTime(start);
        setStamp(stamp);
        setID(uid);
    }

    public VTodo(DateTime start, String uid)
    {
        this();
        setStartTime(start);
        setID(uid);
    }

    public VTodo(DateTime start, DateTime due, String summary, String description)
    {
        this(start, due);
        setSummary(summary);
        setDescription(description);
    }

    /**
     * Constructs a copy of another todo.
     */
    public VTodo(VTodo other) throws IllegalArgumentException, PropertiesException
    {
        super(other);
    }

    public DateTime getDueTime()
    {
        return (DateTime) getProperty("DUE");
    }

    /**
     * Sets the DUE time.
     * @exception PropertiesException when a DURATION is set, or it is before the start
     */
    public void setDueTime(DateTime due) throws PropertiesException
    {
        // Checked before storing, so a rejected time leaves the earlier DUE in place.
        checkEnd(due);
        setProperty("DUE", due);
    }

    /** The COMPLETED time. **/
    public DateTime getCompletedTime()
    {
        return (DateTime) getProperty("COMPLETED");
    }

    /**
     * The PERCENT-COMPLETE, or -1 when it is unset.
     */
    public int getPercent()
    {
        // setPercent stores an Integer, the type read back here; -1 tells an unset value apart
        // from 0.
        return hasProperty("PERCENT-COMPLETE")
            ? ((Integer) getProperty("PERCENT-COMPLETE")).intValue() : -1;
    }

    public void setPercent(int percent)
    {
        setProperty("PERCENT-COMPLETE", Integer.valueOf(percent));
    }
}
