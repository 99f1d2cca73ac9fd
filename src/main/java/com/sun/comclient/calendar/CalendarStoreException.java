package com.sun.comclient.calendar;

/**
 * An error of a calendar store call, with the same error numbers as
 * <code>CalendarException</code>.
 */
public class CalendarStoreException extends CalendarException
{
    /**
     * The error number is passed to CalendarException unchanged.
     */
    public CalendarStoreException(String message, int error)
    {
        super(message, error);
    }
}
