package com.sun.comclient.calendar;

/**
 * A VALARM of an event or todo: its ACTION (AUDIO, DISPLAY, EMAIL, PROCEDURE), its TRIGGER
 * (an absolute date-time or a Duration from the start), its description and, for an e-mail,
 * its attendees.
 */
public class VAlarm extends CalendarComponent
{
    public VAlarm()
    {
        super("VALARM");
    }

    public String getAction()
    {
        return (String) getProperty("ACTION");
    }

    public void setAction(String action)
    {
        setProperty("ACTION", action);
    }

    /**
     * The absolute trigger, an ISO 8601 date-time, or null when the trigger is a Duration.
     */
    public String getAbsTrigger()
    {
        // TRIGGER holds either a String or a Duration; each setter replaces the other kind, and
        // each getter gives null for the other kind.
        return (getProperty("TRIGGER") instanceof String) ? (String) getProperty("TRIGGER")
                                                          : null;
    }

    /**
     * The text is stored as given, with no date-time check.
     */
    public void setAbsTrigger(String trigger)
    {
        setProperty("TRIGGER", trigger);
    }

    /**
     * The trigger as a Duration from the start, or null when it is absolute.
     */
    public Duration getTrigger()
    {
        return (getProperty("TRIGGER") instanceof Duration) ? (Duration) getProperty("TRIGGER")
                                                            : null;
    }

    public void setTrigger(Duration trigger)
    {
        setProperty("TRIGGER", trigger);
    }
}
