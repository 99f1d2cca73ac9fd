/*
 * Builds a free/busy object from the property map produced when a free/busy server response is
 * parsed. The session-based fromXML picks a time zone and hands off to the time-zone-based one.
 * That one reads the START and END times in that zone and turns each FB entry into an RFC 2445
 * FREEBUSY line for FreeBusy.fromRFC2445. Periods from every entry are collected in list order and
 * passed with the range to VFreeBusy, which all three constructors here forward to.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.FreeBusy;
import com.sun.comclient.calendar.PropertiesException;
import com.sun.comclient.calendar.VFreeBusy;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TimeZone;

public class SOCSFreeBusy extends VFreeBusy {

	public SOCSFreeBusy( DateTime start,
					  DateTime end,
					  FreeBusy[] busy )
											 throws IllegalArgumentException
	{
		super( start, end, busy );
	}

	public SOCSFreeBusy( DateTime start,
					  Duration range,
					  FreeBusy[] busy )
						throws IllegalArgumentException, PropertiesException
	{
		super( start, range, busy );
	}

	public SOCSFreeBusy( SOCSFreeBusy fbOld )
			throws IllegalArgumentException, PropertiesException
	{
		super( fbOld );
	}

	public static SOCSFreeBusy
	fromXML( SOCSSession p_sess, Properties p_props )
        throws ParseException, PropertiesException 
	{
        // The time zone of the session returned by the store takes precedence. The given session's
        // own zone is used only when that one is null, and SOCSSession.getTimeZone never returns
        // null because it falls back to the JVM default.
        TimeZone tz = 
            p_sess.getCalStore().getSession().getTimeZone();

        if ( tz == null ) {
            tz = p_sess.getTimeZone();
        }

        return fromXML( tz, p_props );
    }

	public static SOCSFreeBusy
	fromXML( TimeZone tz, Properties p_props )
					throws IllegalArgumentException, 
					PropertiesException,
					ParseException
	{	
		DateTime 	dtStart 	= null;
		DateTime	dtEnd 		= null;

		if( null == p_props )
		{   //Validation
			throw new IllegalArgumentException("Null Argument passed: props is null");
		}   //Validation

		ArrayList fbStack 				= new ArrayList();
		FreeBusy [] vecFb 				= null;
		Properties freeBusyProperty 	= null;

        
		// START and END are both required and are checked before FB, so a response lacking all
		// three reports START first.
		if(null != p_props.getProperty("START")) {
			dtStart = new DateTime(p_props.getProperty("START"), tz); 
		} else {
			throw new IllegalArgumentException
			("The tag or property \"START\" is missing in Free/Busy XML response");
		}
		
		if(null != p_props.getProperty("END")) {
			dtEnd = new DateTime(p_props.getProperty("END"), tz ); 
		} else {
			throw new IllegalArgumentException
			("The tag or property \"END\" is missing in Free/Busy XML response"); 
		}

		// FB holds a list of Properties, one per entry, each read for its own FB value and an
		// optional FBTYPE.
		if(null != p_props.get("FB")) {

			//List of Properties objects, one per free/busy entry
			ArrayList fbList = (ArrayList)p_props.get("FB");			
			
			//Loop through and get all FREEBUSY properties		
			String freeBusyString = null;
			String fbtype = null;

			
			for(int i=0;i< fbList.size();i++)
			{				
				freeBusyProperty = (Properties)fbList.get(i);				
				fbtype = null;
				freeBusyString = null;
				fbtype = freeBusyProperty.getProperty("FBTYPE");
				
				// Without FBTYPE the line is "FREEBUSY:" plus the value. With FBTYPE=BUSY and
				// value V it becomes "FREEBUSY;FBTYPE=BUSY:V", matching RFC 2445 property syntax.
				if(null==fbtype) {
					freeBusyString = "FREEBUSY:" + freeBusyProperty.getProperty("FB");
				}
				else {
					freeBusyString = "FREEBUSY;FBTYPE=" + fbtype + ":" + freeBusyProperty.getProperty("FB");
				}

                // One line may yield several periods, and they are appended to the flat list. An
                // empty FB list therefore gives an empty array rather than an error.
                vecFb = FreeBusy.fromRFC2445( freeBusyString );

                for( int fbCounter = 0; fbCounter < vecFb.length; fbCounter++ ) {
                    fbStack.add(vecFb[ fbCounter ]);
                }
			}		
            
            FreeBusy [] fbTempraryStack = new FreeBusy[fbStack.size()];
            fbStack.toArray( fbTempraryStack );
			
            return new SOCSFreeBusy( dtStart, dtEnd, fbTempraryStack );
		} else
		{
			throw new IllegalArgumentException
			("The tag or property \"FB\" is missing in Free/Busy XML response"); 
		}
	}
}
