/*
 * An exception that carries a numeric error code in one of two bands: 0 to 47 for WCAP server
 * errors and 100 to 113 for local errors. Each constructor builds its message from the table that
 * matches the band and then stores a normalized code, so any value outside both bands is kept as
 * 48, the unknown-error code. The calendar store reads the code through getError and passes it on
 * to CalendarStoreException, and it also passes these constants as codes for errors it raises
 * itself.
 */
package com.sun.comclient.calendar.socs;

public class SOCSException extends java.lang.Exception 
{
	
   /** Error number of this <code>SOCSException</code>. **/
   private int _errno;
   
   /**
    * This is the highest code read directly from the WCAP table. The table holds 49 entries,
    * indexes 0 to 48, so index 48 is only reached through UNKNOWN_ERRNO.
    */
   public final static int LAST_WCAP_EXCEPTION = 47;
   /**
    * This value sits one past the WCAP band. It is both the index of the last WCAP table entry,
    * the unknown-error text, and the code stored for any input that falls outside both bands.
    */
   public final static int UNKNOWN_ERRNO = 48;
   /**
    * Local codes map to table indexes by subtracting this base. For example, 110 minus 100 gives
    * index 10, " Invalid Calendar ID ".
    */
   public final static int FIRST_MISC_EXCEPTION = 100;
   /**
    * Together with FIRST_MISC_EXCEPTION, this bounds the local band to 14 codes. That matches the
    * 14 entries of the local table.
    */
   public final static int LAST_MISC_EXCEPTION = 113;
   
   // Constants representing miscellaneous (non-WCAP) errors
   public final static int INVALID_SERVER_ERROR = 100;
   /**
    * Each local code below lines up by position with the local table. For example,
    * ILLEGAL_ARGUMENT 105 maps to index 5, " Illegal Argument ".
    */
   public final static int UNAUTHORIZED_ACCESS = 101;
   public final static int MISSING_PROPERTY = 102;
   public final static int MALFORMED_URL = 103;
   public final static int UNKNOWN_MISC_ERROR = 104;
   public final static int ILLEGAL_ARGUMENT = 105;
   public final static int LOGOUT_FAILED = 106;
   public final static int IO_ERROR = 107;
   public final static int CONNECTION_REFUSED = 108;
   public final static int INVALID_SESSION = 109;
   public final static int INVALID_CALID = 110;
   public final static int INVALID_PROPERTY_NAME = 111;
   public final static int INVALID_PROPERTY_VALUE = 112;
   public final static int WCAP_XML_RESP_PARSE_FAILED = 113;
      
   /**
    * The WCAP table is indexed directly by the error code. Codes 3, 4, 5 and 7 give a message made
    * of a single space. The unknown-error text has to stay at index UNKNOWN_ERRNO, because both
    * constructors read it there for any out-of-band code.
    */
   static String [] _wcapMessageTable = { 
                    " Success" 
                    , " Login failed or Invalid Session"
                    , " Successful login but default calendar couldnot be found"
                    , " "
                    , " "
                    , " "
                    , " Couldnot delete events for this ID"
                    , " "
                    , " Couldnot set Calendar properties"
                    , " Couldnot fetch events for this ID"
                    , " Couldnot create Calendar"
                    , " Couldnot delete Calendar"
                    , " Failed to add linked events"
                    , " Couldnot fetch components"
                    , " Failed to store event(s)"
                    , " Failed to store todo(s)"
                    , " Failed to delete this todo"
                    , " Couldnot fetch this todo"
                    , " Failed to find correct TZID"
                    , " Failed to search calendar properties"
                    , " Failed to read calendar properties"
                    , " Couldnot delete the components"
                    , " Couldnot delete the event(s)"
                    , " Couldnot delete the todo(s)"
                    , " Couldnot obtain all the timezones"
                    , " Failed to create Calendar, as it already exists"
                    , " Failed to set user preferences"
                    , " Couldnot change the password"
                    , " Access to this calendar has been denied"
                    , " This calendar doesnot exist"
                    , " Illegal Calendar ID"
                    , " Failed to modify the event as it was a linked event"
                    , " Failed to modify the todo as it was a linked todo"
                    , " Failed to send e-mail notification"
                    , " This calendar is disabled in the database"
                    , " Import failed when writing files to the server"
                    , " Failed to fetch components by last modified"
                    , " Failed trying to read from CS&T Calendar data"
                    , " Operation failed: Calendar ID was not specified"
                    , " Couldnot obtain free/busy information"
                    , " Failed to store the component as double booking is not allowed"
                    , " Failed to fetch components by alarm range"
                    , " Failed to fetch components by attendee errors"
                    , " Attendee group expansion reached its limit"
                    , " Access to modify the user's preference is denied"
                    , " Cannot edit the event as the requester is not the organizer of the event"
                    , " Insufficient parameters"
                    , " Operation failed: The user is not the owner of the component"
                    , " Unknown Error occured"
                    /* Add here for the new messages*/
                  };
                  
   /**
    * The local table is indexed by the code minus FIRST_MISC_EXCEPTION. Its length has to cover
    * LAST_MISC_EXCEPTION minus FIRST_MISC_EXCEPTION plus one, which is 14 entries.
    */
   static String [] _miscMessageTable     = { 
                      " Unable to Connect " 
                      , " Unauthorized Access "
                      , " Required Property is Missing "
                      , " Malformed URL "
                      , " Unknown Error Occured "
                      , " Illegal Argument "
                      , " Logout failed "
                      , " Input/Output Error "
                      , " Connection Refused "
                      , " Invalid Session "
                      , " Invalid Calendar ID "
                      , " Invalid Property Name "
                      , " Invalid Property Value" 
                      , " WCAP XML response parsing is failed "
                      /* Add here for the new messages*/
                    };                 
                  
   /**
    * This constructor's message is only the table text for the code, with no caller detail added.
    */
   public SOCSException(int errno) 
   {
      // The message is chosen from the code as given. For example, 29 selects WCAP entry 29, "
      // This calendar doesnot exist", and 113 selects local index 13. A code such as 75, in the
      // gap between the bands, or a negative code falls back to entry 48.
      super( ( (errno >= 0) && (errno <= SOCSException.LAST_WCAP_EXCEPTION) )? 
                                       _wcapMessageTable[errno]
                                     : ( (errno >= SOCSException.FIRST_MISC_EXCEPTION) && (errno <= SOCSException.LAST_MISC_EXCEPTION) )? 
                                       _miscMessageTable[errno - SOCSException.FIRST_MISC_EXCEPTION] 
                                     : _wcapMessageTable[SOCSException.UNKNOWN_ERRNO]);
      // This repeats the range test to normalize the stored code. For example, -3, 75 or 200 is
      // stored as 48, which matches the unknown-error message already chosen above.
      if( (errno < 0) || (errno > SOCSException.LAST_MISC_EXCEPTION) ||
          ( (errno > SOCSException.LAST_WCAP_EXCEPTION) && (errno < SOCSException.FIRST_MISC_EXCEPTION) )  )
      {
         errno = SOCSException.UNKNOWN_ERRNO;
      }
      //Assign the Erro Number
      this._errno = errno;
   }
   
   /**
    * This constructor is used for errors that need extra detail. The detail text is added through
    * string concatenation, so a null errMessage shows up as "null" at the end of the message.
    */
   public SOCSException(String errMessage, int errNum) 
   {
      // The table message comes first and the caller's text is appended with no separator, e.g. "
      // Illegal Argument " followed by the detail, in both bands.
      super( ( ( (errNum >= 0) && (errNum <= SOCSException.LAST_WCAP_EXCEPTION) )? 
                                _wcapMessageTable[errNum]
                            :( ( (errNum >= SOCSException.FIRST_MISC_EXCEPTION) && (errNum <= SOCSException.LAST_MISC_EXCEPTION) ) ? 
                                _miscMessageTable[errNum - SOCSException.FIRST_MISC_EXCEPTION]
                            :_wcapMessageTable[SOCSException.UNKNOWN_ERRNO]) ) + errMessage);

      // This mirrors the normalization in the code-only constructor. As a result, getError returns
      // only a code inside one of the two bands or 48.
      if( (errNum < 0) || (errNum > SOCSException.LAST_MISC_EXCEPTION) ||
          ( (errNum > SOCSException.LAST_WCAP_EXCEPTION) && (errNum < SOCSException.FIRST_MISC_EXCEPTION) )  )
      {
         errNum = SOCSException.UNKNOWN_ERRNO;
      }
      //Assign the Erro Number
      this._errno = errNum;
   }

   /** Get the error number associated with this <code>SOCSException</code> object. **/
   public int getError() { return _errno; }
}
