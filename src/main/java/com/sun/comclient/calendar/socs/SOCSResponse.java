package com.sun.comclient.calendar.socs;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

/**
 * A response object holding the calendars returned by the server
 */
class SOCSResponse 
{
	/**
	 * Selectors for the property set a calendar returns from getProperties; WCAP carries session
	 * data such as SESSION-ID.
	 */
	final static int	WCAP			  = 0;
	final static int	CALPROPS		  =	1;
	final static int	PREFS			  = 2;
	final static int	SERVERPREFS   	  = 3;
	
	/**
	 * Error numbers compared with getErrorNum and SOCSException.getError. LOGIN_FAILED and
	 * SESSION_TIMED_OUT share the value 1, so a check against one also matches the other.
	 */
	final static int    LOGOUT                                   = -1;	
	final static int	OK                 			             = 0;
	final static int	LOGIN_FAILED  	                         = 1;
	final static int	SESSION_TIMED_OUT                        = 1;
	final static int	LOGIN_OK_DEFAULT_CALENDAR_NOT_FOUND      = 2;
	final static int    FETCHBYDATERANGE_FAILED                  = 13;
	final static int    FETCHCOMPONENTS_FAILED_BAD_TZID          = 18;
	final static int	ACCESS_DENIED_TO_CALENDAR  			     = 28;
	final static int	CALENDAR_DOES_NOT_EXIST    			     = 29;
	final static int	CALENDAR_DISABLED                        = 34;
	
	
	Vector calendars = new Vector();
	SOCSCalendar firstCal = null;
	
	int  getErrorNum()
	{
		if ( getFirstCalendar() != null )
		{
			return getFirstCalendar().getErrorNum();
		}

		return OK;
	}

	ArrayList getEvents()
	{
		if ( getFirstCalendar() != null )
		{
			return getFirstCalendar().getEvents();
		}

		return new ArrayList();
	}

	ArrayList getTodos()
	{
		if ( getFirstCalendar() != null )
		{
			return getFirstCalendar().getTodos();
		}

		return new ArrayList();
	}

    ArrayList getFreeBusy() {
        if ( null != getFirstCalendar() ) {
            return getFirstCalendar().getFreeBusy();
        }

        return new ArrayList();
    }

    void addCalendar( SOCSCalendar calendar ) {
        calendars.add( calendar );
    }

    public Vector getCalendars() {
    	return calendars;
    }
	
	Properties getProperties( int nType )
	{
		if ( getFirstCalendar() != null )
		{
			return getFirstCalendar().getProperties(nType);
		}

		return null;
	}
	
	Properties[] getCalSetProperties( int nType ) {
		Object tempCal = null;
		Properties[] prop = null;	
		SOCSCalendar tempSCal = null;
		
		// The array has one slot per calendar, in order. A slot stays null when that calendar has
		// no set of the requested type, and null is returned when there are no calendars.
		if( calendars.size() > 0 ) {
			prop = new Properties[calendars.size()];
			
			for(int i=0;i<calendars.size();i++) {
				tempCal = calendars.elementAt(i);
				
				if(tempCal!=null && tempCal instanceof SOCSCalendar) {
					 tempSCal = (SOCSCalendar)tempCal;	
				}
				
				Properties tempProp = tempSCal.getProperties( nType );
				
				if(tempProp!=null) {
					prop[i]=tempProp;
				}
			}	
			return prop;
		}
		return null;
	}
	
	public SOCSCalendar getFirstCalendar()
	{	
		// The first element is cached once found, so calendars added later never change it. If
		// element 0 is not a SOCSCalendar, nothing is cached and the check repeats on the next
		// call.
		if ( firstCal == null )
		{
			if ( calendars.size() > 0 )
			{
				Object obj = calendars.elementAt(0);
				
				if ( (obj != null) && (obj instanceof SOCSCalendar) )
			    {
			     firstCal = (SOCSCalendar) obj;
			    }
			}
		}
		
		return firstCal;
	}
}
