package com.sun.comclient.calendar;

/**
 * An ATTENDEE of a component: the organizer's value and parameters, and those of a
 * participant.
 */
public class Attendee extends Organizer
{
    /**
     * Null fields are skipped when written; values read by load have had every double quote
     * removed.
     */
    private String role;
    private String userType;
    private String participantStatus;
    /**
     * False unless set; load sets it only for an RSVP of TRUE in any case, and toRFC2445 always
     * writes RSVP as TRUE or FALSE.
     */
    private boolean rsvpRequired = false;
    private String delegatedFrom;
    private String delegatedTo;
    private String member;

    /** The ROLE parameter, such as REQ-PARTICIPANT. **/
    public String getRole()
    {
        return role;
    }

    public void setRole(String role)
    {
        this.role = role;
    }

    /** The CUTYPE parameter, such as INDIVIDUAL. **/
    public String getUserType()
    {
        return userType;
    }

    public void setUserType(String userType)
    {
        this.userType = userType;
    }

    /** The PARTSTAT parameter, such as ACCEPTED. **/
    public String getParticipantStatus()
    {
        return participantStatus;
    }

    public void setParticipantStatus(String participantStatus)
    {
        this.participantStatus = participantStatus;
    }

    /** The RSVP parameter. **/
    public boolean isRSVPRequired()
    {
        return rsvpRequired;
    }

    public void setRSVPRequired(boolean rsvpRequired)
    {
        this.rsvpRequired = rsvpRequired;
    }

    /** The DELEGATED-FROM parameter. **/
    public String getDelegatedFrom()
    {
        return delegatedFrom;
    }

    public void setDelegatedFrom(String delegatedFrom)
    {
        this.delegatedFrom = delegatedFrom;
    }

    /** The DELEGATED-TO parameter. **/
    public String getDelegatedTo()
    {
        return delegatedTo;
    }

    public void setDelegatedTo(String delegatedTo)
    {
        this.delegatedTo = delegatedTo;
    }

    /** The MEMBER parameter. **/
    public String getMember()
    {
        return member;
    }

    public void setMember(String member)
    {
        this.member = member;
    }
}
