package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.CalendarStore;
import com.sun.comclient.calendar.CalendarStoreException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VFreeBusy;
import com.sun.comclient.calendar.VTodo;

import java.util.ArrayList;
import java.util.Properties;

/**
 * This class implements the SOCS calendar access class of the Session object
 * framework for the SOCS level of service
 *
 */
public class SOCSCalendar
    extends ICalendar
{
    private ArrayList events = new ArrayList();

    private ArrayList todos = new ArrayList();

    private ArrayList freebusys = new ArrayList();

    /**
     * There are four property slots, matching the 0..3 range that checkWhich accepts. Slot 1
     * caches the calendar properties.
     */
    private Properties properties[] = new Properties[4];

    /**
     * Stays -1 unless the array-taking constructor sets it; getErrorNum reports it.
     */
    private int errCode = -1;

    private String description = null;

    private String displayName = null;

    private String productId = "-//iPlanet/Calendar Hosting Server";

    /**
     * This value is what toRFC2445 writes in the VERSION line.
     */
    private final String version = "2.0";

    private String method = null;

    private String calscale = null;

    /**
     * Constructs a calendar object
     * 
     * @param session
     *            the calendar store
     * @param calId
     *            the calId for the calendar
     */
    public SOCSCalendar(CalendarStore session, String calId)
    {
        super(session, calId);
    }

    public SOCSCalendar(CalendarStore session, String calId, String name)
    {
        super(session, calId);
        displayName = name;
    }

    public SOCSCalendar(
        Properties[] p, 
        ArrayList e, 
        ArrayList t, 
        ArrayList f,
        int ernum)
    {
        // The lists and array passed in are kept as they are, not copied, so later changes by the
        // caller show through.
        super(null, null);
        events = e;
        todos = t;
        freebusys = f;
        properties = p;
        errCode = ernum;
        Properties cp;

        // If p is null or has fewer than two slots, the lookup throws. The exception is only
        // printed, and displayName and calId stay unset.
        try {
            // index 1 holds the calendar properties
            cp = getProperties(SOCSResponse.CALPROPS);
            if (cp != null) {
                displayName = cp.getProperty("NAME");
                // The calendar ID comes from RELATIVE-CALID because super was given null.
                super.calId = 
                    cp.getProperty("RELATIVE-CALID");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * returns the product identifier
     * 
     * @return the product identifier
     */
    public String getProductId()
    {
        return productId;
    }

    /**
     * sets the product identifier
     * 
     * @param productId
     *            the product identifier
     */
    public void setProductId(String productId)
    {
        this.productId = productId;
    }

    /**
     * returns the ICS version
     * 
     * @return the ICS version
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * returns the type of methods
     * 
     * @return the methods
     */
    public String getMethod()
    {
        return method;
    }

    /**
     * sets the method
     * 
     * @param method
     *            the method
     */
    public void setMethod(String method)
    {
        this.method = method;
    }

    /**
     * returns the calendar scale
     * 
     * @return the calendar scale
     */
    public String getCalScale()
    {
        return calscale;
    }

    /**
     * sets the calendar scale
     * 
     * @param calscale
     *            the calendar scale
     */
    public void setCalScale(String calscale)
    {
        this.calscale = calscale;
    }

    /**
     * returns the time zone for this calendar
     * 
     * @return the time zone for this calendar
     */
    public String getTimeZone()
        throws CalendarException
    {
        // May fetch the properties from the store if none are cached.
        Properties cp = getCalProps();
        
        // The store's reply may carry no calendar properties, and then there is no zone.
        return (null == cp) ? null : cp.getProperty("TZID");
    }

    /**
     * sets the time zone for this calendar
     * 
     * @param timeZone
     *            the time zone id
     */
    public void setTimeZone(String timeZone)
        throws CalendarException
    {

        if (null == timeZone) {
            throw new CalendarException("Illegal Argument: null timezone", 
                                        SOCSException.ILLEGAL_ARGUMENT);
        }

        Properties cp = getProperties(SOCSResponse.CALPROPS);

        // Only the cached properties are compared; nothing is fetched. If nothing is cached or the
        // TZID differs, the store is written with a set that holds only the new time zone, not the
        // other cached properties.
        if (null == cp || null == cp.getProperty("TZID") || 
                false == cp.getProperty("TZID").equals(timeZone)) {
            cp = new Properties();
            cp.setProperty("tzid", timeZone);
            setCalProps(cp);
        }
    }

    /**
     * Fetched components of a specific type on today's date
     * 
     * @param component
     *            components to be fetched.
     * @return the iCalender components
     * @exception CalendarException
     *                in case of a fetch error
     */
    public CalendarComponent[] fetchComponents(int component)
            throws CalendarException {

        DateTime   dtStart = null;

        // With no date given, the day is "now" in the session's time zone.
        dtStart = new DateTime(getSOCSSession().getTimeZone());

        return fetchComponents(dtStart, component);
    }

    /**
     * Fetches components of a specific type on specified date.
     * 
     * @param dtDay
     *            date to fetch components on.
     * @param component
     *            components to be fetched.
     * @return the iCalender components
     * @exception CalendarException
     *                in case of a fetch error
     */
    public CalendarComponent[] fetchComponents(DateTime dtDay, int component)
            throws CalendarException {

        if (null == dtDay) {
            throw new CalendarException("Illegal Argument: null dtday", 
                                        SOCSException.ILLEGAL_ARGUMENT);
        }
        
        // This is ugly way to hand over start and end date/datetime to the function 
        // fetchComponents(DateTime start, DateTime end, int component) 
        // Should consider using DateTime start, DateTime end in one object and passed
        // on to the function. 
        DateTime start = (DateTime) dtDay.clone();
        DateTime end = (DateTime) dtDay.clone();
        
        start.setTime(0 /* hour */, 0 /* min */, 0 /* sec */);
        end.setTime(23 /* hour */, 59 /* min */, 59 /* sec */);
        
        return fetchComponents(start, end, component);
    }

    /**
     * Fetches components of a specific type on specified date.
     * 
     * @param dtstart
     *            date to fetch components from.
     * @param duration
     *            duration for which components will be fetched.
     * @param component
     *            components to be fetched.
     * @return the iCalender components
     * @exception CalendarException
     *                in case of a fetch error
     */
    public CalendarComponent[] fetchComponents(
        DateTime dtstart,
        Duration duration, 
        int component
    )
    throws CalendarException
    {
        if (null == dtstart) {
            throw new CalendarException("Illegal Argument: null start", 
                               SOCSException.ILLEGAL_ARGUMENT);
        }

        if (null == duration) {
            throw new CalendarException("Illegal Argument: null duration", 
                               SOCSException.ILLEGAL_ARGUMENT);
        }

        // The end is derived from the start plus the duration, and the fetch covers that span.
        DateTime dtEnd = SOCSUtils.toEndDate(dtstart, duration);

        return fetchComponents(dtstart, dtEnd, component);
    }

    /**
     * Fetches components of a specific type on specified date.
     * 
     * @param start
     *            date to fetch components from.
     * @param end
     *            date to fetch components till.
     * @param component
     *            components to be fetched.
     * @return the iCalender components
     * @exception CalendarException
     *                in case of a fetch error
     */
    public CalendarComponent[] fetchComponents(
        DateTime start,
        DateTime end, 
        int component)
    throws CalendarException
    {
        // mask 7: events, todos and free/busy
        if (false == SOCSUtils.isBitSet(component, ICalendar.VALL)) {
            throw new CalendarException(
            "Illegal argument: requested fetch " +
            "component types \"" + component + "\" found to be invalid. -- " +
            "Not a mask of any of ICalendar.VEVENT, ICalendar.VTODO, " +
            "ICalendar.VFREEBUSY or ICalendar.VALL");
        }
        
        ArrayList resultComponents = new ArrayList();
        
        ArrayList e = new ArrayList();
                
        ArrayList t = new ArrayList();

        ArrayList f = new ArrayList();

        SOCSSession session = getSOCSSession();

        SOCSRequest request = new SOCSRequest(session);

        SOCSResponse response = null;

        // bit 1: events, bit 2: todos
        int filterCompType = 0;
        
        if (SOCSUtils.isBitSet(component, ICalendar.VEVENT)) {
            filterCompType |= ICalendar.VEVENT;
        }
            
        if (SOCSUtils.isBitSet(component, ICalendar.VTODO)) {
            filterCompType |= ICalendar.VTODO;
        }
        
        // free/busy is fetched with a separate request
        if ((0 != filterCompType)) {
            try {
                response = request.fetchEventsTodos(getCalID(), start,
                                                    end, filterCompType);
            } catch (SOCSException ex) {
                // error 1: session invalid, revalidate and retry once
                if (SOCSResponse.SESSION_TIMED_OUT == ex.getError()) {
                    try {
                        session.validate();

                        response =
                            request.fetchEventsTodos(getCalID(), start, end, 
                                                     filterCompType);
                    } catch (SOCSException sx) {
                        // give up if the retry fails as well
                        throw new CalendarException(
                            sx.getMessage(), sx.getError());
                    }
                } else {
                    throw new CalendarException(
                        ex.getMessage(), ex.getError());
                }
            }

            if (SOCSUtils.isBitSet(filterCompType, ICalendar.VEVENT)) {
                e = response.getEvents();
            }
            
            if (SOCSUtils.isBitSet(filterCompType, ICalendar.VTODO)) {
                t = response.getTodos();
            }

            refresh(response);
            
        }

        // Free/busy is a second request that reuses response. It goes through the same
        // single-retry path and refreshes the cached properties again.
        if (SOCSUtils.isBitSet(component, ICalendar.VFREEBUSY)) {
            try {
                response = request.fetchFreeBusy(getCalID(), start, end);
            } catch (SOCSException ex) {
                if (SOCSResponse.SESSION_TIMED_OUT == ex.getError()) {
                    try {
                        session.validate();

                        response =
                            request.fetchFreeBusy(getCalID(), start, end);
                    } catch (SOCSException sx) {
                        // give up if the retry fails as well
                        throw new CalendarException(
                            sx.getMessage(), sx.getError());
                    }
                } else {
                    throw new CalendarException(
                        ex.getMessage(), ex.getError());
                }
            }

            f = response.getFreeBusy();

            refresh(response);
        }

        if (null != e) {
            resultComponents.addAll(e);
        }
        
        if (null != t) {
            resultComponents.addAll(t);
        }
        
        if (null != f) {
            resultComponents.addAll(f);
        }
        
        // When nothing is found the array is empty, never null.
        CalendarComponent[] retComponents = new CalendarComponent[resultComponents.size()];
        
        resultComponents.toArray(retComponents);

        return retComponents;
    }

    /**
     * Fetches specific calendar components of a specific UID
     * 
     * @param uid
     *            the uid of the calendar components
     * @param component
     *            the type of components to be fetched
     * @return the iCalender components
     */
    public CalendarComponent[] fetchComponents(String uid, int component)
        throws CalendarException {

        // Neither a recurrence ID nor a range is sent.
        return fetchComponents(uid, null, null, component);
    }

    /**
     * Fetches specific calendar components of a specific UID
     * 
     * @param uid
     *            the uid of the calendar components
     * @param recurrenceId
     *            the recurrence id of the calendar component
     * @param range
     *            the range calendar component
     * @param component
     *            the type of components to be fetched
     * @return the iCalender components
     */
    public CalendarComponent[] fetchComponents(
        String uid, 
        String recurrenceId,
        String range, 
        int component)
    throws CalendarException
    {
        // mask 3: events and todos
        if (false == SOCSUtils.isBitSet(component, 3)) {
            throw new CalendarException(
            "Illegal argument: requested fetch " +
            "component types \"" + component + "\" found to be invalid." +
            " -- Not a mask of ICalendar.VEVENT or ICalendar.VTODO or both");
        }
        
        ArrayList result = new ArrayList();
        
        ArrayList events = new ArrayList();
                
        ArrayList todos = new ArrayList();

        SOCSSession session = getSOCSSession();

        SOCSRequest request = new SOCSRequest(session);

        SOCSResponse response = null;
        
        if (SOCSUtils.isBitSet(component, ICalendar.VEVENT)) {
            try {
                response = request.fetchEventsTodos(getCalID(), uid, recurrenceId, range, true);
            } catch (SOCSException ex) {
                if (SOCSResponse.SESSION_TIMED_OUT == ex.getError()) {
                    try {
                        session.validate();

                        response =
                            request.fetchEventsTodos(getCalID(), uid, recurrenceId, range, true);
                    } catch (SOCSException sx) {
                        // give up if the retry fails as well
                        throw new CalendarException(
                            sx.getMessage(), sx.getError());
                    }
                } else {
                    throw new CalendarException(
                        ex.getMessage(), ex.getError());
                }
            }

            events = response.getEvents();

            refresh(response);
        }

        if (SOCSUtils.isBitSet(component, ICalendar.VTODO)) {
            try {
                response = request.fetchEventsTodos(getCalID(), uid, recurrenceId, range, false);
            } catch (SOCSException ex) {
                if (SOCSResponse.SESSION_TIMED_OUT == ex.getError()) {
                    try {
                        session.validate();

                        response =
                            request.fetchEventsTodos(getCalID(), uid, recurrenceId, range, false);
                    } catch (SOCSException sx) {
                        // give up if the retry fails as well
                        throw new CalendarException(
                            sx.getMessage(), sx.getError());
                    }
                } else {
                    throw new CalendarException(
                        ex.getMessage(), ex.getError());
                }
            }

            todos = response.getTodos();

            refresh(response);
        }

        if (null != events) {
            result.addAll(events);
        }
        
        if (null != todos) {
            result.addAll(todos);
        }
        
        CalendarComponent[] retComponents = new CalendarComponent[result.size()];
        
        result.toArray(retComponents);

        return retComponents;
    }

    /**
     * get calendar properties
     * 
     * @return calendar properties
     */
    public Properties getCalProps()
    throws CalendarException
    {
        // A cached slot 1 is returned without any request to the store.
        if (getProperties(SOCSResponse.CALPROPS) != null) {
            return getProperties(SOCSResponse.CALPROPS);
        }

        SOCSSession session = getSOCSSession();

        SOCSRequest request = new SOCSRequest(session);

        SOCSResponse response = null;
        
        try {
            response = request.getCalProps(getCalID());
        } catch (SOCSException ex) {
            if (SOCSResponse.SESSION_TIMED_OUT == ex.getError()) {
                try {
                    session.validate();

                    response = request.getCalProps(getCalID());
                } catch (SOCSException sx) {
                    // give up if the retry fails as well
                    throw new CalendarException(
                        sx.getMessage(), sx.getError());
                }
            } else {
                throw new CalendarException(ex.getMessage(), ex.getError());
            }
        }

        // The fetched set is cached in slot 1, so later calls return it without a request. If the
        // response has no properties here, the next call fetches again.
        properties[SOCSResponse.CALPROPS] =
            response.getProperties(SOCSResponse.CALPROPS);

        return getProperties(SOCSResponse.CALPROPS);
    }

    /**
     * Sets the calendar properties
     * 
     * @param props
     *            the calendar properies
     */
    public void setCalProps(Properties props)
    throws CalendarException
    {
        SOCSSession session = getSOCSSession();

        SOCSRequest request = new SOCSRequest(session);

        SOCSResponse response = null;
        
        try {
            response = request.setCalProps(getCalID(), props);
        } catch (SOCSException ex) {
            if (SOCSResponse.SESSION_TIMED_OUT == ex.getError()) {
                try {
                    session.validate();

                    response = request.setCalProps(getCalID(), props);
                } catch (SOCSException sx) {
                    // give up if the retry fails as well
                    throw new CalendarException(
                        sx.getMessage(), sx.getError());
                }
            } else {
                throw new CalendarException(ex.getMessage(), ex.getError());
            }
        }

        // The cache takes whatever the store sends back, not the props passed in.
        refresh(response);
    }

    /**
     * Adds an event to this calendar
     * 
     * @param event
     *            the event to be added
     * @exception CalendarException
     *                in case of store error
     */
    public void addEvent(VEvent event, boolean scheduleAgent)
     throws CalendarException 
    {
        // Adding uses the same store request as modifying, with the range fixed to THIS_INSTANCE.
        modifyEvent(event, "THIS_INSTANCE", scheduleAgent);
    }

    /**
     * Adds a todo to this calendar
     * 
     * @param todo
     *            the todo to be added
     * @exception CalendarException
     *                in case of store error
     */
    public void addTodo(VTodo todo, boolean scheduleAgent) 
        throws CalendarException 
    {
        // Adding uses the same store request as modifying, with the range fixed to THIS_INSTANCE.
        modifyTodo(todo, "THIS_INSTANCE", scheduleAgent);
    }

    /**
     * Modifies an event in this calendar
     * 
     * @param event
     *            the event to be modified
     * @param range
     *            the range to be modified
     * @exception CalendarException
     *                in case of store error
     */
    public void modifyEvent(VEvent event, String range, boolean scheduleAgent)
       throws CalendarException 
    {
        SOCSSession session = getSOCSSession();

        SOCSRequest request = new SOCSRequest(session);

        SOCSResponse response = null;
        
        try {
            response = request.storeEvent(getCalID(), event, range, scheduleAgent);
        } catch (SOCSException ex) {
            if (SOCSResponse.SESSION_TIMED_OUT == ex.getError()) {
                try {
                    session.validate();

                    response = request.storeEvent(getCalID(), event, range, scheduleAgent);
                } catch (SOCSException sx) {
                    // give up if the retry fails as well
                    throw new CalendarException(
                        sx.getMessage(), sx.getError());
                }
            } else {
                throw new CalendarException(ex.getMessage(), ex.getError());
            }
        }

        // we need to set the ID set to this event
        try {
            // The store's ID is copied onto the caller's event so later modify or delete calls
            // refer to the stored copy. If no event comes back, the get throws before refresh, so
            // the cached properties are left as they were.
            event.setID( ((VEvent) response.getEvents().get(0)).getID() );
            refresh(response);
        } catch (IndexOutOfBoundsException e) {
            // no event came back from the store
        }
    }

    /**
     * Modifies a todo in this calendar
     * 
     * @param todo
     *            the todo to be modified
     * @param range
     *            the range to be modified
     * @exception CalendarException
     *                in case of store error
     */
    public void modifyTodo(VTodo todo, String range, boolean scheduleAgent)
    throws CalendarException 
    {
        SOCSSession session = getSOCSSession();

        SOCSRequest request = new SOCSRequest(session);

        SOCSResponse response = null;
        
        try {
            response = request.storeTodo(getCalID(), todo, range, scheduleAgent);
        } catch (SOCSException ex) {
            if (SOCSResponse.SESSION_TIMED_OUT == ex.getError()) {
                try {
                    session.validate();

                    response = request.storeTodo(getCalID(), todo, range, scheduleAgent);
                } catch (SOCSException sx) {
                    // give up if the retry fails as well
                    throw new CalendarException(
                        sx.getMessage(), sx.getError());
                }
            } else {
                throw new CalendarException(ex.getMessage(), ex.getError());
            }
        }

        // we need to set the ID set to this todo
        try {
            todo.setID( ((VTodo) response.getTodos().get(0)).getID() );
            refresh(response);
        } catch (IndexOutOfBoundsException e) {
            // no todo came back from the store
        }
    }

    /**
     * Deletes an event from this calendar
     * 
     * @param event
     *            the event to be deleted
     * @param range
     *            the range from which the event needs to be deleted
     * @exception CalendarException
     *                in case of store error
     */
    public void deleteEvent(VEvent event, String range, boolean scheduleAgent)
        throws CalendarException 
    {
        SOCSSession session = getSOCSSession();

        SOCSRequest request = new SOCSRequest(session);

        SOCSResponse response = null;        

        try {
            response = request.deleteevents(getCalID(), event, range, scheduleAgent);        
        } catch (SOCSException ex) {
            if (SOCSResponse.SESSION_TIMED_OUT == ex.getError()) {
                try {
                    session.validate();

                    response = request.deleteevents(getCalID(), event, range, scheduleAgent);
                } catch (SOCSException sx) {
                    // give up if the retry fails as well
                    throw new CalendarException(
                        sx.getMessage(), sx.getError());
                }
            } else {
                throw new CalendarException(ex.getMessage(), ex.getError());
            }
        }

        // The cache is refreshed from the delete response even though no component is read from
        // it.
        refresh(response);
    }

    /**
     * Deletes a todo from this calendar
     * 
     * @param todo
     *            the todo to be deleted
     * @param range
     *            the range from which the todo needs to be deleted
     * @exception CalendarException
     *                in case of store error
     */
    public void deleteTodo(VTodo todo, String range, boolean scheduleAgent) throws CalendarException {

        SOCSSession session = getSOCSSession();

        SOCSRequest request = new SOCSRequest(session);

        SOCSResponse response = null;
        
        try {
            response = request.deletetodos(getCalID(), todo, range, scheduleAgent);        
        } catch (SOCSException ex) {
            if (SOCSResponse.SESSION_TIMED_OUT == ex.getError()) {
                try {
                    session.validate();

                    response = request.deletetodos(getCalID(), todo, range, scheduleAgent);
                } catch (SOCSException sx) {
                    // give up if the retry fails as well
                    throw new CalendarException(
                        sx.getMessage(), sx.getError());
                }
            } else {
                throw new CalendarException(ex.getMessage(), ex.getError());
            }
        }

        refresh(response);
    }

    /**
     * Updates the calendar object after local changes.
     */
    public void update()
    {
        try {
            // Pushes the cached calendar properties back to the store. A CalendarException is
            // swallowed, so the caller never learns whether the update took.
            setCalProps(properties[SOCSResponse.CALPROPS]);
        } catch (CalendarException ex) {
        }
    }

    /**
     * to iCal representation
     * 
     * @return the iCal representation
     */
    public String toRFC2445()
    {
        // The lines are joined with "\n". METHOD and CALSCALE lines appear only when they are set,
        // and a null product ID gives an empty PRODID value.
        return "BEGIN:VCALENDAR\nVERSION:" + getVersion()
                + "\nPRODID:" + 
                (null == getProductId() ? "" : getProductId()) +
                (null == getMethod() ? "" : "\nMETHOD:" + getMethod()) + 
                (null == getCalScale() ? "" : "\nCALSCALE:" + getCalScale()) +
                convertToRFC2445(getEvents())
                + convertToRFC2445(getTodos())
                + convertToRFC2445(getFreeBusy()) + "\nEND:VCALENDAR";
    }

    /**
     * to String representation
     * 
     * @return the String representation
     */
    public String toString()
    {
        return "SOCSCalendar[" +
                "Version: " + getVersion() + "; " +
                "ProdId: " + (null == getProductId() ? "" : getProductId()) +
                (null == getMethod() ? "" : "; Method: " + getMethod()) + 
                (null == getCalScale() ? "" : "; CalScale: " + getCalScale()) +
                "\n; Events: " + convertToString(getEvents()) +
                "\n; Todos: " + convertToString(getTodos()) + 
                "\n; FreeBusy: " + convertToString(getFreeBusy()) + 
                "]";
    }

    /**
     * returns a set of properties
     * 
     * @param type
     *            the type of properties
     * @return the set of properties
     */
    public Properties getProperties(int type)
    {
        // Any type outside 0..3 throws IllegalArgumentException before the array is read.
        checkWhich(type);
        return properties[type];
    }

    /**
     * the type of properties
     * 
     * @param which
     *            the type of properties
     */
    public static void checkWhich(int which)
    {
        // The bounds must match the length of the properties array.
        if (which < 0 || which > 3)
            throw new IllegalArgumentException();
        else
            return;
    }

    /**
     * returns the events
     * 
     * @return the events
     */
    public ArrayList getEvents()
    {
        // Returns the list itself, so callers change this calendar's events directly.
        return events;
    }

    /**
     * returns the todos
     * 
     * @return the todos
     */
    public ArrayList getTodos()
    {
        return todos;
    }

    /**
     * returns the free/busy
     * 
     * @return the free/busy
     */
    public ArrayList getFreeBusy()
    {
        // Returns the list itself, not a copy.
        return freebusys;
    }

    /**
     * returns the error code
     * 
     * @return the error code
     */
    public int getErrorNum()
    {
        return errCode;
    }

    /**
     * refresh the calendar state
     */
    private void refresh(SOCSResponse response)
    {
        if (null != response) {
            // A null response leaves the cached properties as they were.
            properties[SOCSResponse.CALPROPS] = 
                    response.getProperties(SOCSResponse.CALPROPS);
        }
    }

    private String convertToRFC2445(ArrayList v)
    {
        // result starts as an empty string and is never null, so every component gets a newline in
        // front. That newline ends the line before it: two events A and B give "\nA\nB".
        String result = "";

        for (int i = 0; i < v.size(); i++) {
            String str = null;

            CalendarComponent comp = (CalendarComponent) v.get(i);
            
            if (comp instanceof VFreeBusy) {
                str = ((VFreeBusy) comp).toRFC2445();
            } else if (comp instanceof VEvent) {
                str = ((VEvent) comp).toRFC2445();
            } else if (comp instanceof VTodo) {
                str = ((VTodo) comp).toRFC2445();
            }            
                
            if (null == result) {
                result = new String(str);
            } else {
                result = result + "\n" + new String(str);
            }   
        }

        return result;
    }

    private String convertToString(ArrayList v)
    {
        // As in convertToRFC2445, every entry gets a newline in front, so each component starts on
        // its own line.
        String result = "";

        for (int i = 0; i < v.size(); i++) {
            String str = null;

            CalendarComponent comp = (CalendarComponent) v.get(i);
            
            if (comp instanceof VFreeBusy) {
                str = ((VFreeBusy) comp).toString();
            } else if (comp instanceof VEvent) {
                str = ((VEvent) comp).toString();
            } else if (comp instanceof VTodo) {
                str = ((VTodo) comp).toString();
            }
                
            if (null == result) {
                result = new String(str);
            } else {
                result = result + "\n" + new String(str);
            }
        }

        return result;
    }
    
    private SOCSSession getSOCSSession()
       throws CalendarException 
    {
        CalendarStore store = getStore();   
        
        // Only a SOCSCalendarStore can supply a session; any other store, or none, is an error.
        if (store instanceof SOCSCalendarStore) {
            try {
                return ((SOCSCalendarStore)store).getSOCSSession();
            } catch (CalendarStoreException ex) {
                // The store exception is rewrapped with its message only, without an error code.
                throw new CalendarException(ex.getMessage());
            }
        } else {
            throw new CalendarException("Incorrect CalendarStore ");
        }
    }
}
