package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.Attach;
import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.PropertiesException;
import com.sun.comclient.calendar.RecurrencePattern;
import com.sun.comclient.calendar.VAlarm;
import com.sun.comclient.calendar.VEvent;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Extends VEvent functionality to provide support for underlying
 * SOCS representation of entities.
 */
public class SOCSEvent extends VEvent {
    /**
     * Identifier of underlying <code>X-JCAPI-ComponentProps</code> which 
     * specifies the <code>METHOD</code> property.
     */
    public static String METHOD = "X-JCAPI-COMPONENTPROPS-METHOD";

    /**
     * Identifier of underlying <code>X-JCAPI-ComponentProps</code> which
     * specifies the <code>TZID</code> property.
     */
    public static String TIMEZONE = "X-JCAPI-COMPONENTPROPS-TZID";

    /* Specifies whether the recurrence rule or dates have changed. */
    private boolean hasRecurrenceChanged = false;

    /**
     * Constructs an <code>SOCSEvent</code> object.
     */
    public SOCSEvent() {
        super();
        hasRecurrenceChanged = false;
    }
    
    /**
     * Constructs a <code>SOCSEvent</code> object from a string containing 
     * <code>SOCSEvent</code> in iCalendar format.
     *
     * @param icalText An iCalendar string containing an <code>SOCSEvent</code>.
     * @exception PropertiesException if the property is improperly formatted.
     */
    public SOCSEvent(String icalText) 
	throws IllegalArgumentException, PropertiesException {
        super(icalText);
    }
    
    /**
     * Constructs a <code>SOCSEvent</code> object with specified start time,
     * end time.
     * 
     * @param start Start date and time of this <code>SOCSEvent</code>.
     * @param end End date and time of this <code>SOCSEvent</code>.
     */
    public SOCSEvent(DateTime start, DateTime end) {
        super(start, end);
        hasRecurrenceChanged = false;
    }
    
    /**
     * Constructs a <code>SOCSEvent</code> object with specified start time,
     * end time and UID.
     * 
     * @param start Start date and time of this <code>SOCSEvent</code>.
     * @param end End date and time of this <code>SOCSEvent</code>.
     * @param uid Global unique object identifier to associate with this 
     *        <code>SOCSEvent</code>.
     */
    public SOCSEvent(DateTime start, DateTime end, String uid) {
        super(start, end, uid);
        hasRecurrenceChanged = false;
    }
    
    /**
     * Constructs a <code>SOCSEvent</code> object with specified start time
     * and UID.
     * 
     * @param start Start date and time of this <code>SOCSEvent</code>.
     * @param uid Global unique object identifier to associate with this
     *        <code>SOCSEvent</code>.
     */
    public SOCSEvent(DateTime start, String uid) {
        super(start, uid);
        hasRecurrenceChanged = false;
    }
    
    /**
     * Constructs a <code>SOCSEvent</code> object with specified uid, start time,
     * end time, summary, and description.
     *
     * @param uid Global unique object identifier to associate with this
     *        <code>SOCSEvent</code>.
     * @param start Start date and time of this <code>SOCSEvent</code>.
     * @param end End date and time of this <code>SOCSEvent</code>.
     * @param summary Summary of this <code>SOCSEvent</code>.
     * @param description Detailed description of this <code>SOCSEvent</code>.
     */
    public SOCSEvent(String uid, DateTime start, DateTime end, 
                     String summary, String description) {
        super(uid, start, end, summary, description);
        hasRecurrenceChanged = false;
    }
    
    /**
     * Constructs a <code>SOCSEvent</code> object with specified start time,
     * end time, summary, and description.
     *
     * @param start Start time of this <code>SOCSEvent</code>.
     * @param end End date and time of this <code>SOCSEvent</code>.
     * @param summary Summary of this <code>SOCSEvent</code>.
     * @param description Detailed description of this <code>SOCSEvent</code>.
     */
    public SOCSEvent(DateTime start, DateTime end, String summary, 
                     String description) {
        super(start, end, summary, description);
	hasRecurrenceChanged = false;
    }

    /**
     * Constructs a <code>SOCSEvent</code> object as a copy of a
     * <code>VEvent</code> object instance.
     *
     * @param vEvent Underlying <code>VEvent</code> object instance 
     *        for this <code>SOCSEvent</code>.
     */
    public SOCSEvent(VEvent vEvent) 
	throws IllegalArgumentException, PropertiesException {
        super(vEvent);
        // The copy carries METHOD and TZID across explicitly, and keeps the recurrence-changed
        // flag only when the source is itself an SOCSEvent; a plain VEvent starts unchanged.
        if (vEvent.hasProperty(METHOD))
            setMethod((String)vEvent.getProperty(METHOD));
        if (vEvent.hasProperty(TIMEZONE))
            setTimeZone((String)vEvent.getProperty(TIMEZONE));
        if (vEvent instanceof SOCSEvent)
            hasRecurrenceChanged = ((SOCSEvent)vEvent).hasRecurrenceChanged();
        else 
            hasRecurrenceChanged = false;
    }

    /**
     * Parses a reader object containing an event in SOCS XML format
     * and returns the first event found.
     *
     * @param reader A reader to parse, containing an event in SOCS XML format.
     * @param defaultTimeZone The default time zone.
     * @return The first <code>VEvent</code> contained in the supplied
     *         input, or <code>null</code> if there is none.
     * @exception IllegalArgumentException when an invalid argument is
     *            passed to <code>SOCSCalendar</code>.
     * @exception PropertiesException if the property is improperly formatted.
     * @exception SAXException if the XML is malformed.
     * @exception IOException if an I/O error occurs.
     */
    public static VEvent parse(Reader reader, TimeZone defaultTimeZone) 
	throws IllegalArgumentException, PropertiesException, SAXException,
	       IOException {
        // Stays null when the parsed calendar holds no events, so callers must check for null.
        VEvent result = null;
        SOCSParser parser = new SOCSParser(defaultTimeZone);
        SOCSResponse response = parser.parse(new InputSource(reader));
        List tmpList = response.getEvents();
        // Only the first event is returned; any further events in the input are ignored.
        if (tmpList.size() > 0)
            result = (VEvent)tmpList.get(0);
        return result;
    }
    
    
    /**
     * Reserved for internal testing purposes.
     */
    public static void main(String[] args) {
        try (FileReader src = new FileReader(args[0])) {
            // Reads at most 2048 characters in a single read, so longer input files are cut off.
            char[] buf = new char[2048];
            int nRead = src.read(buf, 0, 2048);
            VEvent event = parse(new StringReader(new String(buf,0,nRead)),
                                 TimeZone.getDefault());
            System.out.println(event.toRFC2445());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds an exception recurrence rule to this <code>SOCSEvent</code>
     * and marks the recurrence as changed.
     * @param recurPattern Rule used to determine the exception.
     */
    public void addExceptionRule(RecurrencePattern recurPattern) {
	// Public adds count as user edits and set the recurrence-changed flag; the private overload
	// lets loading from the server add rules without setting it.
	addExceptionRule(recurPattern, true);
    }

    /**
     * Adds an exception recurrence rule to this <code>SOCSEvent</code>.
     * @param recurPattern Rule used to determine the exception.
     * @param hasRecurrenceChanged Value to store as the recurrence
     *        changed flag.
     */
    private void addExceptionRule(RecurrencePattern recurPattern,
	    		          boolean hasRecurrenceChanged) {
	// The parent call runs first so the flag is only written once the rule has been added.
	super.addExceptionRule(recurPattern);
	this.hasRecurrenceChanged = hasRecurrenceChanged;
    }

    /**
     * Removes an exception recurrence rule from this <code>SOCSEvent</code>.
     * @param recurPattern Rule to remove.
     */
    public void removeExceptionRule(RecurrencePattern recurPattern) {
        super.removeExceptionRule(recurPattern);
	// Every removal marks the recurrence as changed, whether or not anything was actually removed.
	hasRecurrenceChanged = true;
    }
 
    /**
     * Removes all exception recurrence rules from this <code>SOCSEvent</code>
     */
    public void removeAllExceptionRules() {
        super.removeAllExceptionRules();
	hasRecurrenceChanged = true;
    }
    
    /**
     * Adds an exception date to this <code>SOCSEvent</code>
     * and marks the recurrence as changed.
     * The <code>SOCSEvent</code> will not occur for the specified date.
     * @param exceptionDate Date used to determine the exception.
     */
    public void addExceptionDate(DateTime exceptionDate) {
        // Public add marks the recurrence as changed; loadFromStream uses the private overload
        // with false.
        addExceptionDate(exceptionDate, true);
    }

    /**
     * Adds an exception date to this <code>SOCSEvent</code>.
     * The <code>SOCSEvent</code> will not occur for the specified date.
     * @param exceptionDate Date used to determine the exception.
     * @param hasRecurrenceChanged Value to store as the recurrence
     *        changed flag.
     */
    private void addExceptionDate(DateTime exceptionDate,
	    			  boolean hasRecurrenceChanged) {
        super.addExceptionDate(exceptionDate);
	this.hasRecurrenceChanged = hasRecurrenceChanged;
    }

    /**
     * Removes an exception date from this <code>SOCSEvent</code>.
     * @param exceptionDate Date to remove.
     */
    public void removeExceptionDate(DateTime exceptionDate) {
        super.removeExceptionDate(exceptionDate);
	hasRecurrenceChanged = true;
    }
    
    /**
     * Removes all exception dates from this <code>SOCSEvent</code>
     */
    public void removeAllExceptionDates() {
        super.removeAllExceptionDates();
	hasRecurrenceChanged = true;
    }
    
    /**
     * Adds a recurrence rule to this <code>SOCSEvent</code>
     * and marks the recurrence as changed.
     * @param recurPattern Rule used to determine event recurrences.
     */
    public void addRecurrenceRule(RecurrencePattern recurPattern) {
	// Public add marks the recurrence as changed; loadFromStream uses the private overload with
	// false so server data does not look edited.
	addRecurrenceRule(recurPattern, true);
    }

    /**
     * Adds a recurrence rule to this <code>SOCSEvent</code>.
     * @param recurPattern Rule used to determine event recurrences.
     * @param hasRecurrenceChanged Value to store as the recurrence
     *        changed flag.
     */
    private void addRecurrenceRule(RecurrencePattern recurPattern,
	    			   boolean hasRecurrenceChanged) {
	super.addRecurrenceRule(recurPattern);
	this.hasRecurrenceChanged = hasRecurrenceChanged;
    }

    /**
     * Removes a recurrence rule from this <code>SOCSEvent</code>.
     * @param recurPattern Rule to remove.
     */
    public void removeRecurrenceRule(RecurrencePattern recurPattern) {
        super.removeRecurrenceRule(recurPattern);
	hasRecurrenceChanged = true;
    }
    
    /**
     * Removes all recurrence rules from this <code>SOCSEvent</code>
     */
    public void removeAllRecurrenceRules() {
        super.removeAllRecurrenceRules();
	hasRecurrenceChanged = true;
    }
    
    /**
     * Adds a recurrence date to this <code>SOCSEvent</code>
     * and marks the recurrence as changed.
     * <code>SOCSEvent</code> will recur on the specified date.
     * @param recurDate Date used to determine an event recurrence.
     */
    public void addRecurrenceDate(DateTime recurDate) {
        // Public add marks the recurrence as changed; loadFromStream uses the private overload
        // with false.
        addRecurrenceDate(recurDate, true);
    }

    /**
     * Adds a recurrence date to this <code>SOCSEvent</code>.
     * <code>SOCSEvent</code> will recur on the specified date.
     * @param recurDate Date used to determine an event recurrence.
     * @param hasRecurrenceChanged Value to store as the recurrence
     *        changed flag.
     */
    private void addRecurrenceDate(DateTime recurDate, 
	    			   boolean hasRecurrenceChanged) {
        super.addRecurrenceDate(recurDate);
	this.hasRecurrenceChanged = hasRecurrenceChanged;
    }

    /**
     * Removes a recurrence date from this <code>SOCSEvent</code>.
     * @param recurDate Date to remove.
     */
    public void removeRecurrenceDate(DateTime recurDate) {
        super.removeRecurrenceDate(recurDate);
	hasRecurrenceChanged = true;
    }
    
    /**
     * Removes all recurrence dates from this <code>SOCSEvent</code>
     */
    public void removeAllRecurrenceDates() {
        super.removeAllRecurrenceDates();
	hasRecurrenceChanged = true;
    }

    /**
     * Asserts if recurrence rule or dates has been changed.
     * @return <code>true</code> if the recurrence rule or dates have changed.
     */
    boolean hasRecurrenceChanged() {
	// Package-private; the copy constructor reads it to carry the flag into a new SOCSEvent.
	return hasRecurrenceChanged;
    }
    
    /**
     * Sets the value for the TZID for this <code>SOCSEvent</code>.
     * @param tzid TZID for this <code>SOCSEvent</code>.
     */
    void setTimeZone(String tzid)
    {
	// Stored as an ordinary component property under the TIMEZONE key, so it is copied along with
	// the other properties and written out as tzid by parseToSOCS.
	setProperty(SOCSEvent.TIMEZONE, tzid);
    }
                
    /**
     * Gets the value for the TZID for this <code>SOCSEvent</code>.
     * @return Value for the TZID for this <code>SOCSEvent</code>
     */
    String getTimeZone()
    {
	return (String) getProperty(SOCSEvent.TIMEZONE);
    }
        
    /**
     * Sets the value for the METHOD for this <code>SOCSEvent</code>.
     * @param method METHOD for this <code>SOCSEvent</code>.
     */
    void setMethod(String method)
    {
	// Stored under the METHOD key; parseToSOCS maps it to the numeric method code.
	setProperty(SOCSEvent.METHOD, method);
    }

    /**
     * Gets the value for the METHOD for this <code>SOCSEvent</code>.
     * @return value of METHOD for this <code>SOCSEvent</code>
     */
    String getMethod()
    {
	return (String) getProperty(SOCSEvent.METHOD);
    }

    /**
     * Load the CalendarComponent from a Properties stream object.
     * The Properties stream object contains the CCM key parameters and
     * the essential attributes understood by all CalendarComponents. 
     * The name of the parameter is corresponding server CCM attribute. 
     * Currently, a CCM attribute with multiple values is represented as 
     * ArrayList object. 
     *
     * @param session SOCSSession object of Session to parse separate ics
     *        properties.
     * @param eventProperties Properties stream object.
     * @exception ParseException if property is improperly 
     *	          formatted for this <code>SOCSEvent</code>.
     */
    public void loadFromStream(SOCSSession session, Properties eventProperties)
	throws ParseException 
    {
	TimeZone defaultTZ = null;

	// set the default timezone
        if (session != null) {
	    // The time zone of the calendar store's session takes priority; the SOCSSession's own zone
	    // is used only when that is null.
	    defaultTZ = session.getCalStore().getSession().getTimeZone();
	    if (defaultTZ == null) { 
		defaultTZ = session.getTimeZone();
	    }
	}

	// With a null session the time zone passed on is null.
	loadFromStream(defaultTZ, eventProperties);
    }

    /**
     * Load the CalendarComponent from a Properties stream object, using
     * the given time zone for date values.
     *
     * @param defaultTZ Time zone used to interpret date values.
     * @param eventProperties Properties stream object.
     * @exception ParseException if property is improperly 
     *	          formatted for this <code>SOCSEvent</code>.
     */
    public void loadFromStream(TimeZone defaultTZ, Properties eventProperties)
	throws ParseException 
    {
	String 		key	= null;
	String  	value 	= null;

	// Properties enumeration order is not defined, so no branch below may depend on another key
	// having been handled first, such as START before END.
	Enumeration 	e 	= eventProperties.propertyNames(); 
	while (e.hasMoreElements()) {
	    key = (String)e.nextElement(); 
	    // getProperty returns null when the stored value is not a String, so list and
	    // nested-Properties keys are read again with get() in their own branches.
	    value = eventProperties.getProperty(key);

	    // complex/essential properties
	    if (key.equals("CLASS")) {
	    	try {
		    // Invalid classification, geo, priority, status, attendee and alarm values are skipped
		    // so the event keeps its default rather than failing the whole load.
		    setClassification(value);
		} 
		catch (PropertiesException ex) {
		    // ignore, do nothing use default value
		}
	    }
	    else if (key.equals("CREATED")) {
		setProperty("CREATED", 
			    new DateTime(value, defaultTZ));
	    }
	    else if (key.equals("DESC")) {
		// Description text arrives XML-escaped and is converted to iCalendar escaping before it is
		// stored.
		setDescription(SOCSUtils.xml2icalEscape(value));
	    }
	    else if (key.equals("START")) {
		// All-day is set before the start time so the start is stored on an event already marked
		// all-day.
		if (SOCSUtils.isDateAllDay(value))
		    setAllDay(true); 
		setStartTime(new DateTime(value, defaultTZ));
	    }
	    else if (key.equals("GEO")) {
	    	try {
		    setGeo(value);
		}
		catch (PropertiesException ex) {
		    //ignore do nothing use default value
		}
	    }
	    else if (key.equals("LAST-MOD")) {
		setProperty("LAST-MODIFIED", 
			    new DateTime(value, defaultTZ));
	    }
	    else if (key.equals("LOCATION")) {
		setLocation(value);
	    }
	    else if (key.equals("ORGANIZER")) {
		// ORGANIZER is expected as a nested Properties object; any other value type is ignored.
		Object organizer = eventProperties.get(key);
		if (organizer instanceof Properties) {
		    setOrganizer(SOCSUtils.parseToOrganizer(
				 (Properties)organizer));
		}
	    }
	    else if (key.equals("PRIORITY")) {
	    	try {
		    // Integer.parseInt throws NumberFormatException on a non-numeric value, which the
		    // PropertiesException catch does not handle, so it propagates to the caller.
		    setPriority(Integer.parseInt(value));
		}
		catch (PropertiesException ex) {
		    //ignore do nothing use default value
		}
	    }
	    else if (key.equals("DTSTAMP")) {
		setStamp(new DateTime(value, defaultTZ));
	    }
	    else if (key.equals("SEQUENCE")) {
		// No catch here: a non-numeric SEQUENCE throws NumberFormatException out of the load.
		setSequence(Integer.parseInt(value));
	    }
	    else if (key.equals("STATUS")) {
	    	try {
		    setStatus(value);
		}
		catch (PropertiesException ex) {
		    //ignore do nothing use default value
		}
	    }
	    else if (key.equals("SUMMARY")) {
		setSummary(value);
	    }
	    else if (key.equals("TRANSP")) {
		setProperty("TRANSP", value);
	    }
	    else if (key.equals("UID")) {
		setID(value);
	    }
	    else if (key.equals("URL")) {
		setProperty("URL", value);
	    }
	    else if (key.equals("RECURID")) {
		// The server key RECURID is stored under the iCalendar name RECURRENCE-ID, interpreted in
		// the default time zone.
		setProperty("RECURRENCE-ID", 
			    new DateTime(value, defaultTZ));
	    }

	    // mutual exclusive complex properties
	    else if (key.equals("END")) {
		try {
		    // END and DURATION are alternatives; a rejected value is dropped so the other one can
		    // define the event length.
		    setEndTime(new DateTime(value, defaultTZ));
		}
		// ignore, use DURATION instead
		catch (PropertiesException ex) {
		}
	    }
	    else if (key.equals("DURATION")) {
		try {
		    setDuration (new Duration(value));
		}
		// ignore, use END instead
		catch (PropertiesException ex) {
		}
	    }

	    // set of essential properties
	    else if (key.equals("ATTACH")) {
		// Multi-valued attributes arrive as an ArrayList; any other value type for these keys is
		// silently ignored.
		Object attachment = eventProperties.get(key);
		if (attachment instanceof ArrayList) {
		    ArrayList attachsArr = (ArrayList)attachment;
		    int attachCount = attachsArr.size();
		    for(int i=0; i<attachCount; i++)
		    	addAttachment(SOCSUtils.parseToAttach(
					(Properties)attachsArr.get(i)));
		}
	    }
	    else if (key.equals("ATTENDEE")) {
		Object attendee = eventProperties.get(key);
		if (attendee instanceof ArrayList) {
		    ArrayList attendeeArr = (ArrayList)attendee;
		    int attendeeCount = attendeeArr.size();
		    for(int i=0; i<attendeeCount; i++) {
			Properties prop = (Properties)attendeeArr.get(i); 
			try {
	    		    addAttendee(SOCSUtils.parseToAttendee(prop));
			}
			catch (PropertiesException ex) {
			    // ignore, do nothing use default value
			}
		    }
		}
	    }
	    else if (key.equals("CATEGORIES")) {
		Object categories = eventProperties.get(key);
		if (categories instanceof ArrayList) {
		    ArrayList categoriesArr = (ArrayList)categories;
		    int catCount = categoriesArr.size();
		    for(int i=0; i<catCount; i++)
		    	addCategory((String)categoriesArr.get(i));
		}
	    }
	    else if (key.equals("COMMENT")) {
		Object comments = eventProperties.get(key);
		if (comments instanceof ArrayList) {
		    ArrayList commentsArr = (ArrayList)comments;
		    int commCount = commentsArr.size();
		    for(int i=0; i<commCount; i++)
		    	addComment((String)commentsArr.get(i));
		}
	    }
	    else if (key.equals("CONTACT")) {
		Object contacts = eventProperties.get(key);
		if (contacts instanceof ArrayList) {
		    ArrayList contactsArr = (ArrayList)contacts;
		    int contactCount = contactsArr.size();
		    for(int i=0; i<contactCount; i++)
		    	addContact((String)contactsArr.get(i));
		}
	    }
	    else if (key.equals("EXDATE")) {
		Object exdates = eventProperties.get(key);
		if (exdates instanceof ArrayList) {
		    ArrayList exdatesArr = (ArrayList)exdates;
		    int exdatesCount = exdatesArr.size();
		    for(int i=0; i<exdatesCount; i++) {
		    	String str = (String)exdatesArr.get(i);
		    	// Passes false so that dates loaded from the server do not mark the recurrence as
		    	// changed.
		    	addExceptionDate(
			    new DateTime(str, defaultTZ), false);
		    }
		}
	    }
	    else if (key.equals("EXRULE")) {
		Object exrules = eventProperties.get(key);
		if (exrules instanceof ArrayList) {
		    ArrayList exrulesArr = (ArrayList)exrules;
		    int exrulesCount = exrulesArr.size();
		    for(int i=0; i<exrulesCount; i++) {
		    	String str = (String)exrulesArr.get(i);
		    	// Passes false so that rules loaded from the server do not mark the recurrence as
		    	// changed.
		    	addExceptionRule(
			    new RecurrencePattern(str), false);
		    }
		}
	    }
	    else if (key.equals("REQUEST-STATUS")) {
		Object requeststatus = eventProperties.get(key);
		if (requeststatus instanceof ArrayList) {
		    ArrayList requeststatusArr = (ArrayList)requeststatus;
		    int reqStatusCount = requeststatusArr.size();
		    for(int i=0; i<reqStatusCount; i++)
		    	addRequestStatus((String)requeststatusArr.get(i));
		}
	    }
	    else if (key.equals("RELATED-TO")) {
		Object relatedTo = eventProperties.get(key);
		if (relatedTo instanceof ArrayList) {
		    ArrayList relatedToArr = (ArrayList)relatedTo;
		    int relatedToCount = relatedToArr.size();
		    for(int i=0; i<relatedToCount; i++)
		    	addRelatedTo((String)relatedToArr.get(i));
		}
	    }
	    else if (key.equals("RESOURCES")) {
		Object resources = eventProperties.get(key);
		if (resources instanceof ArrayList) {
		    ArrayList resourcesArr = (ArrayList)resources;
		    int resourceCount = resourcesArr.size();
		    for(int i=0; i<resourceCount; i++)
		    	addResource((String)resourcesArr.get(i));
		}
	    }
	    else if (key.equals("RDATE")) {
		Object rdates = eventProperties.get(key);
		if (rdates instanceof ArrayList) {
		    ArrayList rdatesArr = (ArrayList)rdates;
		    int dateCount = rdatesArr.size();
		    for(int i=0; i<dateCount; i++) {
			String str = (String)rdatesArr.get(i);
			// Passes false so that dates loaded from the server do not mark the recurrence as
			// changed.
			addRecurrenceDate(
			    new DateTime(str, defaultTZ), false);
		    }
		}
	    }
	    else if (key.equals("RRULE")) {
		Object rrules = eventProperties.get(key);
		if (rrules instanceof ArrayList) {
		    ArrayList rrulesArr = (ArrayList)rrules;
		    int rruleCount = rrulesArr.size();
		    for(int i=0; i<rruleCount; i++) {
			String str = (String)rrulesArr.get(i);
			// Passes false so that rules loaded from the server do not mark the recurrence as
			// changed.
			addRecurrenceRule(
			    new RecurrencePattern(str), false);
		    }
		}
	    }
	    else if (key.equals("VALARM")) {
		Object alarm = eventProperties.get(key);
		if (alarm instanceof ArrayList) {
		    ArrayList alarmArr = (ArrayList)alarm;
		    int alarmCount = alarmArr.size();
		    for(int i=0; i<alarmCount; i++) {
			Properties prop = (Properties)alarmArr.get(i);
			try {
	    		    addAlarmComponent(SOCSUtils.parseToVAlarm(prop));
			}
			catch (PropertiesException ex) {
			    // ignore, do nothing use default value
			}
		    }
		}
	    }
	    // other properties
	    else if (value != null) {
		// Unrecognised keys are kept under their server name; entries whose value is not a String
		// have a null value here and are dropped.
		setProperty(key, value);
	    }
	}
    }

    /**
     * Parse the CalendarComponent into an ArrayList of SOCS tags and values. 
     *
     * @param parserValues ArrayList of SOCS tags and values, which is
     *        added to.
     * @param user The user name of the user to which this Calendar belongs.
     */

    public void parseToSOCS(ArrayList parserValues, String user)
    {
	// complex/essential properties
	StringBuffer 		valuesBuf 	= null;
	Attendee[] 		attendee 	= null;

	// convert to SOCS format
	String value = null;

	// Each field is emitted as a "tag=value" string and only when present; free text is
	// URL-encoded while ISO 8601 dates are added as they are.
	if (null != (value = getClassification())) {
	    parserValues.add("icsClass" + "=" + value);   
	}
	if (null != (value = getDescription())) {
	    parserValues.add("desc" + "=" + 
			 SOCSUtils.urlEncode(value));   
	}
	if (getStartTime() != null) {
	    parserValues.add("dtstart" + "=" + 
			     getStartTime().toISO8601());   
	}
	if (null != (value = getGeo())) {
	    parserValues.add("geo"   + "=" + 
			     SOCSUtils.urlEncode(value));   
	}
	if (null != (value = getLocation())) {
	    parserValues.add("location" + "=" + 
			     SOCSUtils.urlEncode(value));   
	}
	if (hasProperty("ORGANIZER")) {
	    if (null != (value = getOrganizer().getValue())) {
		// The prefix is tested in upper case, so "MAILTO:a@b" also matches; substring(7)
		// drops the seven characters of "mailto:", giving "a@b" as orgEmail. Values without that
		// prefix are sent as orgUID.
		if (value.toUpperCase().startsWith("MAILTO:")) {
		    value = value.substring(7);
		    parserValues.add("orgEmail" + "=" + 
				     SOCSUtils.urlEncode(value));
		}
		else {
		    parserValues.add("orgUID" + "=" + 
				     SOCSUtils.urlEncode(value));
		}
	    }
	}
	// A priority of -1 means unset, so the tag is left out; the same rule applies to sequence
	// below.
	if (!(value = Integer.toString(getPriority())).equals("-1")) {
	    parserValues.add("priority" + "=" + 
			     SOCSUtils.urlEncode(value));   
	}
	if (null != getRecurrenceID()) {
	    parserValues.add("rid" + "=" + 
		    	     getRecurrenceID().toISO8601());
	}
	else {
	    // The server always receives rid; 0 stands for an event that is not a recurrence instance.
	    parserValues.add("rid" + "=0" );
	}
	if (!(value = Integer.toString(getSequence())).equals("-1")) {
	    parserValues.add("sequence" + "=" + 
			     SOCSUtils.urlEncode(value)); 
	}
	if (null != (value = getStatus())) {
	    parserValues.add("status" + "=" + 
			     SOCSUtils.getSOCSStatus(value));	 
	}
	if (null != (value = getSummary())) {
	    parserValues.add("summary" + "=" + 
			     SOCSUtils.urlEncode(value));
	}
	if (null != (value = getID())) {
	    parserValues.add("uid" + "=" + 
			     SOCSUtils.urlEncode(value));
	}
	if (null != (value = (String)getProperty("URL"))) {
	    parserValues.add("icsUrl" + "=" + 
			     SOCSUtils.urlEncode(value));
	}

	// mutual exclusive complex properties
	// put DTEND, falling back to DTSTART
	if (getEndTime() != null) {
	    // dtend is always sent when a start exists: the end time if set, otherwise the start time,
	    // giving a zero-length event.
	    parserValues.add("dtend" + "=" + 
		    	     getEndTime().toISO8601());
	}
	else if (getStartTime() != null) {
	    parserValues.add("dtend" + "=" + 
		    	     getStartTime().toISO8601());
	}

        // isAllDay is always sent, as 1 or 0.
        if (this.isAllDay()) {
	    parserValues.add("isAllDay" + "=1");
        }
        else {
	    parserValues.add("isAllDay" + "=0");
        }

	// set of essential properties
	if (hasProperty("DURATION")) {
	    // Drops the first 9 characters of the iCalendar text, the length of "DURATION:"; for
	    // example "DURATION:PT1H" becomes "PT1H".
	    value = getDuration().toRFC2445().substring(9);
	    parserValues.add("duration" + "=" + value);
	}
	if (hasProperty("ATTACH")) {
	    Attach[] attachment = getAttachments();
	    if (attachment != null) {
		// Values are joined with ";" and no trailing separator: three attachments a, b, c give
		// "attachments=a;b;c".
		valuesBuf = new StringBuffer("");
	    	int attachCount = attachment.length;
		for(int i=0; i < attachCount; i++) {
		    if (i == (attachCount - 1))
			valuesBuf.append(attachment[i].getValue());
		    else
			valuesBuf.append(attachment[i].getValue() + ";");
		}
		value = valuesBuf.toString();
	    	parserValues.add("attachments" + "=" 
			         + value);
	    }
	}
	if (hasProperty("ATTENDEE")) {
	    attendee = getAttendees();
	    if (attendee != null) {
		valuesBuf = new StringBuffer("");
	    	int attendeeCount = attendee.length;
		for(int i=0; i < attendeeCount; i++)
		{
		   // An attendee that cannot be converted is left out of the list rather than aborting the
		   // whole conversion.
		   try {
		       if (i == (attendeeCount - 1)) {
	                   valuesBuf.append(SOCSUtils.parseAttendeeToSOCS(
							attendee[i]));
		       }
		       else {
			   valuesBuf.append(
				SOCSUtils.parseAttendeeToSOCS(attendee[i]) + ";");
		       }
		   }
    		   catch (PropertiesException ex) {
			// ignore, skip this attendee
    		   }
		}
		value = valuesBuf.toString();
	    	parserValues.add("attendees" + "=" + 
			         value);
	    }
	}
	if (hasProperty("CATEGORIES")) {
	    String[] categories = getCategories();
	    if (categories != null) {
		// Each category is URL-encoded before joining, so a ";" inside a value cannot be read as a
		// separator; comments, contacts, related-tos and resources follow the same rule.
		valuesBuf = new StringBuffer("");
	    	int categoriesCount = categories.length;
		for(int i=0; i < categoriesCount; i++) {
		    if (i == (categoriesCount - 1)) {
		    	valuesBuf.append(SOCSUtils.urlEncode(categories[i]));
		    }
		    else {
		    	valuesBuf.append(SOCSUtils.urlEncode(categories[i]) + ";");
		    }
		}
		value = valuesBuf.toString();
		parserValues.add("categories" + "=" 
			        + value);
	    }
	}
	if (hasProperty("COMMENT")) {
	    String[] comments = getComments();
	    if (comments != null) {
		valuesBuf = new StringBuffer("");
	    	int commentsCount = comments.length;
		for(int i=0; i < commentsCount; i++) {
		    if (i == (commentsCount - 1)) {
		    	valuesBuf.append(SOCSUtils.urlEncode(comments[i]));
		    }
		    else {
		    	valuesBuf.append(SOCSUtils.urlEncode(comments[i]) + ";");
		    }
		}
		value = valuesBuf.toString();
		parserValues.add("comments" + "=" 
			        + value);
	    }
	}
	if (hasProperty("CONTACT")) {
	    String[] contacts = getContacts();
	    if (contacts != null) {
		valuesBuf = new StringBuffer("");
	    	int contactsCount = contacts.length;
		for(int i=0; i < contactsCount; i++) {
		    if (i == (contactsCount - 1)) {
			valuesBuf.append(SOCSUtils.urlEncode(contacts[i]));
		    }
		    else {
			valuesBuf.append(SOCSUtils.urlEncode(contacts[i]) + ";");
		    }
		}
		value = valuesBuf.toString();
		parserValues.add("contacts" + "=" 
			        + value);
	    }
	}
	if (hasProperty("EXDATE")) {
	    DateTime[] exdates = getExceptionDates();
	    if (exdates != null) {
		// Dates are joined in ISO 8601 form, for example "exdates=d1;d2".
		valuesBuf = new StringBuffer("");
	    	int exdatesCount = exdates.length;
		for(int i=0; i < exdatesCount; i++) {
		    if (i == (exdatesCount - 1)) {
		    	valuesBuf.append(exdates[i].toISO8601());
		    }
		    else {
		    	valuesBuf.append(exdates[i].toISO8601() + ";");
		    }
		}
		value = valuesBuf.toString();
		parserValues.add("exdates" + "=" 
			        + value);
	    }
	}
	if (hasProperty("EXRULE")) {
	    RecurrencePattern[] exrules = getExceptionRules();
	    if (exrules != null) {
		valuesBuf = new StringBuffer("");
	    	int exrulesCount = exrules.length;
		for(int i=0; i < exrulesCount; i++) {
		    if (i == (exrulesCount - 1)) {
			// Rules are converted to the server's recurrence syntax before joining with ";".
			valuesBuf.append(SOCSUtils.parseRecurrencePatternToSOCS(
							    exrules[i]));
		    }
		    else {
			valuesBuf.append(
		    	    SOCSUtils.parseRecurrencePatternToSOCS(exrules[i]) 
							  + ";");
		    }
		}
		value = valuesBuf.toString();
		parserValues.add("exrules" + "=" + value);
	    }
	}
	if (hasProperty("RELATED-TO")) {
	    String[] relatedTos = getRelatedTos();
	    if (relatedTos != null) {
		valuesBuf = new StringBuffer("");
	    	int relatedTosCount = relatedTos.length;
		for(int i=0; i < relatedTosCount; i++) {
		    if (i == (relatedTosCount - 1)) {
		    	valuesBuf.append(SOCSUtils.urlEncode(relatedTos[i]));
		    }
		    else {
		    	valuesBuf.append(SOCSUtils.urlEncode(relatedTos[i]) + ";");
		    }
		}
		value = valuesBuf.toString();
		parserValues.add("relatedTos" + "=" 
			         + value);
	    }
	}
	if (hasProperty("RESOURCES")) {
	    String[] resources = getResources();
	    if (resources != null) {
		valuesBuf = new StringBuffer("");
	    	int resourcesCount = resources.length;
		for(int i=0; i < resourcesCount; i++) {
		    if (i == (resourcesCount - 1)) {
		    	valuesBuf.append(SOCSUtils.urlEncode(resources[i]));
		    }
		    else {
		    	valuesBuf.append(SOCSUtils.urlEncode(resources[i]) + ";");
		    }
		}
		value = valuesBuf.toString();
		parserValues.add("resources" + "=" 
			         + value);
	    }
	}
	if (hasProperty("RDATE")) {
	    DateTime[] rdates = getRecurrenceDates();
	    if (rdates != null) {
		valuesBuf = new StringBuffer("");
	    	int rdatesCount = rdates.length;
		for(int i=0; i < rdatesCount; i++) {
		    if (i == (rdatesCount - 1)) {
			valuesBuf.append(rdates[i].toISO8601());
		    }
		    else {
			valuesBuf.append(rdates[i].toISO8601() + ";");
		    }
		}
		value = valuesBuf.toString();
		parserValues.add("rdates" + "=" 
			        + value);
	    }
	}
	if (hasProperty("RRULE")) {
	    RecurrencePattern[] rrules = getRecurrenceRules();
	    if (rrules != null) {
		valuesBuf = new StringBuffer("");
	    	int rrulesCount = rrules.length;
		for(int i=0; i < rrulesCount; i++) {
		    if (i == (rrulesCount - 1)) {
			valuesBuf.append(SOCSUtils.parseRecurrencePatternToSOCS(
							    rrules[i]));
		    }
		    else {
			valuesBuf.append(
		    	    SOCSUtils.parseRecurrencePatternToSOCS(rrules[i]) 
							  + ";");
		    }
		}
		value = valuesBuf.toString();
		parserValues.add("rrules" + "=" + value);
	    }
	}
	if (hasProperty("ALARM")) {
	    VAlarm[] valarm = getAlarmComponents();
	    if (valarm != null) {
		for (int i = 0; i < valarm.length; i++) {

		    // Alarms with no action are skipped; the action selects the tag for the trigger: EMAIL
		    // gives alarmStart, AUDIO alarmAudio, DISPLAY alarmPopup and PROCEDURE alarmFlashing.
		    if (null != (value = valarm[i].getAction())) {		
			if (value.equals("EMAIL")) {
		            attendee = valarm[i].getAttendees();
		            if (attendee != null) {
			        int attendeeCount = attendee.length;
				// The addresses are joined into one alarmEmails value, ';' between them.
				valuesBuf = new StringBuffer("");
		    	        for(int j=0; j < attendeeCount; j++) {
				    // The "MAILTO:" prefix is tested in upper case, so it matches in any case.
				    value = attendee[j].getValue();
				    if (value.toUpperCase().startsWith("MAILTO:")) {
				        if (j == (attendeeCount - 1)) {
		    		            valuesBuf.append(value.substring(7));
				        }
				        else {
		    		            valuesBuf.append(value.substring(7) + ";");
				        }
				    }
				}
			        value = valuesBuf.toString();
		    	        parserValues.add("alarmEmails" + "=" + value); 
			    }
			    // An absolute trigger is sent as it is; otherwise a relative trigger is turned
			    // into an absolute time by applying it to the event start.
			    if (null != (value = valarm[i].getAbsTrigger())) {
		    	        parserValues.add("alarmStart" + "=" + value);
			    }
			    else if (null != valarm[i].getTrigger()) {
		    	        parserValues.add("alarmStart" + "=" + 
				    	SOCSUtils.toEndDate(getStartTime(), 
					    		    valarm[i].getTrigger()).toISO8601());
			    }	
			    if (null != (value = valarm[i].getDescription())) {
		    	        parserValues.add("alarmDescription" + "=" + 
						 	SOCSUtils.urlEncode(value));
			    }
			}
			else if (value.equals("AUDIO")) {
			    if (null != (value = valarm[i].getAbsTrigger())) {
		    	        parserValues.add("alarmAudio" + "=" + value);
			    }
			    else if (null != valarm[i].getTrigger()) {
		    	        parserValues.add("alarmAudio" + "=" + 
				    	SOCSUtils.toEndDate(getStartTime(), 
					    		    valarm[i].getTrigger()).toISO8601());
			    }
			    if (null != (value = valarm[i].getDescription())) {
		    	        parserValues.add("alarmDescription" + "=" + 
						 	SOCSUtils.urlEncode(value));
			    }
			}
			else if (value.equals("DISPLAY")) {
			    if (null != (value = valarm[i].getAbsTrigger())) {
		    	        parserValues.add("alarmPopup" + "=" + value);
			    }
			    else if (null != valarm[i].getTrigger()) {
		    	        parserValues.add("alarmPopup" + "=" + 
				    	SOCSUtils.toEndDate(getStartTime(), 
					    		    valarm[i].getTrigger()).toISO8601());
			    }
			    if (null != (value = valarm[i].getDescription())) {
		    	        parserValues.add("alarmDescription" + "=" + 
						 	SOCSUtils.urlEncode(value));
			    }
			}
			else if (value.equals("PROCEDURE")) {
			    if (null != (value = valarm[i].getAbsTrigger())) {
		    	        parserValues.add("alarmFlashing" + "=" + value);
			    }
			    else if (null != valarm[i].getTrigger()) {
		    	        parserValues.add("alarmFlashing" + "=" + 
				    	SOCSUtils.toEndDate(getStartTime(), 
					    		    valarm[i].getTrigger()).toISO8601());
			    }
			    if (null != (value = valarm[i].getDescription())) {
		    	        parserValues.add("alarmDescription" + "=" + 
						 	SOCSUtils.urlEncode(value));
			    }
			}
		    }
		}
	    }
	}

        // Method codes are powers of two: PUBLISH 1, REQUEST 2, REPLY 4, CANCEL 8, MOVE 16,
        // COUNTER 32. The match ignores case.
        String method = getMethod();
        if (null != method) {
     	// PUBLISH = 1;
     	// REQUEST = 2;
     	// REPLY = 4;
     	// CANCEL = 8;
     	// MOVE =16;
     	// COUNTER = 32;
            if (method.equalsIgnoreCase("PUBLISH"))
    	        parserValues.add("method" + "=1"); 
	    else if (method.equalsIgnoreCase("REQUEST"))
    	        parserValues.add("method" + "=2"); 
	    else if (method.equalsIgnoreCase("REPLY"))
    	        parserValues.add("method" + "=4"); 
	    else if (method.equalsIgnoreCase("CANCEL"))
    	        parserValues.add("method" + "=8"); 
	    else if (method.equalsIgnoreCase("MOVE"))
    	        parserValues.add("method" + "=16"); 
	    else if (method.equalsIgnoreCase("COUNTER"))
    	        parserValues.add("method" + "=32"); 
	    else {
		// unknown METHOD: use organizer to determine default method
		if (SOCSUtils.isUserOrganizer(user, getOrganizer())) 
    	            parserValues.add("method" + "=2"); 
		else
    	            parserValues.add("method" + "=4"); 
	    }
        }
	else {
	    // no METHOD: use organizer to determine default method
	    if (SOCSUtils.isUserOrganizer(user, getOrganizer())) 
    	        parserValues.add("method" + "=2"); 
	    else
    	        parserValues.add("method" + "=4"); 
	}

	// tzid is sent only when a TZID property was set on this event.
	if (null != (value = getTimeZone())) {
	    parserValues.add("tzid" + "=" + value);
        }
    }
}
