package com.sun.comclient.calendar;

import java.util.Properties;
import java.util.TimeZone;

/**
 * The settings of a calendar client, all named <code>cal.*</code>: <code>cal.user</code>,
 * <code>cal.password</code>, <code>cal.proxyauth</code>, <code>cal.host</code>,
 * <code>cal.port</code>, <code>cal.preferredTimezone</code>, and the values a store copies in
 * when it connects.
 */
public class CalendarSession
{
    private Properties properties = new Properties();

    /**
     * Constructs a session from the given settings; they are copied.
     */
    public CalendarSession(Properties props)
    {
        // Copied, so later changes to the caller's Properties do not reach the session; null gives
        // no settings.
        if (props != null) {
            properties.putAll(props);
        }
    }

    public String getProperty(String name)
    {
        return properties.getProperty(name);
    }

    public void setProperty(String name, String value)
    {
        properties.setProperty(name, value);
    }

    /**
     * Host of the calendar service, from <code>cal.host</code>.
     */
    public String getHost()
    {
        return getProperty("cal.host");
    }

    /**
     * Port of the calendar service, from <code>cal.port</code>; -1 when unset or not a number.
     */
    public int getPort()
    {
        try {
            // An unset port gives null here, which is caught with any parse failure, so both give
            // -1.
            return Integer.parseInt(getProperty("cal.port").trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The zone named by <code>cal.preferredTimezone</code>, or null when it is unset.
     */
    public TimeZone getTimeZone()
    {
        String tzid = getProperty("cal.preferredTimezone");
        // An unknown zone name gives GMT from TimeZone.getTimeZone, not null; only an unset name
        // gives null.
        return (tzid == null) ? null : TimeZone.getTimeZone(tzid.trim());
    }
}
