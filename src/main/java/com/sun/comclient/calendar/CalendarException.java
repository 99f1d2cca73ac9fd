package com.sun.comclient.calendar;

/**
 * An error of a calendar call. It carries a message and an error number, which the SOCS layer
 * takes from its <code>SOCSException</code> numbers; -1 when no number is given.
 */
public class CalendarException extends Exception
{
    /** Error number of this exception. **/
    private int error = -1;

    /**
     * Leaves the error number at -1.
     */
    public CalendarException(String message)
    {
        super(message);
    }

    /**
     * The number is kept as given; no range is checked.
     */
    public CalendarException(String message, int error)
    {
        super(message);
        this.error = error;
    }

    /** Get the error number associated with this exception. **/
    public int getError()
    {
        return error;
    }
}
