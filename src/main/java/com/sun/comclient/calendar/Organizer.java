package com.sun.comclient.calendar;

/**
 * The ORGANIZER of a component: its value (a user ID or a <code>mailto:</code> address) and its
 * parameters.
 */
public class Organizer
{
    /**
     * Every field is null until its setter is called; the setters store any value, null included,
     * without a check.
     */
    private String value;
    private String commonName;
    private String language;
    private String sentBy;
    private String dir;

    public String getValue()
    {
        return value;
    }

    /**
     * The value is not parsed, so a user ID and a mailto: address are kept alike.
     */
    public void setValue(String value)
    {
        this.value = value;
    }

    /** The CN parameter. **/
    public String getCommonName()
    {
        return commonName;
    }

    public void setCommonName(String commonName)
    {
        this.commonName = commonName;
    }

    /** The LANGUAGE parameter. **/
    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    /** The SENT-BY parameter. **/
    public String getSentBy()
    {
        return sentBy;
    }

    public void setSentBy(String sentBy)
    {
        this.sentBy = sentBy;
    }

    /** The DIR parameter. **/
    public String getDir()
    {
        return dir;
    }

    public void setDir(String dir)
    {
        this.dir = dir;
    }
}
