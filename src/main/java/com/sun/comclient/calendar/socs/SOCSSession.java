/*
 * Holds one server login: the session and user IDs, default calendar, user and server preference
 * sets, time zone and the credentials used to log in again. login sends a login request, reads the
 * IDs from the WCAP property set and calls refresh to load preferences; later calls build a
 * SOCSRequest from this object. Calendar search, create and delete retry once after validate logs
 * in again when the server reports a timed-out session. logout clears the state, after which
 * refresh and update throw IllegalStateException.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.CalendarStoreException;

import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

public class SOCSSession {
	
	/**
	 * Set to null by logout; refresh and update test it to detect a closed session.
	 */
	private SOCSCalendarStore calStore;	
	private String sessionID;
	private String userID;
	private String calendarID;
	private Properties userPrefs;
	private Properties serverPrefs;
	private TimeZone timezone;
	private String userName;
	private String password;
	private String proxyUser;
    
	/**
	 * Gives a session with only the store set and no IDs, preferences or credentials. Until
	 * preferences are set, getPreference returns null and getSubscribedCalendars returns an empty
	 * vector.
	 */
	public static SOCSSession getInstance( SOCSCalendarStore calStore)
	{
		return new SOCSSession(calStore, null, null, null, null, null, null);
	}

	private SOCSSession(SOCSCalendarStore calStore,
						String sessionID, 
						String userId,
						String defaultCalendarId,
						String userName,
						String password,
						String proxyUser) 
	{
		this.calStore = calStore;
		this.sessionID = sessionID;
		this.userID = userId;
		this.calendarID = defaultCalendarId;
		this.userName = userName;
		this.password = password;
		this.proxyUser = proxyUser;
	}

	public static SOCSSession login(SOCSCalendarStore calStore,
									String userName,
									String password,
									String proxyUser) 
        throws CalendarException 
	{
		SOCSResponse resp;		
		Properties props;
		String sessionId;
		String userId;
		String defaultCalendarId;
		SOCSSession sess;

		SOCSRequest req = new SOCSRequest(calStore);

		try {
			resp = req.login(userName, password, proxyUser);
			// The WCAP property set of the login response supplies the session ID, user ID and
			// default calendar ID for the new session.
			props = resp.getProperties( SOCSResponse.WCAP );
			sessionId = props.getProperty("SESSION-ID");
			userId = props.getProperty("USER-ID");
			defaultCalendarId = props.getProperty("CALENDAR-ID");
    		
			sess = new SOCSSession(calStore,
								   sessionId, 
								   userId, 
								   defaultCalendarId,
								   userName,
								   password,
								   proxyUser);
			// Loads preferences and the time zone before the session is returned. A failure there
			// fails the whole login, keeping the server's error number.
			sess.refresh();
		}
		catch ( SOCSException e ) {
            throw new CalendarException( e.getMessage(), e.getError() );
		}

		return( sess );
	}

	/**
	 * Logs in again with the stored credentials and replaces only the session ID. The retry paths
	 * call it before repeating a request that failed with SESSION_TIMED_OUT.
	 */
	void validate( ) throws SOCSException {
		URL url = calStore.getServiceURL();
		SOCSResponse resp;
		SOCSRequest req = new SOCSRequest( url, this );

		try {
			resp = req.login(userName, password, proxyUser);
		} catch ( SOCSException e ) {
			throw e;
		}

		Properties props = resp.getProperties( SOCSResponse.WCAP );
		this.sessionID = props.getProperty( "SESSION-ID" );
	}

	public void logout() {
		SOCSRequest req = new SOCSRequest(this);

        // If the logout request fails, the method returns early and every field keeps its value,
        // so the session still looks open.
        try {
            req.logout();
        }
        catch ( SOCSException e ) {
            return;
		}

		calStore		  = null;
		sessionID		  = null;
		userID			  = null;
		calendarID		  = null;
		userPrefs	      = null;
		serverPrefs	      = null;
		userName	      = null;
		password          = null;
		proxyUser	      = null;
    }
	
	public boolean isValid() {
		SOCSResponse resp = null;
		Properties prop = null;

		SOCSRequest req = new SOCSRequest( this );
		try {
			resp = req.isSOCSSessionValid();
		} catch ( SOCSException e ) {
			return false;
		}

		// Valid only when the WCAP set holds CHECK-ID exactly "1". A missing or empty set, a
		// missing key or any other value gives false, as does a request error.
		prop = resp.getProperties( SOCSResponse.WCAP );
		if ( prop == null || prop.isEmpty() ) {
			return false;	
		}
		else {
			String strCheck = prop.getProperty( "CHECK-ID" );
			if ( strCheck == null ) {
				return false;
			}
			if ( strCheck.equals( "1" ) ) {
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	public void refresh()
		throws CalendarException
	{    	
    	if (calStore == null)
            throw new IllegalStateException( "SOCSSession has been closed" );
			
    	SOCSResponse resp = null;
    	
        SOCSRequest req = new SOCSRequest( this );
        try {
            resp = req.getUserPrefs();
        }
        catch (SOCSException e) {
            throw new CalendarException( e.getMessage(), e.getError() );
        }    		
    	TimeZone tz = null;    		
        // Both sets are replaced on every refresh, with null if the response has no calendar to
        // supply them.
        this.userPrefs = resp.getProperties(SOCSResponse.PREFS);    			
        this.serverPrefs = resp.getProperties(SOCSResponse.SERVERPREFS);    			
        
        /* timezone specified, use it */
        if ( getPreference( "icsTimezone" ) != null ) {
            tz = TimeZone.getTimeZone( getPreference( "icsTimezone" ).trim() );
            setTimeZone( tz );
        }
	}
	
	public void update()
		throws CalendarException
	{	
    	if (calStore == null) {
            throw new IllegalStateException("SOCSSession has been closed");
        }
			    	
        SOCSRequest req = new SOCSRequest( this );        
        try {
            // Sends the whole current user preference set, including changes made through
            // setPreferences.
            req.setUserPrefs( userPrefs );
        }
        catch (SOCSException e) {
            throw new CalendarException( e.getMessage(), e.getError() );
        }    		
	}
    
	public String getDefaultCalendar() {
		return calendarID;
	}
    
	public SOCSCalendarStore getCalStore() {
		return calStore;
	}
	
	public String getID() {
		return sessionID;
	}

	/**
	 * Returns the user ID from the login response, not the login name that was passed in.
	 */
	public String getUserName() {
		return userID;
	}

	public String getCalendarID() {
		return calendarID;
	}
	
	public String getPreference(String key) {
		return userPrefs == null ? null : userPrefs.getProperty(key);
	}

	public Properties getPreferences() {
		return userPrefs;
	}
	
	public void setPreferences(Properties pref) {
		userPrefs = pref;
	}
	
	public String getServerPreference(String key) {
	    return serverPrefs == null ? null : serverPrefs.getProperty( key );
	}

	public Properties getServerPreferences() {
	    return serverPrefs;
	}
	
	public void setServerPreferences(Properties pref) {
	    serverPrefs = pref;
	}

	public TimeZone getTimeZone() {
		// Falls back to the JVM default zone on first use and keeps it. Later changes to the
		// default are not seen unless setTimeZone is called.
		if ( timezone == null )
		{
			timezone = TimeZone.getDefault();
		}

		return timezone;
	}

	public void setTimeZone(TimeZone tz) {		
		timezone = tz;
	}

    public String toString() {
		return new StringBuffer().append( "SOCSSession[sessionID=" )
								 .append( sessionID ).append( " userID=" )
								 .append( userID ).append( " calendarID=" )
								 .append( calendarID ).append( "]" )
								 .toString();
	}

	/* Get a list of subscribed Calendars - returns a Vector of SOCSCalendar built from ID$NAME entries */
	public Vector getSubscribedCalendars() {
		Vector vCal = new Vector();

		if (userPrefs == null ) {
			return vCal;
		}
		String cals = userPrefs.getProperty( "icsSubscribed" );
		if (cals == null) {
			return vCal;
		}
		
		// icsSubscribed is a comma list of ID$NAME entries. "a$Work,b" gives calendar a named Work
		// and calendar b with an empty name; tokens after the second $ are ignored.
		StringTokenizer st = new StringTokenizer( cals.trim(), "," );		
		while ( st.hasMoreTokens() ) {
			String nextTok = st.nextToken();	
			StringTokenizer stCal = new StringTokenizer(nextTok, "$");
			String calendarId = null;
			String calendarName = "";

			if(stCal.hasMoreTokens()) {
				calendarId = stCal.nextToken();
				
				if(stCal.hasMoreTokens()) {
					calendarName = stCal.nextToken();	
				}			

				SOCSCalendar iCal = new SOCSCalendar(this.getCalStore(),calendarId,calendarName);
				vCal.addElement(iCal);			
			}		
		}
		return vCal;
	}
	
	public Vector getSubscribedGroups()							
 	{
		Vector vec = new Vector();		
		
		// icsSet is a comma-separated list of sets, each a $-separated list of key=value pairs
		try {

			if (userPrefs == null ) {
				return vec;
			}
			
			String sets = userPrefs.getProperty( "icsSet" );
			if (sets == null) {
				return vec;
			}
			
			StringTokenizer st = new StringTokenizer( sets.trim(), "," );
			while ( st.hasMoreTokens() ) 
			{								
				String nextTok = st.nextToken();
				StringTokenizer calSt = new StringTokenizer(nextTok,"$");
				
				HashMap hm = new HashMap();
				
				while(calSt.hasMoreTokens()) {
					// Each $-part is split on =, keeping the first two tokens. "name=Team" maps
					// name to Team, a part with no = maps its text to null, and "x=a=b" keeps only
					// a.
					StringTokenizer stTemp = new StringTokenizer(calSt.nextToken(),"=");										
					
					String k = null;
					String v = null;
					if(stTemp.hasMoreTokens()) {
						k = stTemp.nextToken();
						if(stTemp.hasMoreTokens()){
							v = stTemp.nextToken();
						}		
										
						hm.put(k, v);				
					}
				}
				
                try {
					String name = null;
					String calId = null;
					String tzMode = null;
					String tz = null;
					String mergeday = null;
					String description = null;
                    
					Object obj = hm.get("name");					
					if(obj!=null) {
						name = obj.toString();						
                    }
                    
					obj = hm.get("calendar");					
					if(obj!=null) {
						calId = obj.toString();						
                    }
                    
					obj = hm.get("tzmode");					
					if(obj!=null) {
						tzMode = obj.toString();						
                    }

					obj = hm.get("tz");					
					if(obj!=null) {
						tz = obj.toString();						
                    }

					obj = hm.get("mergeInDayView");					
					if(obj!=null) {
						mergeday = obj.toString();						
                    }

					obj = hm.get("description");					
					if(obj!=null) {
						description = obj.toString();						
                    }

					// Only the name and calendar values go into the result, which is built with a
					// null store.
					SOCSCalendar calSet = new SOCSCalendar(null, calId, name);
					
					vec.addElement(calSet);
                    
                } catch(Exception e) {
                    e.printStackTrace();
                }
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}	
		return vec;
	}
	
	public Vector searchForCalendars(String calIDMask, int startNdx, int maxNumRet)
			throws CalendarStoreException 
	{
		SOCSResponse resp = null;
		Vector vec = new Vector();
		
		
		SOCSRequest req = new SOCSRequest(this);
		try 
		{
			resp = req.searchCalendars(calIDMask, startNdx, maxNumRet);
		} catch (SOCSException e) {
			// Only SESSION_TIMED_OUT triggers the single retry. The same request object is reused
			// after validate, and a second failure is wrapped with its own error number.
			if( e.getError() == SOCSResponse.SESSION_TIMED_OUT )
			{
				try
				{
					validate();
					resp = req.searchCalendars(calIDMask, startNdx, maxNumRet);
				}
				catch( SOCSException soe) 
				{
					throw new CalendarStoreException( soe.getMessage(), soe.getError() );
				}
			}
			else 
			{
				throw new CalendarStoreException(e.getMessage(), e.getError());
			}
		}
		
		// Returns every calendar of the response, possibly an empty vector.
		return resp.getCalendars();
	}
	
	public SOCSCalendar createCalendar(String calendarID, Properties props)
							throws CalendarStoreException 
	{

		SOCSRequest req = new SOCSRequest(this);
		SOCSResponse resp = null;
		
		try {
			resp = req.createCalendar( calendarID, props );
		} catch (SOCSException e) {
			if( e.getError() == SOCSResponse.SESSION_TIMED_OUT )
			{
				try 
				{
					validate();
					resp = req.createCalendar( calendarID, props );
				}
				catch( SOCSException soe )
				{
					throw new CalendarStoreException( soe.getMessage(), soe.getError() );
				}
			}
			else 
			{
				throw new CalendarStoreException(e.getMessage(), e.getError());
			}
		}
		
		// Only the first calendar of the response is returned, or null if it holds none.
		return( resp.getFirstCalendar() );
	}
	
	/**
	 * delete a calendar
	 */
	public void deleteCalendar( String p_sCalID )
								throws CalendarStoreException 
	{
		SOCSRequest req = new SOCSRequest( this );
		try {
			req.deleteCalendar( p_sCalID );
		} catch (SOCSException e) {

			// Same one-retry rule as searchForCalendars; on success nothing is returned.
			if( e.getError() == SOCSResponse.SESSION_TIMED_OUT )
			{
				try 
				{
					validate();
					req.deleteCalendar( p_sCalID );
				}
				catch( SOCSException soe )
				{
					throw new CalendarStoreException( soe.getMessage(), soe.getError() );
				}
			}
			else 
			{				
				throw new CalendarStoreException(e.getMessage(), e.getError());
			}
		}
	}
}
