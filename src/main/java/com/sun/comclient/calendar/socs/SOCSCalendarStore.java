package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.CalendarSession;
import com.sun.comclient.calendar.CalendarStore;
import com.sun.comclient.calendar.CalendarStoreException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.MissingPropertiesException;
import com.sun.comclient.calendar.VFreeBusy;

import java.io.BufferedReader;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This concrete class implements the abstract class <code>CalendarStore</code>.
 * It basically defines a calendar store in terms of <code>WCAP based Sun One Calendar Store</code>. 
 */
public class SOCSCalendarStore extends CalendarStore
{
    /**
     * Null until the first login; disconnect() sets it back to null, and getSOCSSession() logs in
     * again lazily when it is null.
     */
    SOCSSession socsSession = null;
        
    /**
     * The only two content types that export and import accept. They are compared
     * case-insensitively, and a null type falls back to this iCalendar type.
     */
    private static String ICAL_FORMAT_TYPE = "text/calendar"; 
    private static String XML_FORMAT_TYPE = "text/xml"; 
    
    /**
     * Constructor. 
     */
    public SOCSCalendarStore(CalendarSession session)
    {
        super(session);
    }
    
    /**
     * Computes and returns the service URL to be used for 'login' from the specified
     * service parameters. Eg. host, port, user name, user password.
     * @param host Host on which the service is running
     * @param port Port at the host, service is listening on
     * @param userName Name of the 'service' user
     * @param userPassword Password of the 'service' user
     * @return String  
     * @throws MissingPropertiesException
     */    
    protected String constructServiceURL(String host, int port, String userName, String userPassword)
                                                  throws MissingPropertiesException
    {
        String protocol = "http";
        URL url = null;
        if (null == host)
            throw new MissingPropertiesException("Calendar Server host name is missing");
        try{
            // A null host was rejected above, so a MalformedURLException here comes only from the
            // URL constructor, and it is reported as a missing property.
            url = new URL(protocol, host, port, "");
        }catch(MalformedURLException e){
            throw new MissingPropertiesException(e.getMessage());
        }

		// If user name & password are passed and the session does not have 
		// user name & password properties (eg. when the store was just created
		// without passing session properties for user name and password &
		// user name and password are passed to connect (or) an anonymous 
		// connection is created and later a session is being established) 
		// store the user name & password in the session, so that the anonymous 
		// login is automagically coverted to a non-anonymous login.            
        
        if (this.getSession().getProperty("cal.user") == null && userName != null) {
            this.getSession().setProperty("cal.user", userName);
        }   
        if (this.getSession().getProperty("cal.password") == null && userPassword != null) {
            this.getSession().setProperty("cal.password", userPassword);
        }   
        
        // Side effect: the session may have gained cal.user and cal.password before this returns.
        // createAnonOrSessionReq passes nulls, so its calls never add credentials.
        return url.toString();
    }
    
    /**
     * Connect to the Calendar service in an authenticated or anonymous manner 
     * based on whether user name and password has been set (or not) in the 
     * session.<BR>
     * A valid session cannot be established if the -<BR>
     *		<li>Server sends unknown host name or connection is refused.</li>
     *		<li>User name or password is invalid.</li>
     * @param serviceURL    String : Service URL specification
     *
     * @throws  			CalendarStoreException
     */
    public void connect(String serviceURL) throws CalendarStoreException
    {
        super.serviceUrl = serviceURL;
        
        // Use this method to create a valid socs session.
        makeValidSOCSSession();
        
        // Store preferences (obtained from the server) into cs session
        // in order to be used by the client to decide the timezone context, 
        // default reminder etc. in order to display the events in proper form.
        if(getSession().getProperty("cal.preferredTimezone") == null) {
            // The time zone is taken from the server only when the client has not already set one,
            // so a client-chosen zone is kept.
            if(getSOCSSession().getPreference("icsTimezone")!=null){
                getSession().setProperty("cal.preferredTimezone", getSOCSSession().getPreference("icsTimezone"));
            }
        } else {
            // A zone the client set is handed to the SOCS session.
            getSOCSSession().setTimeZone(TimeZone.getTimeZone(getSession().getProperty("cal.preferredTimezone").trim()));
        }
        
        // Store where the alert should be delivered.
        // The client should parse the string and find if it contains any e-mail id inorder to deliver alarm
        // via e-mail.
        if(getSOCSSession().getPreference("ceDefaultAlarmEmail")!=null)
            getSession().setProperty("cal.reminderAddresses", getSOCSSession().getPreference("ceDefaultAlarmEmail"));
            
        // Store the clock format for the system.
        if(getSOCSSession().getPreference("ceClock")!=null)
            getSession().setProperty("cal.clock", getSOCSSession().getPreference("ceClock"));
            
        // Store the default amount of time before event for alarm to start, 
        if(getSOCSSession().getPreference("ceDefaultAlarmStart")!=null)
            getSession().setProperty("cal.defaultAlarmStart", getSOCSSession().getPreference("ceDefaultAlarmStart"));
        
        // Store the order in which the day, month and year should appear when
        // dates are rendered.
        if(getSOCSSession().getPreference("ceDateOrder")!=null)
            getSession().setProperty("cal.dateOrder", getSOCSSession().getPreference("ceDateOrder"));
            
         // Store the value of the date separator
         if(getSOCSSession().getPreference("ceDateSeparator")!=null)
            getSession().setProperty("cal.dateSeparator", getSOCSSession().getPreference("ceDateSeparator"));
            
         // Store the default view.
         if(getSOCSSession().getPreference("ceDefaultView")!=null)
            getSession().setProperty("cal.defaultView", getSOCSSession().getPreference("ceDefaultView"));
             
        // Store the start time of the work day.
        if(getSOCSSession().getPreference("ceDayHead")!=null)
            getSession().setProperty("cal.dayStart", getSOCSSession().getPreference("ceDayHead")); 
            
        // Store the end time of the work day.
        if(getSOCSSession().getPreference("ceDayTail")!=null)
            getSession().setProperty("cal.dayEnd", getSOCSSession().getPreference("ceDayTail"));
        
        // Store the first day of week
        if(getSOCSSession().getPreference("icsFirstDay")!=null)
            getSession().setProperty("cal.firstDayOfWeek", getSOCSSession().getPreference("icsFirstDay")); 
    }
    
    /**
     * Disconnect from the Calendar Store. 
     */
    public void disconnect() throws CalendarStoreException
    {
        // A repeated call is a no-op. Clearing the field makes the next getSOCSSession() perform a
        // fresh login.
        if(null!=socsSession)
        {   
            socsSession.logout();
            socsSession = null;
        }
    }
    
    /**
     * Check if it is connected to the backend service. 
     * A session(valid/anonymous) is established when 'connect' method is called.
     */
    public boolean isConnected()
    { 
        // Connected means a session object exists and reports itself valid. A logged-out or
        // expired session counts as not connected.
        if(socsSession==null) {
            return false;
        }
        if(socsSession.isValid())
        {
            return true;
        }
        return false;
    }
    
    /**
     * Get the definition (calendar object) for the default calendar and all its
     * sub-ordinate calendars among the subscribed calendars.
     *  
     * @return ICalendar[] the default calendar and its sub-ordinate calendars
     * @throws CalendarStoreException
     */  
    public ICalendar[] getCalendars() throws CalendarStoreException
    {
        // Collects only the default calendar and calendars whose id is the default id followed by
        // ":". The result is empty, not null, when nothing matches.
        Vector    collection = new Vector();
        ICalendar subCal     = null;
        String  mainCalName  = null;
        
        // Get the main calendar identification
        try
        {
            // Rethrown unchanged. If no session exists yet, this call may first trigger a login.
            mainCalName = getDefaultCalendarId();
        }catch(CalendarStoreException e){
           throw e;
        }
        
        // mainCalName can be "jdoe" or "jdoe:resource"
    	// subCalName is of the form "jdoe:calendar#name" 
    	// subCalName is of the form "jdoe#name" 
        // The below code makes sure, after parsing subCalName it returns the same mainCalName

       
        // get all the subscribed calendars
        Vector  subCals = null;        
        subCals = getSOCSSession().getSubscribedCalendars(); 
        for (int i=0; i<subCals.size(); i++) {            
            subCal = (ICalendar)subCals.elementAt(i);
            // The prefix test alone would also accept ids such as "jdoe2" for main id "jdoe". The
            // inner checks narrow it to an exact match or a "jdoe:..." form. Note that the
            // exact-match check compares against the untrimmed name.
            if(subCal.getCalID().startsWith(mainCalName.trim())) {
                
                if(subCal.getCalID().equals(mainCalName)){
                    collection.addElement(subCal);
                } else if (subCal.getCalID().startsWith(mainCalName + ":")) {
                    collection.addElement(subCal);
                }
           }
        }

        subCal = null;
        // copyInto keeps the subscription order reported by the session.
        ICalendar[]  resultArray = new ICalendar[collection.size()];
        collection.copyInto(resultArray);
        return resultArray;
    }

    /**
     * Get a list of calendar ids of all subscribed calendars.
     *  
     * @return String[] array of String, each being a calendar id of a subscribed calendar
     * @throws CalendarStoreException
     */  
    public String[] getSubscribedCalenders() throws CalendarStoreException
    {
        Vector    subCals = null;        
        subCals = getSOCSSession().getSubscribedCalendars(); 
        // The array length equals the subscription count, so an empty subscription list yields an
        // empty array.
        String[]  resultArray = new String[subCals.size()];
        
        for (int i=0; i<resultArray.length; i++) {            
            resultArray[i] = ((ICalendar)subCals.elementAt(i)).getCalID();
        }
        
        return resultArray;
    }

    /**
     * Verify and return the specified calendar.
     * 
     * @param String The calendar id to be verified
     * @return  String Calendar id if it successfully verifies the calendar id specified, 
     *          otherwise returns NULL.
     * @throws CalendarStoreException
     */  
    public String verifyCalendarId(String calId) throws CalendarStoreException
    {
        // A null id fails fast with INVALID_CALID before any server call is made.
        if (calId == null)
        	throw new CalendarStoreException("Invalid Calendar ID: "+calId, SOCSException.INVALID_CALID);

        // Fetch the specified main calendar including sub-ordinate calendars details
        try
        { 
            // At most the first match is used. The returned id is the one carried by the found
            // calendar object, and null means no calendar matched.
            Vector calColl = getSOCSSession().searchForCalendars(calId, 0, 1);

		    // Since the number of calendars fetched is 1 (might be some resource calendar)
        	if (calColl.size() > 0) 
            {       			          
            	return ((ICalendar)calColl.elementAt(0)).getCalID();
            }            
        		
            // Since it has reached here, it cannot find it.
            return null;
            
        }catch(CalendarStoreException e){
           throw e;
        }
    }
    
    /**
     * Get the id of the default (main) calendar 
     * @return String Calendar id of the default (main) calendar
     * @throws CalendarStoreException if the default calendar cannot be obtained
     */
    protected String getDefaultCalendarId() throws CalendarStoreException
    {
        try
        { 
            return getSOCSSession().getDefaultCalendar();
        }catch(CalendarStoreException e){
           throw e;
        }
    }
    
    /**
     * Load a calendar from the store that does not already exists in the store.
     * Basically creates an in-memory instance of the Calendar within the local 
     * application context. 
     * 
     * @param String The calendar id to be loaded
     * @return ICalendar The <code>ICalendar</code> object
     * @throws CalendarStoreException
     */  
    protected ICalendar loadCalendar(String calId) throws CalendarStoreException
    {
    	if (calId == null)
    		throw new CalendarStoreException("Invalid Calendar ID: "+calId, SOCSException.INVALID_CALID);
        // No server call happens here; only an in-memory SOCSCalendar bound to this store is
        // built.
        return new SOCSCalendar(this, calId);
    }
    
    /**
     * Search for any calendar that match the specified search string.
     * 
     * @param String String to be searched for
     * @return ICalendar[] Array of ICalendar objects that satisfies the search
     * @throws CalendarStoreException
     */  
    public ICalendar[] searchCalendars(String str,int type, int searchType) throws CalendarStoreException
    {
        // The result stays null when the session returns a null collection; otherwise the array
        // may be empty.
        ICalendar[] calList = null;
        Vector calColl;
        
		// Fetch the specified main calendar including sub-ordinate calendars details
        try
        { 
            calColl = getSOCSSession().searchForCalendars(str, type, searchType);
        }catch(CalendarStoreException e){
           throw e;
        }

        if(calColl!= null)
        {
            calList = new ICalendar[calColl.size()];
            calColl.copyInto(calList);	
        }
		    
    	return calList; 
    }
    
    /**
     * Unload a calendar from the store.
     * Only validates the calendar id.
     * 
     * @param String The calendar id to be unloaded
     * @throws CalendarStoreException
     */  
    protected void unloadCalendar(String calId) throws CalendarStoreException
    {
    	// Unloading does nothing beyond the null check.
    	if (calId == null)
    		throw new CalendarStoreException("Invalid Calendar ID: "+calId, SOCSException.INVALID_CALID);
    }
    
    /**
     * Create a calendar in the store and refresh the calendar list 
     * Essentially makes a WCAP connection and creates a calendar.
     * 
     * @param String The calendar id to be created
     * @return ICalendar The <code>ICalendar</code> object
     * @throws CalendarStoreException
     */  
    public ICalendar createCalendar(String calId) throws CalendarStoreException
    {
        return createCalendar(calId, null);
    }
    
    /**
     * Create a calendar in the store with the specified properties and 
     * refresh the calendar list 
     * Essentially makes a WCAP connection and creates a calendar.
     * 
     * @param String The calendar id to be created
     * @param Properties Any properties of the new calendar
     * @return ICalendar The <code>ICalendar</code> object
     * @throws CalendarStoreException
     */  
    public ICalendar createCalendar(String calId, Properties props) throws CalendarStoreException
    {
    	// Creation is delegated to the session. props may be null, as the one-argument overload
    	// passes.
    	ICalendar           calendarInst   = null;
        if (calId == null)
    		throw new CalendarStoreException("Invalid Calendar ID: "+calId, SOCSException.INVALID_CALID);
    	try
        {        	
        	calendarInst =  getSOCSSession().createCalendar(calId, props);
        }catch(CalendarStoreException e){
           throw e;
        }
        return calendarInst;
    }
    
    /**
     * Delete the specified calendar from the store.
     * Essentially makes a WCAP connection and deletes the calendar.
     *  
     * @param String The calendar id to be deleted 
     * @throws CalendarStoreException
     */  
    public void deleteCalendar(String calId) throws CalendarStoreException
    {
        // do some input validations
   		if (calId == null)
    		throw new CalendarStoreException("Invalid Calendar ID: "+calId, SOCSException.INVALID_CALID);
    	
   		try
        {
    		getSOCSSession().deleteCalendar(calId);
        }catch(CalendarStoreException e){
           throw e;
        }    		
    }
    
    /**
     * Export the events and todos of a calendar with all involved entities 
     * (organizer, attendees, participants etc) in a specific content type,
     * Essentially makes a WCAP connection and fetches the data.
     * 
     * @param String The calendar id to be exported
     * @param DateTime Start date time from which the events are to be fetched
     * @param DateTime End date time before which the events are to be fetched
     * @param String Content Type - MIME specification
     * @returns BufferedReader Handle to read all the data to export
     * @throws CalendarStoreException
     */  
    public BufferedReader exportCalendar(String calId, 
                                        DateTime reqdStartDateTime, 
                                        DateTime reqdEndDateTime, 
                                        String contentType ) throws CalendarStoreException
    {
    	BufferedReader br = null;
    	SOCSRequest tmpRequest = null;
    	if(calId == null)
    		throw new CalendarStoreException("Illegal Calendar ID: "+calId+" ", SOCSException.INVALID_CALID);
        // Host null and port -1 mean: reuse the logged-in session if one exists, otherwise send an
        // anonymous request to the session's default host and port.
        tmpRequest = createAnonOrSessionReq(null, -1);
        if (tmpRequest == null) {
            throw new CalendarStoreException("Unable to export calendar " 
                + " because, either a valid session doesnot exist or could not connect to backend service", 
                                SOCSException.UNKNOWN_MISC_ERROR);
        }
          
        // The request is built before the content type is checked, so a bad type is reported only
        // after a request object exists.
        if (contentType == null){
            contentType = ICAL_FORMAT_TYPE;
        }
        else if (!(contentType.equalsIgnoreCase(ICAL_FORMAT_TYPE) ||
                    contentType.equalsIgnoreCase(XML_FORMAT_TYPE))) {
            throw new CalendarStoreException("Invalid Content Format specified: "+contentType, 
                                        SOCSException.ILLEGAL_ARGUMENT);
        }
        try
        {
            // SOCSException is converted, keeping its error number, so callers see
            // CalendarStoreException codes.
            br = tmpRequest.exportCalendar(calId, reqdStartDateTime, reqdEndDateTime, contentType);
        }catch(SOCSException e){
            
           throw new CalendarStoreException("Failed to export calendar. "+ e.getMessage(), e.getError());
        }    		
    	return br;
    }
    
    /**
     * Export the events and todos of a calendar with all involved entities 
     * (organizer, attendees, participants etc) in a specific content type,
     * Essentially makes a WCAP connection and fetches the data.
     * 
     * @param String The calendar id to be exported
     * @param DateTime Start date time from which the events are to be fetched
     * @param DateTime End date time before which the events are to be fetched
     * @param String Content Type - MIME specification
     * @param String Host name of the service
     * @param int Port of the service 
     * @returns  BufferedReader Handle to read all the data to export
     * @throws CalendarStoreException
     */  
    public BufferedReader exportCalendar(String calId, 
                                        DateTime reqdStartDateTime, 
                                        DateTime reqdEndDateTime, 
                                        String contentType, 
                                        String host,
                                        int port ) throws CalendarStoreException
    {
    	BufferedReader br = null;
    	SOCSRequest tmpRequest = null;
    	if(calId == null)
    		throw new CalendarStoreException("Illegal Calendar ID: "+calId+" ", SOCSException.INVALID_CALID);
        // The caller's host and port choose the server. A connected session is reused only when
        // both match its service URL; otherwise an anonymous request is used.
        tmpRequest = createAnonOrSessionReq(host, port);
        if (tmpRequest == null) {
            throw new CalendarStoreException("Unable to export calendar " 
                + " because, either a valid session doesnot exist or could not connect to backend service", 
                                SOCSException.UNKNOWN_MISC_ERROR);
        }	
          
        if (contentType == null){
            contentType = ICAL_FORMAT_TYPE;
        }
        else if (!(contentType.equalsIgnoreCase(ICAL_FORMAT_TYPE) ||
                    contentType.equalsIgnoreCase(XML_FORMAT_TYPE))) {
            throw new CalendarStoreException("Invalid Content Format specified: "+contentType, 
                                        SOCSException.ILLEGAL_ARGUMENT);
        }
        try
        {
            br = tmpRequest.exportCalendar(calId, reqdStartDateTime, reqdEndDateTime, contentType);
        }catch(SOCSException e){
           throw new CalendarStoreException("Failed to export calendar. "+ e.getMessage(), e.getError());
        }
        return br; 	
    }
    
    /**
     * Import the components of a calendar stream into the specified
     * calendar of a specific content type,
    
     * @param String The calendar id to be imported into
     * @param String Content Type - MIME specification
     * @param InputStream Stream with the calendar data to import
     * @throws CalendarStoreException
     */      
    public void importCalendar(String calId, 
                                String contentType, 
                                InputStream is ) throws CalendarStoreException
    {
        importCalendar(calId, null, null, contentType, is);
    }
    
    /**
     * Import the components of a calendar stream into the specified
     * calendar of a specific content type,
    
     * @param String The calendar id to be imported into
     * @param DateTime Start date time of the data to import
     * @param DateTime End date time of the data to import
     * @param String Content Type - MIME specification
     * @param InputStream Stream with the calendar data to import
     * @throws CalendarStoreException
     */      
    public void importCalendar(String calId, 
                                    DateTime reqdStartDateTime, 
                                    DateTime reqdEndDateTime, 
                                    String contentType, 
                                    InputStream is ) throws CalendarStoreException
    {
    	SOCSRequest tmpRequest = null;
    	SOCSSession tmpSession = null;
    	if(calId == null)
    		throw new CalendarStoreException("Illegal Calendar ID: "+calId+" ", SOCSException.INVALID_CALID);
    	// Import never falls back to anonymous access; it requires a currently valid session.
    	if(isConnected())
        {
        	tmpSession = getSOCSSession();
        	tmpRequest = new SOCSRequest(tmpSession);
        	if (contentType == null){
    		    contentType = ICAL_FORMAT_TYPE;
    	    }
    	    else if (!(contentType.equalsIgnoreCase(ICAL_FORMAT_TYPE) ||
                    contentType.equalsIgnoreCase(XML_FORMAT_TYPE))) {
                throw new CalendarStoreException("Invalid Content Format specified: "+contentType, 
                                        SOCSException.ILLEGAL_ARGUMENT);
            }
            
        	try
        	{
        	    // null start and end times are passed through, as the three-argument overload
        	    // does.
        	    tmpRequest.importCalendar(calId, reqdStartDateTime, reqdEndDateTime, contentType, is);
        	}catch(SOCSException e){
        	   throw new CalendarStoreException(e.getMessage(), e.getError());
        	}    	
        }
        else 
        {
        	throw new CalendarStoreException("No Valid Session. Cannot Import data.", SOCSException.INVALID_SESSION);
        }
    }
    
    /**
     * Fetch the Free-Busy information of the specified calendar for the 
     * specified time period. 
     * Essentially makes a WCAP connection and fetches the data.
     * 
     * @param String The calendar id to be exported
     * @param DateTime Start date time from which the events are to be fetched
     * @param DateTime End date time before which the events are to be fetched
     * @return VFreeBusy The component representing the free-busy components of the specified duration
     * @throws CalendarStoreException
     */  
    public VFreeBusy fetchFreeBusy(String calId, 
                                    DateTime reqdStartDateTime, 
                                    DateTime reqdEndDateTime) throws CalendarStoreException
    {
        // Host null and port -1 select the session's own server, as in createAnonOrSessionReq.
        return fetchFreeBusy(calId, reqdStartDateTime, reqdEndDateTime, null, -1);
    }
    
    /**
     * Fetch the Free-Busy information of the specified calendar for the 
     * specified time period. 
     * Essentially makes a WCAP connection and fetches the data.
     * 
     * @param String The calendar id to be exported
     * @param DateTime Start date time from which the events are to be fetched
     * @param DateTime End date time before which the events are to be fetched
     * @param String Host name of the service
     * @param int Port of the service 
     * @return VFreeBusy The component representing the free-busy components of the specified duration
     * @throws CalendarStoreException
     */  
    public VFreeBusy fetchFreeBusy(String calId, 
                                    DateTime reqdStartDateTime, 
                                    DateTime reqdEndDateTime,
                                    String host,
                                    int port) throws CalendarStoreException
    {
    	SOCSRequest request = null;
    	SOCSResponse response = null;
    	VFreeBusy vfreeBusy = null;
    	ArrayList freeBusy = null;
    	if(calId == null)
    		throw new CalendarStoreException("Illegal Calendar ID: "+calId+" ", SOCSException.INVALID_CALID);
    	
        request = createAnonOrSessionReq(host, port);
    	if (request == null) {
    		throw new CalendarStoreException("Unable to obtain Free/Busy " 
    			+ " because, either a valid session doesnot exist or could not connect to backend service", 
    							SOCSException.UNKNOWN_MISC_ERROR);
        }
        
        try
        {
        	// A first failure with error 1 (login failed or invalid session) gets one retry after
        	// revalidating the session, when there is one. Any other error, or a second failure,
        	// is thrown.
        	response = request.fetchFreeBusy(calId, reqdStartDateTime, reqdEndDateTime);
        }catch(SOCSException e){
            // WCAP error 1: login failed or invalid session
            if (e.getError() != SOCSResponse.SESSION_TIMED_OUT || socsSession == null) {
       		   throw new CalendarStoreException(e.getMessage(), e.getError());
	        } else {	        
        		try
        		{
            	    // Validate Session - If already logged in, it will not 
            		// do connect again.
            	    socsSession.validate();
            	    response = request.fetchFreeBusy(calId, reqdStartDateTime, reqdEndDateTime);
        	    }catch(SOCSException e1){
                	throw new CalendarStoreException(e1.getMessage(), e1.getError());
            	}
        	    catch(IllegalArgumentException e2){
                	throw new CalendarStoreException(e2.getMessage(), SOCSException.ILLEGAL_ARGUMENT);
            	}
            }
        }
        catch(IllegalArgumentException e){
           throw new CalendarStoreException(e.getMessage(), SOCSException.ILLEGAL_ARGUMENT);
        }
        
	    // Only the first free-busy component is returned. An empty list yields null.
	    freeBusy = response.getFreeBusy();
	    if (freeBusy.size() > 0){
	    	vfreeBusy = ((VFreeBusy)freeBusy.get(0));
	    }
	    return vfreeBusy;
    }
    
    /**
     * An efficient API. It fetches/gets the components of a specific type from the Calendar.
     * Essentially makes a WCAP connection and fetches the data.
     * 
     * @param String The calendar id from which the components is to be fetched
     * @param DateTime Start date time from which the events are to be fetched
     * @param DateTime End date time before which the events are to be fetched
     * @param componentType
     * @return CalendarComponent[] Array of the fetched <code>CalendarComponent</code> objects
     * @throws CalendarStoreException
     */  
    public CalendarComponent[] fetchComponents(String calId, 
                                    DateTime reqdStartDateTime, 
                                    DateTime reqdEndDateTime, 
                                    int componentType) throws CalendarStoreException
    {
        return fetchComponents(calId, reqdStartDateTime, 
            reqdEndDateTime, 
            componentType, null, 
            -1 );
    }
    
    /**
     * An efficient API. It fetches/gets the components of a specific type from the Calendar.
     * Essentially makes a WCAP connection and fetches the data.
     * 
     * @param String The calendar id from which the components is to be fetched
     * @param DateTime Start date time from which the events are to be fetched
     * @param DateTime End date time before which the events are to be fetched
     * @param componentType Bit mask: 1 = events, 2 = todos, 4 = free/busy
     * @param String Host name of the service
     * @param int Port of the service 
     * @return CalendarComponent[] Array of the fetched <code>CalendarComponent</code> objects
     * @throws CalendarStoreException
     */  
    public CalendarComponent[] fetchComponents(String calId, 
                                    DateTime reqdStartDateTime, 
                                    DateTime reqdEndDateTime, 
                                    int componentType,
                                    String host, 
                                    int port ) throws CalendarStoreException
    {
    	SOCSRequest request = null;
    	SOCSResponse response = null;
    	ArrayList components = new ArrayList();
    	ArrayList events = new ArrayList();
    	ArrayList todos = new ArrayList();
		ArrayList freeBusy = new ArrayList();
		// Only bits 1 and 2 of componentType reach fetchEventsTodos. Bit 4 is handled by a
		// separate free/busy request. For example, componentType 7 makes two server calls with
		// sMask 3.
		int sMask = 0;
    	if(calId == null)
    		throw new CalendarStoreException("Illegal Calendar ID: "+calId+" ", SOCSException.INVALID_CALID);

        request = createAnonOrSessionReq(host, port);
    	if (request==null) {
    		throw new CalendarStoreException("Unable to fetch components " 
    			+ " because, either a valid session doesnot exist or could not connect to backend service", 
    							SOCSException.UNKNOWN_MISC_ERROR);
        }
        
        // events
        if (SOCSUtils.isBitSet(componentType, ICalendar.VEVENT)) {
        	sMask = sMask | ICalendar.VEVENT;
        }
        // todos
        if (SOCSUtils.isBitSet(componentType, ICalendar.VTODO)) {
        	sMask = sMask | ICalendar.VTODO;
        }
        if (sMask != 0) {
            try
            {
        	    // Same retry rule as fetchFreeBusy: error 1 triggers one validate-and-retry, and
        	    // all other errors are thrown.
        	    response = request.fetchEventsTodos(calId, reqdStartDateTime, reqdEndDateTime, sMask);
            }catch(SOCSException e){
             // WCAP error 1: login failed or invalid session; without a session it is thrown
             if (e.getError() != SOCSResponse.SESSION_TIMED_OUT || socsSession == null) {
        		throw new CalendarStoreException(e.getMessage(), e.getError());
		        } else {	        
        			try
            		{
            			// Validate Session - If already logged in, it will not 
            			// do connect again.
            	    	socsSession.validate();
                        response = request.fetchEventsTodos(calId, reqdStartDateTime, reqdEndDateTime, sMask);
        	        }catch(SOCSException e1){
                    	throw new CalendarStoreException(e1.getMessage(), e1.getError());
            		}
              	}
            }

            if(SOCSUtils.isBitSet(sMask, ICalendar.VEVENT)) {
	            events = response.getEvents();
			}
			if(SOCSUtils.isBitSet(sMask, ICalendar.VTODO)) {
	            todos = response.getTodos();
	        } 
        } 
        
        // free/busy
        if (SOCSUtils.isBitSet(componentType, ICalendar.VFREEBUSY)) {
	    	try
        	{
        	    response = request.fetchFreeBusy(calId, reqdStartDateTime, reqdEndDateTime);
        	}catch(SOCSException e){
             // WCAP error 1: login failed or invalid session; without a session it is thrown
             if (e.getError() != SOCSResponse.SESSION_TIMED_OUT || socsSession == null) {
        		throw new CalendarStoreException(e.getMessage(), e.getError());
		        } else {	        
        			try
            		{
            			// Validate Session - If already logged in, it will not 
            			// do connect again.
            	    	socsSession.validate();
                        response = request.fetchFreeBusy(calId, reqdStartDateTime, reqdEndDateTime);
        	        }catch(SOCSException e1){
                    	throw new CalendarStoreException(e1.getMessage(), e1.getError());
            		}
        	    	
            	}
            }
            freeBusy = response.getFreeBusy();
		} 
        if(!events.isEmpty()) {
	       components.addAll(events);
		}
		if(!todos.isEmpty()) {
			components.addAll(todos);
		}
		if(!freeBusy.isEmpty()) {
			components.addAll(freeBusy);
		}
		// The array is empty, never null, when no bit is set or nothing was found.
		CalendarComponent[] componentArr = new CalendarComponent[components.size()];
		components.toArray(componentArr);
      
        return componentArr;
    }    
     
     /**
     * Get the current service URL used for connecting to the backend service.  
     * @return URL current service URL used for connecting to the service. If not connected, NULL
     */
     public URL getServiceURL(){
        URL url;
     	try {
     		// Any failure, including a missing or malformed stored URL string, yields null instead
     		// of an exception.
     		url = new URL(getServiceUrlString());
     	} catch(Exception e){
     		url = null;
     	}
     	return url;
     }
     
    /**
     * Gets an instance of <code>SOCSSession</code>
     * 
     * @return  an instance of <code>SOCSSession</code>
     * @throws  CalendarStoreException if can not obtain a valid session
     *
	 */
    public SOCSSession getSOCSSession() throws CalendarStoreException {
        // Lazy login: the first caller triggers makeValidSOCSSession(), so this call may perform
        // network work and throw.
        if(null == socsSession) {
           // It attempts to log in the server with a stored 
           // valid login/password from the session, if it exists.
           // Otherwise, it will do an anonymous login.
           makeValidSOCSSession();
        }
        return socsSession;
    }    
    
    /**
     * Internally used method. Tries to make connection to WCAP server, if the
     * exisiting socsSession variable is invalid or a new SOCSSession has been 
     * made to get current status from the server. This method never returns 
     * without making a successful connection to the server. It will might throw 
     * login exception if unsuccessful in making connection and will never return null. 
     * @throws CalendarStoreException When unable to connect to the server.
     */  
    private SOCSSession makeValidSOCSSession() throws CalendarStoreException {
        try {    	
            // A new login happens only when there is no valid session. It uses the session's user,
            // password and proxy-auth properties, and a null user means an anonymous login.
            if (!isConnected()) {
                socsSession = SOCSSession.login(this, 
                        this.getSession().getProperty("cal.user"),
                        this.getSession().getProperty("cal.password"),
                        this.getSession().getProperty("cal.proxyauth"));   
            }
        }catch (CalendarException exp) {
            // The error number is carried over, so WCAP codes such as 1 survive the conversion.
            throw new CalendarStoreException(exp.getMessage(), exp.getError());
        }         
                
        return socsSession;
    }
    
    /**
     * Internal method. 
     * If it has an established session, it uses the session to make connection.
     * Otherwise it makes an anonymous request using a temporary <code>SOCSSession</code> object.
     * It just attempts to create an anonymous request using the specified host name 
     * and port or defaults to the host name and port used to connect at the very beginning.
     */	
    private SOCSRequest createAnonOrSessionReq(String hostName, int port) 
                            throws CalendarStoreException {
        
        // Create a SOCSRequest object       
        SOCSSession tmpSocsSession = null;                            
        SOCSRequest request = null;
        URL url = null;
        SOCSSession tmpSession = null;
        if(socsSession!=null)
        {
           if(hostName!=null)
           {
              if(port <= 0){
                  port = -1;
              }
              // The session is reused only if the host matches case-insensitively, the port
              // matches exactly and the session is still valid.
              URL socsSessionUrl = getServiceURL();
              // If the server host & port are same as the socsSession
              // service host & port and is currently a non-anonynous 
              // connection, then use the existing socssession.
              if(socsSessionUrl != null 
                && hostName.equalsIgnoreCase(socsSessionUrl.getHost()) && port == socsSessionUrl.getPort()) {                  
                  if(isConnected()) {   
                      tmpSocsSession = getSOCSSession();
                      request = new SOCSRequest(tmpSocsSession);
                  }  
              }
              // Otherwise an anonymous request goes to the requested server through a fresh
              // SOCSSession instance, not the logged-in one.
              if(socsSessionUrl == null || 
                ((tmpSocsSession == null) && (request == null))) {
	              try{
                      // Try to construct a service URL using <Host, Port> combination, 
                      // which may be obtained from the specific search session or another session.
                      url = new URL(this.constructServiceURL(hostName, port, null, null));
                  }catch(MissingPropertiesException exp){
                      throw new CalendarStoreException(exp.getMessage(),SOCSException.MISSING_PROPERTY);
                  } catch(MalformedURLException exp){
                      throw new CalendarStoreException(exp.getMessage(),SOCSException.MALFORMED_URL);
                  }	
                  tmpSession = SOCSSession.getInstance(this);
                  request = new SOCSRequest(url, tmpSession); 	              
	          }
           }
           else
           {
              // With no host given, a valid session is used directly. If it is invalid, the block
              // below builds an anonymous request to the default host.
              if (isConnected()) {
                  tmpSocsSession = getSOCSSession();
                  request = new SOCSRequest(tmpSocsSession);
	          }
           }
	    }
	    	    
	    // This is reached when there is no session at all, or when nothing was built above (a null
	    // host with an invalid session).
	    if((socsSession == null) || ((request == null) && (tmpSocsSession == null)))
        {   
	        // Creating an <HOST, PORT> specific SOCSSession object used for this 
	        // connection. If the passed host is NULL, the session's default
	        // host and port are used.
           if (hostName == null) {
                // Both host and port fall back to the session values, so a port given with a null
                // host is ignored.
                hostName = this.getSession().getHost();
                port = this.getSession().getPort();
            } 
            if(port <= 0){
                port = -1;
            } 
           try {
               // Try to construct a service URL using <Host, Port> combination, 
               // which may be obtained from the specific search session or another session.
               url = new URL(this.constructServiceURL(hostName,port, null, null));
           }catch(MissingPropertiesException exp){
              throw new CalendarStoreException(exp.getMessage(),SOCSException.MISSING_PROPERTY);
           } catch(MalformedURLException exp){
              throw new CalendarStoreException(exp.getMessage(),SOCSException.MALFORMED_URL);
           }	

           // The result is never null on return: every path either builds a request or throws.
           tmpSession = SOCSSession.getInstance(this);
           request = new SOCSRequest(url, tmpSession);
        }
        return request;
    }    
}
