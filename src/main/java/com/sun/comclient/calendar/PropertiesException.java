package com.sun.comclient.calendar;

/**
 * Thrown by the setters of the calendar model when a value is not valid for its property.
 * Codes: 1 the value is malformed, 2 the value is out of its range or not allowed here,
 * 3 a required value is missing.
 */
public class PropertiesException extends Exception
{
    public PropertiesException(int code)
    {
        // Codes other than 2 and 3 give the malformed message; the code itself is not kept.
        super(code == 3 ? "Required value is missing"
              : code == 2 ? "Value is not allowed" : "Value is malformed");
    }
}
