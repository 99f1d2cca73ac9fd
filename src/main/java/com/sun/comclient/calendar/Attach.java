package com.sun.comclient.calendar;

/**
 * An ATTACH of a component: its value (a URI) and its FMTTYPE parameter.
 */
public class Attach
{
    /**
     * Null when the ATTACH line had no FMTTYPE; toRFC2445 then writes no such parameter.
     */
    private String fileType;
    private String value;

    /** The FMTTYPE parameter, such as text/plain. **/
    public String getFileType()
    {
        return fileType;
    }

    public void setFileType(String fileType)
    {
        this.fileType = fileType;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
