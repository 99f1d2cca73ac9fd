package com.sun.comclient.calendar;

import java.util.Properties;

/**
 * A calendar of a <code>CalendarStore</code>: its components, properties and time zone. A
 * store hands calendars out as <code>ICalendar</code>; a concrete store's calendar class
 * implements the calls.
 */
public abstract class ICalendar
{
    /** Component type masks for the fetch calls. **/
    public static final int VEVENT = 1;
    public static final int VTODO = 2;
    public static final int VFREEBUSY = 4;
    /**
     * The masks are single bits so they combine: VEVENT | VTODO | VFREEBUSY = 1 | 2 | 4 = 7.
     */
    public static final int VALL = 7;

    /** The calendar ID. **/
    protected String calId;

    /**
     * Set only by the constructor; there is no setter.
     */
    private CalendarStore store;

    /**
     * Neither argument is checked; getStore and getCalID hand back what was given here.
     */
    public ICalendar(CalendarStore store, String calId)
    {
        this.store = store;
        this.calId = calId;
    }

    /**
     * Subclasses may change calId, so this gives its current value.
     */
    public String getCalID()
    {
        return calId;
    }

    public CalendarStore getStore()
    {
        return store;
    }

    /** The TZID of this calendar. **/
    public abstract String getTimeZone() throws CalendarException;

    public abstract void setTimeZone(String timeZone) throws CalendarException;

    /** Components of the given types on today's date. **/
    public abstract CalendarComponent[] fetchComponents(int component) throws CalendarException;

    /** Components of the given types on the given day. **/
    public abstract CalendarComponent[] fetchComponents(DateTime day, int component)
        throws CalendarException;

    /**
     * The component argument of every fetch call is one mask above or a combination, such as
     * VEVENT | VTODO = 3.
     */
    public abstract CalendarComponent[] fetchComponents(DateTime start, Duration duration,
                                                        int component)
        throws CalendarException;

    public abstract CalendarComponent[] fetchComponents(DateTime start, DateTime end,
                                                        int component)
        throws CalendarException;

    /** Components of the given types with the given UID. **/
    public abstract CalendarComponent[] fetchComponents(String uid, int component)
        throws CalendarException;

    public abstract CalendarComponent[] fetchComponents(String uid, String recurrenceId,
                                                        String range, int component)
        throws CalendarException;

    public abstract Properties getCalProps() throws CalendarException;

    public abstract void setCalProps(Properties props) throws CalendarException;

    public abstract void addEvent(VEvent event, boolean scheduleAgent) throws CalendarException;

    public abstract void addTodo(VTodo todo, boolean scheduleAgent) throws CalendarException;

    public abstract void modifyEvent(VEvent event, String range, boolean scheduleAgent)
        throws CalendarException;

    public abstract void modifyTodo(VTodo todo, String range, boolean scheduleAgent)
        throws CalendarException;

    public abstract void deleteEvent(VEvent event, String range, boolean scheduleAgent)
        throws CalendarException;

    public abstract void deleteTodo(VTodo todo, String range, boolean scheduleAgent)
        throws CalendarException;

    /** Sends the local changes of this calendar's properties to the store. **/
    public abstract void update();

    /** This calendar in iCalendar text. **/
    public abstract String toRFC2445();
}
