package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.Attach;
import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.PropertiesException;
import com.sun.comclient.calendar.RecurrencePattern;
import com.sun.comclient.calendar.VAlarm;
import com.sun.comclient.calendar.VTodo;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SOCSTodo extends VTodo {
	/**
	 * Every public add or remove of a recurrence rule, recurrence date, exception rule or
	 * exception date sets this true. The private overloads used by loadFromStream set it false. It
	 * is read through hasRecurrenceChanged(), and the copy constructor carries it over from
	 * another SOCSTodo.
	 */
	private boolean hasRecurrenceChanged = false;

	// Additional properties implemented by SOCS
	public static String METHOD = "X-JCAPI-COMPONENTPROPS-METHOD";
	/**
	 * Both are property keys. setMethod and setTimeZone store plain strings under them, and the
	 * copy constructor and parseToSOCS read them back.
	 */
	public static String TIMEZONE = "X-JCAPI-COMPONENTPROPS-TZID";

    /**
     * Leaves every field at the VTodo defaults, with the edit flag false from its initializer.
     */
    public SOCSTodo() {
    }

    /**
     * Constructs a todo from the specified RFC2445 string.
     */
    public SOCSTodo(String rfcTodo) 
        throws IllegalArgumentException, PropertiesException {
        // The edit flag keeps its initializer value, false.
        super(rfcTodo);
    }

    public SOCSTodo(DateTime startTime,
                 DateTime dueTime) {
        super(startTime, dueTime);
        hasRecurrenceChanged = false;
    }

    public SOCSTodo(DateTime startTime,
                 DateTime stamp,
                 String uid) {
        super(startTime, stamp, uid);
        hasRecurrenceChanged = false;
    }

    public SOCSTodo(DateTime startTime,
                 String uid) {
        super(startTime, uid);
        hasRecurrenceChanged = false;
    }

	
    /**
     * Same as the four-argument constructor below, except that the UID is then replaced with id
     * after the superclass has filled in the other fields.
     */
    public SOCSTodo(String id,
                 DateTime startTime,
                 DateTime dueTime,
                 String summary,
                 String description) {
        super(startTime, dueTime, summary, description);
        setID(id);
        hasRecurrenceChanged = false;
    }

    public SOCSTodo(DateTime startTime,
                 DateTime dueTime,
                 String summary,
                 String description) {
        super(startTime, dueTime, summary, description);
        hasRecurrenceChanged = false;
    }

    public SOCSTodo(VTodo other) 
        throws IllegalArgumentException, PropertiesException {
        // After super(other), the METHOD and TIMEZONE values are read from other and stored again
        // through setMethod and setTimeZone. A non-String value under either key fails the cast
        // with ClassCastException.
        super(other);
        if (other.hasProperty(METHOD))
            this.setMethod((String)other.getProperty(METHOD));
		if (other.hasProperty(TIMEZONE))
			this.setTimeZone((String)other.getProperty(TIMEZONE));
		// Only a SOCSTodo carries the edit flag, so a copy made from any other VTodo starts as
		// unedited.
		if (other instanceof SOCSTodo)
			hasRecurrenceChanged = ((SOCSTodo)other).hasRecurrenceChanged();
		else
			hasRecurrenceChanged = false;
    }

    /**
     * Parses the given source with a SOCSParser and returns the first
     * todo found, or null if there is none.
     */
    public static VTodo parse(Reader src, TimeZone tz)
	throws IllegalArgumentException, PropertiesException, 
	    SAXException, IOException {
	    VTodo todo;

	    // The parser converts times using tz. Only getTodos() of the parse result is read, so
	    // other kinds of component in the source are not returned.
	    SOCSParser parser = new SOCSParser(tz);
	    List todos = parser.parse(new InputSource(src)).getTodos();

	    if (todos.size() > 0) {
		todo = (VTodo)todos.get(0);
	    } else {
		todo = null;
	    }
	    
	    return todo;
    }

    public static void main (String args[]) {
	try (FileReader src = new FileReader(args[0])) {
	    TimeZone tz = TimeZone.getDefault();
	    VTodo todo = parse(src, tz);
	    System.out.println(todo.toRFC2445());
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Adds a EXRULE to the todo. 
     */
    public void addExceptionRule(RecurrencePattern exPattern) {
	// The public path marks the recurrence as edited. loadFromStream calls the private overload
	// with false instead.
	addExceptionRule(exPattern, true);
    }

    private void addExceptionRule(RecurrencePattern exPattern, 
				  boolean hasRecurrenceChanged) {
	// The superclass update runs before the flag is written, so if it throws, the flag keeps its
	// previous value.
	super.addExceptionRule(exPattern);
	this.hasRecurrenceChanged = hasRecurrenceChanged;
    }

    public void removeExceptionRule(RecurrencePattern exPattern) {
	// Removing counts as an edit even when exPattern was not present, because the flag is set
	// unconditionally.
	super.removeExceptionRule(exPattern);
	this.hasRecurrenceChanged = true;
    }

    public void removeAllExceptionRules() {
	// Sets the flag even if there were no exception rules to remove.
	super.removeAllExceptionRules();
	this.hasRecurrenceChanged = true;
    }

    /**
     * Adds a EXDATE to the todo. 
     */
    public void addExceptionDate(DateTime date) {
	addExceptionDate(date, true);
    }

    private void addExceptionDate(DateTime date, boolean hasRecurrenceChanged) {
	super.addExceptionDate(date);
	this.hasRecurrenceChanged = hasRecurrenceChanged;
    }


    public void removeExceptionDate(DateTime date) {
	super.removeExceptionDate(date);
	this.hasRecurrenceChanged = true;
    }

    public void removeAllExceptionDates() {
	super.removeAllExceptionDates();
	this.hasRecurrenceChanged = true;
    }

    /**
     * Adds a RRULE to the todo. 
     */
    public void addRecurrenceRule(RecurrencePattern rrule) {
	// Marks the recurrence as edited. The private overload lets loading skip that.
	addRecurrenceRule(rrule, true);
    }

    private void addRecurrenceRule(RecurrencePattern rrule, 
				   boolean hasRecurrenceChanged) {
	super.addRecurrenceRule(rrule);
	this.hasRecurrenceChanged = hasRecurrenceChanged;
    }


    /**
     * Like every remove method here, this sets the flag whether or not rrule was present.
     */
    public void removeRecurrenceRule(RecurrencePattern rrule) {
	super.removeRecurrenceRule(rrule);
	this.hasRecurrenceChanged = true;
    }

    public void removeAllRecurrenceRules() {
	super.removeAllRecurrenceRules();
	this.hasRecurrenceChanged = true;
    }
    
    /**
     * Adds a RDATE to the todo. 
     */
    public void addRecurrenceDate(DateTime rdate) {
	// Marks the recurrence as edited, as the other public add methods do.
	addRecurrenceDate(rdate, true);
    }

    private void addRecurrenceDate(DateTime rdate, 
				   boolean hasRecurrenceChanged) {
	super.addRecurrenceDate(rdate);
	this.hasRecurrenceChanged = hasRecurrenceChanged;
    }

    public void removeRecurrenceDate(DateTime rdate) {
	super.removeRecurrenceDate(rdate);
	this.hasRecurrenceChanged = true;
    }

    public void removeAllRecurrenceDates() {
	super.removeAllRecurrenceDates();
	this.hasRecurrenceChanged = true;
    }

    /**
     * Package-private, so only classes in this package can ask whether recurrence data was edited.
     */
    boolean hasRecurrenceChanged() {
	return this.hasRecurrenceChanged;
    }

	void setTimeZone(String tzid) {
		// Stores the time zone ID as a plain string under TIMEZONE. parseToSOCS sends it unencoded
		// as tzid.
		this.setProperty(TIMEZONE, tzid);
	}

	String getTimeZone() {
		return (String)this.getProperty(TIMEZONE);
	}

    void setMethod(String method) {
        // Stored as given. parseToSOCS maps it case-insensitively to a numeric method code.
        this.setProperty(METHOD, method);
    }

    String getMethod() {
        // parseToSOCS treats a null result here as no method and falls back on the organizer test.
        return (String)this.getProperty(METHOD);
    }
    
    /**
     * Loads a SOCSTodo from a java.util.Properties object
     */
    public void loadFromStream (SOCSSession session, Properties props) throws ParseException {
        TimeZone tz = null;
        // Prefers the time zone of the calendar store's session. Only when that is null does it
        // use the SOCSSession's own zone.
        if ((tz = session.getCalStore().getSession().getTimeZone())==null) {
            tz = session.getTimeZone(); 
        }

        // The chosen zone then governs every DateTime built from a string during the load.
        this.loadFromStream(tz, props);
    }
    
    /**
     * Each key is matched by exact, case-sensitive name. Multi-valued keys (ATTACH, ATTENDEE,
     * VALARM, the recurrence lists and so on) are expected to hold an ArrayList, and ORGANIZER a
     * nested Properties; other types are skipped silently. Any unrecognised key with a string
     * value is stored as-is through setProperty.
     */
    public void loadFromStream(TimeZone timezone, Properties props) throws ParseException{
        int i = 0, size = 0;
        String property = null;
        // propertyNames() also yields keys from any defaults table. Properties defines no order,
        // so keys are applied in an unspecified sequence and each branch stands on its own.
        Enumeration enumer = props.propertyNames();
        while (enumer.hasMoreElements()) {
            Object value = null;
            property =(String) enumer.nextElement();
            // getProperty returns null when the value is not a String. That is why the list
            // branches fetch the raw object with props.get, and why the final branch tests str for
            // null.
            String str = props.getProperty(property);
            // A PropertiesException from the setters for CLASS, GEO, PRIORITY, STATUS, DUE and
            // DURATION is swallowed, so one bad value does not stop the rest of the load.
            if (property.equals("CLASS")) {
                try {
                    this.setClassification(str);
                } catch (PropertiesException pe) {
                }
            }
            else if (property.equals("COMPLETED")) {
                this.setProperty("COMPLETED", new DateTime(str, timezone));
            }
            else if (property.equals("CREATED")) {
                this.setProperty("CREATED", new DateTime(str, timezone));
            }
            else if (property.equals("DESC")) {
                // The SOCS key DESC feeds the description, after the text passes through
                // SOCSUtils.xml2icalEscape.
                this.setDescription(SOCSUtils.xml2icalEscape(str));
            }
            else if (property.equals("DTSTAMP")) {
                this.setStamp(new DateTime(str, timezone));
            }
            else if (property.equals("START")) {
                // The all-day flag is only ever set here, never cleared, so a timed START does not
                // undo an earlier true value.
                if (SOCSUtils.isDateAllDay(str)) {
                    this.setAllDay(true);
                }
                // The DateTime is built in the chosen zone whether or not the all-day test
                // matched.
                this.setStartTime(new DateTime(str, timezone));
            }
            else if (property.equals("GEO")) {
                try {
                    this.setGeo(str);
                } catch (PropertiesException pe) {
                }
            }
            else if (property.equals("LAST-MOD")) {
                // The SOCS key LAST-MOD is stored under LAST-MODIFIED. RECURID below likewise
                // becomes RECURRENCE-ID.
                this.setProperty("LAST-MODIFIED", new DateTime(str, timezone));
            }
            else if (property.equals("LOCATION")) {
                this.setLocation(str);
            }
            else if (property.equals("ORGANIZER")) {
                value = props.get(property);
                // ORGANIZER must be a nested Properties. A value of any other type is skipped
                // without error.
                if (value instanceof Properties) {
                    setOrganizer(SOCSUtils.parseToOrganizer((Properties)value));
                }
            }
            else if (property.equals("PERCENT")) {
                // Integer.parseInt throws NumberFormatException on a non-numeric PERCENT or
                // SEQUENCE. That exception is unchecked and not caught here, so it ends the whole
                // load.
                this.setPercent(Integer.parseInt(str));
            }
            else if (property.equals("PRIORITY")) {
                try {
                    // Only the PropertiesException from setPriority is swallowed. A
                    // NumberFormatException from the parse still propagates.
                    this.setPriority(Integer.parseInt(str));
                } catch (PropertiesException pe) {
                }
            }
            else if (property.equals("RECURID")) {
                this.setProperty("RECURRENCE-ID", new DateTime(str, timezone));
            }
            else if (property.equals("SEQUENCE")) {
                this.setSequence(Integer.parseInt(str));
            }
            else if (property.equals("STATUS")) {
                try {
                    this.setStatus(str);
                } catch (PropertiesException pe) {
                }
            }
            else if (property.equals("SUMMARY")) {
                this.setSummary(str);
            }
            else if (property.equals("UID")) {
                this.setID(str);
            }
            else if (property.equals("URL")) {
                this.setProperty("URL", str);
            }
            else if (property.equals("DUE")) {
                try {
                    this.setDueTime(new DateTime(str, timezone));
                } catch (PropertiesException pe) {
                }
            }
            else if (property.equals("DURATION")) {
                try {
                    // Unlike the date fields, the duration is parsed without the time zone.
                    this.setDuration(new Duration(str));
                } catch (PropertiesException pe) {
                }
            }
            else if (property.equals("ATTACH")) {
                value = props.get(property);
                if (value instanceof java.util.ArrayList) {
                    ArrayList attachList = (ArrayList) value;
                    size = attachList.size();
                    for(i=0; i < size; i++) {
                        // Each element is cast to Properties. An element of any other type throws
                        // ClassCastException and ends the load.
                        this.addAttachment(SOCSUtils.parseToAttach((Properties)attachList.get(i)));
                    }
                }
            }
            else if (property.equals("ATTENDEE")) {
                value = props.get(property);
                if (value instanceof java.util.ArrayList) {
                    ArrayList attendeeList = (ArrayList) value;
                    size = attendeeList.size();
                    for(i=0; i < size; i++) {
                        Properties attendeeProps= (Properties)attendeeList.get(i);
                        try {
                            // A PropertiesException skips only this attendee, and the rest of the
                            // list is still added.
                            this.addAttendee(SOCSUtils.parseToAttendee(attendeeProps));
                        } catch (PropertiesException pe) {
                        }
                    }
                }
            }
            else if (property.equals("CATEGORIES")) {
                value = props.get(property);
                if (value instanceof java.util.ArrayList) {
                    ArrayList categoriesList = (ArrayList) value;
                    size = categoriesList.size();
                    for(i=0; i < size; i++) {
                        // Elements are cast to String, as in the COMMENT, CONTACT, REQUEST-STATUS,
                        // RELATED-TO and RESOURCES branches. A non-String element throws
                        // ClassCastException.
                        this.addCategory((String)categoriesList.get(i));
                    }
                }
            }
            else if (property.equals("COMMENT")) {
                value = props.get(property);
                if (value instanceof java.util.ArrayList) {
                    ArrayList commentList = (ArrayList) value;
                    size = commentList.size();
                    for(i=0; i < size; i++) {
                        this.addComment((String)commentList.get(i));
                    }
                }
            }
            else if (property.equals("CONTACT")) {
                value = props.get(property);
                if (value instanceof java.util.ArrayList) {
                    ArrayList contactList = (ArrayList) value;
                    size = contactList.size();
                    for(i=0; i < size; i++) {
                        this.addContact((String)contactList.get(i));
                    }
                }
            }
            else if (property.equals("EXDATE")) {
                value = props.get(property);
                if (value instanceof java.util.ArrayList) {
                    ArrayList exDateList = (ArrayList) value;
                    size = exDateList.size();
                    for(i=0; i < size; i++) {
                        String datestr = (String)exDateList.get(i);
                        // Passing false records the dates as loaded rather than edited, which
                        // leaves hasRecurrenceChanged false after this branch.
                        this.addExceptionDate(new DateTime(datestr, timezone), false);
                    }
                }
            }
            else if (property.equals("EXRULE")) {
                value = props.get(property);
                if (value instanceof java.util.ArrayList) {
                    ArrayList exRuleList = (ArrayList) value;
                    // ruleCount keeps its own count, but the loop index i is shared with the
                    // other list branches; it is reset by each for loop.
                    int ruleCount = exRuleList.size();
                    for(i=0; i < ruleCount; i++) {
                        String rulestr = (String)exRuleList.get(i);
                        // The false argument keeps store-supplied exception rules from counting as
                        // an edit.
                        this.addExceptionRule(new RecurrencePattern(rulestr), false);
                    }
                }
            }
            else if (property.equals("REQUEST-STATUS")) {
                value = props.get(property);
                if (value instanceof java.util.ArrayList) {
                    ArrayList requestStatusList = (ArrayList) value;
                    size = requestStatusList.size();
                    for(i=0; i < size; i++) {
                        this.addRequestStatus((String)requestStatusList.get(i));
                    }
                }
            }
            else if (property.equals("RELATED-TO")) {
                value = props.get(property);
                if (value instanceof java.util.ArrayList) {
                    ArrayList relatedToList = (ArrayList) value;
                    size = relatedToList.size();
                    for(i=0; i < size; i++) {
                        this.addRelatedTo((String)relatedToList.get(i));
                    }
                }
            }
            else if (property.equals("RESOURCES")) {
                value = props.get(property);
                if (value instanceof java.util.ArrayList) {
                    ArrayList resourceList = (ArrayList) value;
                    size = resourceList.size();
                    for(i=0; i < size; i++) {
                        this.addResource((String)resourceList.get(i));
                    }
                }
            }
            else if (property.equals("RDATE")) {
                value = props.get(property);
                if (value instanceof java.util.ArrayList) {
                    ArrayList rDateList = (ArrayList) value;
                    size = rDateList.size();
                    for(i=0; i < size; i++) {
                        String datestr = (String)rDateList.get(i);
                        // Loaded recurrence dates also set the edit flag to false.
                        this.addRecurrenceDate(new DateTime(datestr, timezone), false);
                    }
                }
            }
            else if (property.equals("RRULE")) {
                value = props.get(property);
                if (value instanceof java.util.ArrayList) {
                    ArrayList rRuleList = (ArrayList) value;
                    int ruleCount = rRuleList.size();
                    for(i=0; i < ruleCount; i++) {
                        String rulestr = (String)rRuleList.get(i);
                        // As with exception rules, rules read from the store set the flag to
                        // false.
                        this.addRecurrenceRule(new RecurrencePattern(rulestr), false);
                    }
                }
            }
            else if (property.equals("VALARM")) {
                value = props.get(property);
                if (value instanceof java.util.ArrayList) {
                    ArrayList alarmList = (ArrayList) value;
                    size = alarmList.size();
                    for(i=0; i < size; i++) {
                        Properties alarmProps= (Properties)alarmList.get(i);
                        try {
                            // As with attendees, an alarm that fails to parse is skipped on its
                            // own.
                            this.addAlarmComponent(SOCSUtils.parseToVAlarm(alarmProps));
                        } catch (PropertiesException pe) {   
                        }
                    }
                }
            }
            else if (str != null) {
                this.setProperty(property, str);
            }
        }
    }
    
    /**
     * Converts the todo to SOCS name/value pairs.
     */
    public void parseToSOCS(ArrayList nvpList, String user) {
        // Appends one "name=value" string per field to nvpList in a fixed order and never clears
        // the list first. Percent, priority and sequence are left out when they equal -1. rid=0 is
        // sent when there is no recurrence ID, and isAllDay is always sent as 0 or 1. The user
        // argument matters only when choosing the method code.
        String curStr = null;
        
        // Class
        if (null != (curStr = this.getClassification()))
            nvpList.add("icsClass=" + curStr);
        
        // Completed Time
        if (this.getCompletedTime() !=null)
            nvpList.add("completed=" + this.getCompletedTime().toISO8601());
        
        // Description
        if (null != (curStr = this.getDescription()))
            nvpList.add("desc=" + SOCSUtils.urlEncode(curStr));
        
        // Start Time
        if (this.getStartTime() !=null)
            nvpList.add("dtstart=" + this.getStartTime().toISO8601());
        
        // Geo
        if (null != (curStr = this.getGeo()))
            nvpList.add("geo=" + SOCSUtils.urlEncode(curStr));
        
        // Location
        if (null != (curStr = this.getLocation()))
            nvpList.add("location=" + SOCSUtils.urlEncode(curStr));
        
        // Organizer
        if (this.hasProperty("ORGANIZER")) {
            // The MAILTO: prefix is tested in upper case, so the match is case-insensitive.
            // substring(7) strips "mailto:".
            if (null != (curStr = this.getOrganizer().getValue())) {
                if (curStr.toUpperCase().startsWith("MAILTO:")) {
                    curStr = curStr.substring(7);
                    nvpList.add("orgEmail=" + SOCSUtils.urlEncode(curStr));
                }
                else
                    nvpList.add("orgUID=" + SOCSUtils.urlEncode(curStr));
            }
        }
        
        // Percent Completed
        if (!String.valueOf(this.getPercent()).equals("-1"))
            nvpList.add("percent=" + SOCSUtils.urlEncode(Integer.toString(this.getPercent())));
        
        // Priority
        if (!String.valueOf(this.getPriority()).equals("-1"))
            nvpList.add("priority=" + SOCSUtils.urlEncode(Integer.toString(this.getPriority())));
        
        // Recurrence
        if (null != this.getRecurrenceID())
            nvpList.add("rid=" + this.getRecurrenceID().toISO8601());
        else
            nvpList.add("rid=0");
        
        // Sequence
        if (!String.valueOf(this.getSequence()).equals("-1"))
            nvpList.add("sequence=" + SOCSUtils.urlEncode(Integer.toString(this.getSequence())));
        
        // Status
        if (null != (curStr = this.getStatus()))
            nvpList.add("status=" + SOCSUtils.getSOCSStatus(curStr));
        
        // Summary
        if (null != (curStr = this.getSummary()))
            nvpList.add("summary=" + SOCSUtils.urlEncode(curStr));
        
        //uid
        if (null != (curStr = this.getID()))
            nvpList.add("uid=" + SOCSUtils.urlEncode(curStr));
        
        // Uniform Resource Locator
        if (null != (curStr = (String)this.getProperty("URL")))
            nvpList.add("icsUrl=" + SOCSUtils.urlEncode(curStr));
        
        // Due Time
        if (this.getDueTime() !=null)
            nvpList.add("due=" + this.getDueTime().toISO8601());
        
        // Is All Day
        if (this.isAllDay())
            nvpList.add("isAllDay=1");
        else
            nvpList.add("isAllDay=0");
        
        // Duration
        if (this.hasProperty("DURATION")) {
            // toRFC2445() begins with the 9-character label "DURATION:", so substring(9) keeps
            // only the value: "DURATION:PT1H" becomes "PT1H".
            curStr = this.getDuration().toRFC2445().substring(9); // remove the preceding 'DURATION:'
            nvpList.add("duration=" + curStr);
        }
        
        //Attachments
        if (this.hasProperty("ATTACH")) {
            // Each multi-valued field below is joined into one value, with ';' between items and
            // none after the last. For example, attachments a, b and c give "attachments=a;b;c".
            // Attachment values are sent without URL encoding.
            Attach[] attach = this.getAttachments();
            int i,len;
            if (attach !=null) {
                StringBuffer buf = new StringBuffer("");
                len = attach.length;
                for (i=0; i<len; i++) {
                    if (i == len-1)
                        buf.append(attach[i].getValue());
                    else
                        buf.append(attach[i].getValue()+";");
                }
                nvpList.add("attachments=" + buf.toString());
                buf=null;
            }
        }
        
        // Attendee
        if (this.hasProperty("ATTENDEE")) {
            Attendee[] attendees = this.getAttendees();
            int i,len;
            if (attendees !=null) {
                StringBuffer buf = new StringBuffer("");
                len = attendees.length;
                for (i=0; i<len; i++) {
                    // An attendee whose conversion throws PropertiesException is left out of the
                    // joined value.
                    try {
                        if (i == len-1)
                            buf.append(SOCSUtils.parseAttendeeToSOCS(attendees[i]));
                        else
                            buf.append(SOCSUtils.parseAttendeeToSOCS(attendees[i])+";");
                    }
                    catch (PropertiesException ex) {}
                }
                nvpList.add("attendees=" + buf.toString());
                buf=null;
            }
        }
        
        // Categories
        if (this.hasProperty("CATEGORIES")) {
            String[] categories = this.getCategories();
            int i,len;
            if (categories !=null) {
                StringBuffer buf=new StringBuffer("");
                len = categories.length;
                for (i=0; i<len; i++) {
                    // Categories, comments, contacts, related-tos and resources are URL-encoded
                    // item by item. The ';' separators are added after encoding, so they stay
                    // literal.
                    if (i == len-1)
                        buf.append(SOCSUtils.urlEncode(categories[i]));
                    else
                        buf.append(SOCSUtils.urlEncode(categories[i])+";");
                }
                nvpList.add("categories=" + buf.toString());
                buf=null;
            }
        }
        
        // Comments
        if (this.hasProperty("COMMENT")) {
            String[] comments = this.getComments();
            int i,len;
            if (comments !=null) {
                StringBuffer buf=new StringBuffer("");
                len = comments.length;
                for (i=0; i<len; i++) {
                    if (i == len-1)
                        buf.append(SOCSUtils.urlEncode(comments[i]));
                    else
                        buf.append(SOCSUtils.urlEncode(comments[i])+";");
                }
                nvpList.add("comments=" + buf.toString());
                buf=null;
            }
        }
        
        // Contacts
        if (this.hasProperty("CONTACT")) {
            String[] contacts = this.getContacts();
            int i,len;
            if (contacts !=null) {
                StringBuffer buf = new StringBuffer("");
                len = contacts.length;
                for (i=0; i<len; i++) {
                    if (i == len-1)
                        buf.append(SOCSUtils.urlEncode(contacts[i]));
                    else
                        buf.append(SOCSUtils.urlEncode(contacts[i])+";");
                }
                nvpList.add("contacts=" + buf.toString());
                buf=null;
            }
        }
        
        // Exception Dates
        if (this.hasProperty("EXDATE")) {
            DateTime[] exDates = this.getExceptionDates();
            int i,len;
            if (exDates !=null) {
                StringBuffer buf=new StringBuffer("");
                len = exDates.length;
                for (i=0; i<len; i++) {
                    // Exception dates and recurrence dates are sent as toISO8601 strings without
                    // URL encoding.
                    if (i == len-1)
                        buf.append(exDates[i].toISO8601());
                    else
                        buf.append(exDates[i].toISO8601()+";");
                }
                nvpList.add("exdates=" + buf.toString());
                buf=null;
            }
        }
        
        // Exception rules
        if (this.hasProperty("EXRULE")) {
            RecurrencePattern[] exRules = this.getExceptionRules();
            int i,len;
            if (exRules !=null) {
                StringBuffer buf=new StringBuffer("");
                len = exRules.length;
                for (i=0; i<len; i++) {
                    // Each rule is converted by SOCSUtils.parseRecurrencePatternToSOCS before
                    // joining, as the recurrence rules are below.
                    if (i == len-1)
                        buf.append(SOCSUtils.parseRecurrencePatternToSOCS(exRules[i]));
                    else
                        buf.append(SOCSUtils.parseRecurrencePatternToSOCS(exRules[i])+";");
                }
                nvpList.add("exrules=" + buf.toString());
                buf=null;
            }
        }
        
        // RelatedTos
        if (this.hasProperty("RELATED-TO")) {
            String[] relatedTos = this.getRelatedTos();
            int i,len;
            if (relatedTos !=null) {
                StringBuffer buf=new StringBuffer("");
                len = relatedTos.length;
                for (i=0; i<len; i++) {
                    if (i == len-1)
                        buf.append(SOCSUtils.urlEncode(relatedTos[i]));
                    else
                        buf.append(SOCSUtils.urlEncode(relatedTos[i])+";");
                }
                nvpList.add("relatedTos=" + buf.toString());
                buf=null;
            }
        }
        
        // Resources
        if (this.hasProperty("RESOURCES")) {
            String[] resources = this.getResources();
            int i,len;
            if (resources !=null) {
                StringBuffer buf=new StringBuffer("");
                len = resources.length;
                for (i=0; i<len; i++) {
                    if (i == len-1)
                        buf.append(SOCSUtils.urlEncode(resources[i]));
                    else
                        buf.append(SOCSUtils.urlEncode(resources[i])+";");
                }
                nvpList.add("resources=" + buf.toString());
                buf=null;
            }
        }
        
        // Recurrence Dates
        if (this.hasProperty("RDATE")) {
            DateTime[] rDates = this.getRecurrenceDates();
            int i,len;
            if (rDates !=null) {
                StringBuffer buf=new StringBuffer("");
                len = rDates.length;
                for (i=0; i<len; i++) {
                    if (i == len-1)
                        buf.append(rDates[i].toISO8601());
                    else
                        buf.append(rDates[i].toISO8601()+";");
                }
                nvpList.add("rdates=" + buf.toString());
                buf=null;
            }
        }
        
        // Recurrence rules
        if (this.hasProperty("RRULE")) {
            RecurrencePattern[] rRules = this.getRecurrenceRules();
            int i,len;
            if (rRules !=null) {
                StringBuffer buf=new StringBuffer("");
                len = rRules.length;
                for (i=0; i<len; i++) {
                    if (i == len-1)
                        buf.append(SOCSUtils.parseRecurrencePatternToSOCS(rRules[i]));
                    else
                        buf.append(SOCSUtils.parseRecurrencePatternToSOCS(rRules[i])+";");
                }
                nvpList.add("rrules=" + buf.toString());
                buf=null;
            }
        }
        
        // Alarm List
        if (this.hasProperty("ALARM")) {
            // Each alarm adds its own entries, so with several alarms, keys such as
            // alarmDescription repeat in nvpList. The action picks the key for the trigger time:
            // EMAIL uses alarmStart (plus alarmEmails), AUDIO uses alarmAudio, DISPLAY uses
            // alarmPopup and PROCEDURE uses alarmFlashing. An alarm with any other action adds
            // nothing.
            VAlarm[] vAlarms = this.getAlarmComponents();
            if (vAlarms !=null) {
                int i, len = vAlarms.length;
                for (VAlarm vAlarm : vAlarms) {
                    if (null != (curStr = vAlarm.getAction())) {
                           // The action is compared case-sensitively, so "email" in lower case
                           // matches none of the branches.
                           if (curStr.equals("EMAIL")) {
                               Attendee[] emails = vAlarm.getAttendees();
                               if (emails !=null) {
                                   len = emails.length;
                                   // The addresses are joined into one alarmEmails value, ';'
                                   // between them. A non-MAILTO address is left out.
                                   StringBuffer buf = new StringBuffer("");
                                   for (i=0; i<len; i++) {
                                       curStr = emails[i].getValue();
                                       if (curStr.toUpperCase().startsWith("MAILTO:")) {
                                           if (i == len-1)
                                               buf.append(curStr.substring(7));
                                           else
                                               buf.append(curStr.substring(7)+";");
                                       }
                                   }
                                   // This is added whenever the attendee array is non-null, even
                                   // with an empty value when no address has the MAILTO: prefix.
                                   nvpList.add("alarmEmails=" + buf.toString());
                               }
                               if (null != (curStr = vAlarm.getAbsTrigger()))
                                   nvpList.add("alarmStart=" + curStr);
                               else if (null != vAlarm.getTrigger()) {
                                   curStr = SOCSUtils.toEndDate(this.getStartTime(), vAlarm.getTrigger()).toISO8601();
                                   nvpList.add("alarmStart=" + curStr);
                               }
                               if (null != (curStr = vAlarm.getDescription()))
                                   nvpList.add("alarmDescription=" + SOCSUtils.urlEncode(curStr));
                           }
                           else if (curStr.equals("AUDIO")) {
                               // Same trigger rule as for EMAIL, written under alarmAudio.
                               if (null != (curStr = vAlarm.getAbsTrigger()))
                                   nvpList.add("alarmAudio=" + curStr);
                               else if (null != vAlarm.getTrigger()) {
                                   curStr = SOCSUtils.toEndDate(this.getStartTime(), vAlarm.getTrigger()).toISO8601();
                                   nvpList.add("alarmAudio=" + curStr);
                               }
                               if (null != (curStr = vAlarm.getDescription()))
                                   nvpList.add("alarmDescription=" + SOCSUtils.urlEncode(curStr));
                           }
                           else if (curStr.equals("DISPLAY")) {
                               // The same trigger rule again, written under alarmPopup.
                               if (null != (curStr = vAlarm.getAbsTrigger())) {
                                   nvpList.add("alarmPopup=" + curStr);
                               }
                               else if (null != vAlarm.getTrigger()) {
                                   curStr = SOCSUtils.toEndDate(this.getStartTime(), vAlarm.getTrigger()).toISO8601();
                                   nvpList.add("alarmPopup=" + curStr);
                               }
                               if (null != (curStr = vAlarm.getDescription())) {
                                   nvpList.add("alarmDescription=" + SOCSUtils.urlEncode(curStr));
                               }
                           }
                           else if (curStr.equals("PROCEDURE")) {
                               // The PROCEDURE action also follows the trigger rule, under
                               // alarmFlashing.
                               if (null != (curStr = vAlarm.getAbsTrigger())) {
                                   nvpList.add("alarmFlashing=" + curStr);
                               }
                               else if (null != vAlarm.getTrigger()) {
                                   curStr = SOCSUtils.toEndDate(this.getStartTime(), vAlarm.getTrigger()).toISO8601();
                                   nvpList.add("alarmFlashing=" + curStr);
                               }
                               if (null != (curStr = vAlarm.getDescription()))
                                   nvpList.add("alarmDescription=" + SOCSUtils.urlEncode(curStr));
                           }
                       }
                   }
            }
        }
        
        // Method
        if (null != (curStr = this.getMethod())) {
            // Method names map case-insensitively to the powers of two 1, 2, 4, 8, 16 and 32. For
            // example, "publish" gives method=1 and "Counter" gives method=32.
            if (curStr.equalsIgnoreCase("PUBLISH"))
                nvpList.add("method=1");
            else if (curStr.equalsIgnoreCase("REQUEST"))
                nvpList.add("method=2");
            else if (curStr.equalsIgnoreCase("REPLY"))
                nvpList.add("method=4");
            else if (curStr.equalsIgnoreCase("CANCEL"))
                nvpList.add("method=8");
            else if (curStr.equalsIgnoreCase("MOVE"))
                nvpList.add("method=16");
            else if (curStr.equalsIgnoreCase("COUNTER"))
                nvpList.add("method=32");
            else {
                // An unrecognised method name falls back to the same choice as no method: method=2
                // when user is the organizer, otherwise method=4.
                if (SOCSUtils.isUserOrganizer(user, this.getOrganizer()))
                    nvpList.add("method=2");
                else
                    nvpList.add("method=4");
            }
        }
        else {
            // With no METHOD property, the organizer test decides: 2 for the organizer, 4 for
            // anyone else.
            if (SOCSUtils.isUserOrganizer(user, this.getOrganizer()))
                nvpList.add("method=2");
            else
                nvpList.add("method=4");
        }
       // The time zone ID, if one is set, is always the last entry and is not URL-encoded.
       if (null != (curStr = this.getTimeZone()))
            nvpList.add("tzid=" + curStr);
    }
}
