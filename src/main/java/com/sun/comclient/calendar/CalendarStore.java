package com.sun.comclient.calendar;

/**
 * A store of calendars on a calendar service, reached through the settings of a
 * <code>CalendarSession</code>. A concrete store fills the protected hooks; callers open and
 * close calendars and connect through the public calls here.
 */
public abstract class CalendarStore
{
    private CalendarSession session;

    /**
     * The service URL that <code>connect(String)</code> keeps.
     */
    protected String serviceUrl = null;

    public CalendarStore(CalendarSession session)
    {
        // Kept as given, not copied, so later setProperty calls on the session are seen by the
        // store.
        this.session = session;
    }

    public CalendarSession getSession()
    {
        return session;
    }

    /**
     * The service URL this store connected to, or null before any connect.
     */
    public String getServiceUrlString()
    {
        return serviceUrl;
    }

    /**
     * Connects as the given user to the service named by the session's <code>cal.host</code>
     * and <code>cal.port</code>. The user and password are kept in the session when it has none.
     */
    public void connect(String userName, String password) throws CalendarStoreException
    {
        // The port may be -1 when cal.port is unset or not a number; constructServiceURL receives
        // it as is.
        connect(constructServiceURL(getSession().getHost(), getSession().getPort(),
                                    userName, password));
    }

    /**
     * Opens a calendar of this store.
     */
    public ICalendar openCalendar(String calId) throws CalendarStoreException
    {
        // Delegates straight to the hook, so whether a calendar is cached or reopened is up to the
        // concrete store.
        return loadCalendar(calId);
    }

    /**
     * Closes a calendar of this store.
     */
    public void closeCalendar(String calId) throws CalendarStoreException
    {
        unloadCalendar(calId);
    }

    public abstract void connect(String serviceURL) throws CalendarStoreException;

    public abstract void disconnect() throws CalendarStoreException;

    public abstract boolean isConnected();

    /**
     * May fail with MissingPropertiesException, which connect(String, String) passes on to its
     * caller.
     */
    protected abstract String constructServiceURL(String host, int port, String userName,
                                                  String userPassword)
        throws MissingPropertiesException;

    protected abstract ICalendar loadCalendar(String calId) throws CalendarStoreException;

    protected abstract void unloadCalendar(String calId) throws CalendarStoreException;
}
