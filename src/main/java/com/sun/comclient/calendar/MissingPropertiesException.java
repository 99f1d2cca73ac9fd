package com.sun.comclient.calendar;

/**
 * A setting the store needs, such as the server's host name, is missing. Its error number is
 * 102, the number of a missing property.
 */
public class MissingPropertiesException extends CalendarStoreException
{
    public MissingPropertiesException(String message)
    {
        // The caller's message is kept alongside error number 102.
        super(message, 102);
    }
}
