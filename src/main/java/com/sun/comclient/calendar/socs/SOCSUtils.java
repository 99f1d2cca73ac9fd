package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.Attach;
import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.Organizer;
import com.sun.comclient.calendar.PropertiesException;
import com.sun.comclient.calendar.RecurrencePattern;
import com.sun.comclient.calendar.VAlarm;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Properties;

public class SOCSUtils
{    
    private static final int MINUTE_2_SECONDS = 60;
    private static final int HOUR_2_MINUTES = 60;
    private static final int HOUR_2_SECONDS = 3600;
    private static final int DAY_2_HOURS = 24;
    private static final int DAY_2_MINUTES = 1440;
    private static final int DAY_2_SECONDS = 86400;
    private static final int WEEK_2_DAYS = 7;
    private static final int WEEK_2_HOURS = 168;
    private static final int WEEK_2_MINUTES = 10080;
    private static final int WEEK_2_SECONDS = 604800;
    private static final int NEGATIVE_SIGN = -1;
    private static final int POSITIVE_SIGN = 1;

    /**
     * Each entry pairs with the entry at the same index in icalEscapes, so both arrays must keep
     * the same length and order. "&#10;" comes before ";" because it contains a semicolon. If ";"
     * were replaced first, it would become "&#10\;" and no longer match.
     */
    static String[] xmlEscapes = new String[] {
                                            "&#10;",    // Line End
                                            ";",    // Semicolon
                                            ":"    // colon
                                        };

    /**
     * These Java escapes give literal backslash text. The first entry is the four characters
     * backslash, r, backslash, n, not a carriage return and line feed.
     */
    static String[] icalEscapes = new String[] {
                                            "\\r\\n",
                                            "\\;",
                                            "\\:"
                                        };
 
    public SOCSUtils()
    {
    }

    /**
     * Convert a Duration object into the number of seconds
     * @param duration the duration to be converetd
     * @return the number of seconds in the duration
     */
    public static long toSeconds(Duration duration) 
    {
        // A null duration counts as zero seconds.
        long rval = 0;
        if (null == duration) 
        {
            return rval;
        }
        // getSign is used as a multiplier, matching the 1 or -1 that toDuration sets. 1 week 2
        // days with sign -1 gives -(604800 + 172800) = -777600.
        int sign = duration.getSign();
        rval = sign * (  duration.getSeconds()
                       + (duration.getMinutes() * MINUTE_2_SECONDS)
                       + (duration.getHours() * HOUR_2_SECONDS)
                       + (duration.getDays() * DAY_2_SECONDS)
                       + (duration.getWeeks() * WEEK_2_SECONDS));
        return rval;       
    }
    
    /**
     * Convert a number of seconds into a Duration
     * @param seconds the number of seconds
     * @return a Duration for the number of seconds
     */
    public static Duration toDuration(long seconds) 
        throws PropertiesException
    {

        int sign = POSITIVE_SIGN;
        // The split is done on the magnitude and the sign is kept apart. -90 becomes 1 minute 30
        // seconds with sign -1.
        if (0 > seconds) 
        {            
            seconds = NEGATIVE_SIGN * seconds;
            sign = NEGATIVE_SIGN;
        }
        
        // Example: 90061 seconds gives secs 1, minutes 1, hours 1 and days 1. Weeks are never
        // produced, so 8 days stays 8 days rather than 1 week 1 day.
        int secs = (int) seconds % MINUTE_2_SECONDS;
        long remainingSeconds = seconds - secs;
        int minutes = (int) (remainingSeconds % HOUR_2_SECONDS) /
                                                        MINUTE_2_SECONDS;
        long remainingMinutes = remainingSeconds - 
                                        (minutes * MINUTE_2_SECONDS);
        int hours = (int) (remainingMinutes % DAY_2_SECONDS) / 
                                                        HOUR_2_SECONDS;
        int days = (int) (remainingMinutes - (hours * HOUR_2_SECONDS))/ 
                                                        DAY_2_SECONDS;
                                                        

        Duration rval = new Duration(days, hours, minutes, secs);
        rval.setSign(sign);
        return rval;
    }

    /**
     * For a given start time and duration, get the end date or time 
     * @param start DateTime object of the start time
     * @param duration Duration object for the event duration
     * @return DateTime of the date/time the event ends
     */
    public static DateTime toEndDate(DateTime start, Duration duration)
    {
        // A null start or duration returns null.
        DateTime rval = null;
        if ((null != start) && (null != duration))
        {
                           
            // The fields are added to the clone, not to start.
            rval = (DateTime) start.clone();
            int sign = duration.getSign();
              
            rval.add(Calendar.WEEK_OF_YEAR, sign * duration.getWeeks());
            rval.add(Calendar.DAY_OF_YEAR, sign * duration.getDays());
            rval.add(Calendar.HOUR_OF_DAY, sign * duration.getHours());
            rval.add(Calendar.MINUTE, sign * duration.getMinutes());
            rval.add(Calendar.SECOND, sign * duration.getSeconds());
        }
        
        return rval;       
    }

    /**
     * For a given start and end time, what is the duration of an event 
     * @param start DateTime object of the start time
     * @param end DateTime object of the end time
     * @return Duration of end minus start
     */
    public static Duration toDuration(DateTime start, DateTime end)
        throws PropertiesException
    {
        Duration rval = null;
        // A null start or end returns null.
        if ((null != start) && (null != end))
        {
            long startTime = start.getTime().getTime();
            long endTime = end.getTime().getTime();
   
            // This is end minus start, so an end later than start yields a positive Duration.
            // Integer division truncates toward zero, so -1500 ms becomes -1 second.
            long diff = endTime - startTime;
            
            rval = toDuration(diff/1000);
        }
        
        return rval;
    }    
    
    public static String urlEncode(String s)
    {
        // Null passes through as null.
        if (s == null)
            return s;

        String str = null;
        // On an encoding failure the input is returned unencoded.
        try {
            byte[] utf = s.getBytes("UTF-8");
            str = new String(utf, "UTF-8");
            // URLEncoder.encode sends the UTF-8 bytes of each character and turns spaces into '+'.
            str = java.net.URLEncoder.encode(str, "UTF-8");
        } catch (Exception e) {
            return s;
        }

	return str;
        
    }
    
    public static Attach parseToAttach(Properties p)
    { 
        Attach rval = new Attach();
        // Only FMTTYPE and ATTACH (the value) are read, and other names are ignored.
        java.util.Enumeration enumer = p.propertyNames();
        while(enumer.hasMoreElements())
        {
            String name = (String) enumer.nextElement();
            String value = p.getProperty(name);
            if (name.equals("FMTTYPE"))
            {
                rval.setFileType(value);
            }
            else if (name.equals("ATTACH"))
            {
                rval.setValue(value);
            }
        }
        
        return rval;
    }

    public static Attendee parseToAttendee(Properties p)
        throws PropertiesException
    { 
        Attendee rval = new Attendee();
        // Names not matched below are ignored. propertyNames also lists names taken from the
        // defaults of p.
        java.util.Enumeration enumer = p.propertyNames();
        while(enumer.hasMoreElements())
        {
            String name = (String) enumer.nextElement();
            String value = p.getProperty(name);
            if (name.equals("ROLE")) 
            {
                rval.setRole(value);
            }
            else if (name.equals("CUTYPE")) 
            {
                rval.setUserType(value);
            }
            else if (name.equals("PARTSTAT")) 
            {
                rval.setParticipantStatus(value);
            }
            else if (name.equals("CN")) 
            {
                rval.setCommonName(value);
            }
            else if (name.equals("RSVP")) 
            {
                // Any RSVP value other than "TRUE", in any case, counts as false.
                if (value.equalsIgnoreCase("TRUE"))
                {
                    rval.setRSVPRequired(true);                    
                }
                else
                {
                    rval.setRSVPRequired(false);                    
                }
            }
            else if (name.equals("DELEGATED-FROM")) 
            {
                rval.setDelegatedFrom(value);
            }
            else if (name.equals("DELEGATED-TO")) 
            {
                rval.setDelegatedTo(value);
            }
            else if (name.equals("LANGUAGE")) 
            {
                rval.setLanguage(value);
            }
            else if (name.equals("SENTBY")) 
            {
                rval.setSentBy(value);
            }
            else if (name.equals("DIR")) 
            {
                rval.setDir(value);
            }
            else if (name.equals("MEMBER")) 
            {
                rval.setMember(value);
            }
            else if (name.equals("ATTENDEE")) 
            {
                rval.setValue(value);
            }
        }
                    
        return rval;
    }
    
    public static String parseAttendeeToSOCS(Attendee attendee)
        throws PropertiesException
    {
        // The output is KEY=value pairs, each ended by '^'. The attendee value comes last, with no
        // key and no trailing '^'. ROLE, CUTYPE and PARTSTAT are written as they are, while the
        // other values are URL-encoded.
        StringBuffer rval = new StringBuffer("");
        String value = null;
            
        if (null != (value = attendee.getRole()))
        {
            rval.append("ROLE=" + value + "^");
        }
 
        if (null != (value = attendee.getUserType()))
        {
            rval.append("CUTYPE=" +  value + "^");
        }

        // PARTSTAT is required. Without it the method throws and nothing is returned.
        if (null != (value = attendee.getParticipantStatus()))
        {
            rval.append("PARTSTAT=" + value + "^");
        }
        else
        {
            // required field
            throw new PropertiesException(3);
        }

        if (null != (value = attendee.getCommonName()))
        {
            rval.append("CN=" + urlEncode(value) + "^");
        }
                
        // RSVP is always written, as TRUE or FALSE.
        if (attendee.isRSVPRequired())
        {
            rval.append("RSVP=TRUE" + "^");
        }
        else
        {
            rval.append("RSVP=FALSE" + "^");
        }
            
        if (null != (value = attendee.getDelegatedFrom()))
        {
            rval.append("DELEGATED-FROM=" + urlEncode(value) +"^");
        }
            
        if (null != (value = attendee.getDelegatedTo()))
        {
            rval.append("DELEGATED-TO="+ urlEncode(value) + "^");
        }
            
        if (null != (value = attendee.getLanguage()))
        {
            rval.append("LANGUAGE=" + urlEncode(value) + "^");
        }
            
        if (null != (value = attendee.getSentBy()))
        {
            rval.append("SENTBY=" + urlEncode(value) + "^");
        }

        if (null != (value = attendee.getDir()))
        {
            rval.append("DIR=" + urlEncode(value) + "^");
        }
            
        if (null != (value = attendee.getMember()))
        {
            rval.append("MEMBER=" + urlEncode(value) + "^");
        }

        // The attendee value is required as well. A missing value throws even after the other
        // fields are built.
        if (null != (value = attendee.getValue()))
        {
            rval.append(urlEncode(value));
        }
        else
        {
            // required field
            throw new PropertiesException(3);
        }
        
        return rval.toString();
    }        

    public static Organizer parseToOrganizer(Properties p)
    { 
        Organizer rval = new Organizer();
        java.util.Enumeration enumer = p.propertyNames();
        while(enumer.hasMoreElements())
        {
            String name = (String) enumer.nextElement();
            String value = p.getProperty(name);
            if (name.equals("CN"))
            {
                rval.setCommonName(value);
            }
            else if (name.equals("LANGUAGE"))
            {
                rval.setLanguage(value);
            }
            else if (name.equals("SENTBY"))
            {
                rval.setSentBy(value);
            }
            else if (name.equals("DIR"))
            {
                rval.setDir(value);
            }
            else if (name.equals("ORGANIZER"))
            {
                rval.setValue(value);
            }
        }
                    
        return rval;
    }

    public static VAlarm parseToVAlarm(Properties p)
        throws PropertiesException
    {
        VAlarm rval = new VAlarm();
        java.util.Enumeration enumer = p.propertyNames();
        while(enumer.hasMoreElements())
        {
            String name = (String) enumer.nextElement();
            String value = p.getProperty(name);
            if (name.equals("DESC"))
            {
                // The description carries XML escapes that are turned back
                // into iCal escapes
                value = xml2icalEscape(value);
                rval.setDescription(value);
            }
            else if (name.equals("ACTION"))
            {
                rval.setAction(value);
            }
            else if (name.equals("ATTENDEE"))
            {
                Object obj = p.get(name);
                // Any other value type under ATTENDEE is ignored. Each list element must be a
                // Properties.
                if (obj instanceof java.util.ArrayList)
                {
                    java.util.ArrayList array = (java.util.ArrayList) obj;
                    int size = array.size();
                    for (int i = 0; i < size; i++)
                    {
                        Attendee attendee = 
                                SOCSUtils.parseToAttendee(
                                    (Properties)array.get(i));

                        rval.addAttendee(attendee);
                    }
                }
            }
            else if (name.equals("TRIGGER"))
            {
                // TRIGGER and ATTENDEE hold non-String values, a nested Properties and an
                // ArrayList. getProperty returns null for those, so they are read with get.
                Properties tr = (Properties)p.get(name);
                // With no VALUE entry, or VALUE DATE-TIME, the trigger string is stored as an
                // absolute date-time, whatever order the enumeration takes.
                boolean absolute = (null == tr.getProperty("VALUE")) ||
                                   tr.getProperty("VALUE").equals("DATE-TIME");
                java.util.Enumeration trenumer = tr.propertyNames();
                while(trenumer.hasMoreElements())
                {
                    // Reusing name and value does not disturb the outer loop, which advances
                    // through enumer.
                    name = (String) trenumer.nextElement();
                    value = tr.getProperty(name);
                    if (name.equals("VALUE"))
                    {
                        if (value.equals("DATE-TIME"))
                        {
                            absolute = true;
                        }
                        else
                        {
                            absolute = false;
                        }
                    }
                    else if (name.equals("TRIGGER"))
                    {
                        if (absolute)
                        {
                            rval.setAbsTrigger(value);
                        }
                        else
                        {
                            rval.setTrigger(new Duration(value));
                        }
                    }
                }
            }
        }
                    
        return rval;
    } 

    public static String parseRecurrencePatternToSOCS(RecurrencePattern pattern)
    {
        // The encoded pattern is wrapped in literal double quotes.
        return(new StringBuffer().append("\"").append(
           URLEncoder.encode(pattern.generatePattern())).append("\"").toString());
    }
    
    public static boolean isDateAllDay(String date)
    {
        boolean rval = false;
        // This is true when the string has no "T" or starts with one. A null date throws.
        if (date.indexOf("T") <= 0)
        {
            rval = true;
        }
        return rval;
    }
    
    public static boolean isUserOrganizer(String user, Organizer organizer)
    {
        // With no organizer, every user counts as the organizer. The comparison ignores
        // surrounding whitespace but is case-sensitive.
        boolean rval = true;
        
        // user is organizer if there is no organizer
        if (organizer == null)
        {
            return rval;
        }
        String org = organizer.getValue().trim();
        user = user.trim();
        if (!(user.equals(org)))
        {
            // user is not the organizer.
            rval = false;
        }
        
        return rval;
    }
    
    /**
     * Is a given bit set
     * @param bits bitmap to test with
     * @param testBit the bit to check against
     * @return true if the testBit is set in bits
     */
    public static boolean isBitSet(int bits, int testBit)
    {
        boolean rval = true;
        
        // With a multi-bit testBit, the result is true if any one of its bits is set in bits. For
        // bits 5 and testBit 6, both share the value 4, so the result is true.
        if (0 == (bits & testBit))
        {
            rval = false;
        }
        
        return rval;
    }    


    /**
     * get mapped Status
     */    
    public static int getSOCSStatus(String s)
    {
        int rval = 0;
        // toUpperCase makes the match case-insensitive. Unknown values map to 0, the same as
        // CONFIRMED. A null s throws.
        String val = s.toUpperCase();
        if (val.equals("CONFIRMED")) 
        {
            rval = 0;
        }
        else if (val.equals("CANCELLED")) 
        {
            rval = 1;
        }
        else if (val.equals("TENTATIVE")) 
        {
            rval = 2;
        }
        else if (val.equals("NEEDS-ACTION")) 
        {
            rval = 3;
        }
        else if (val.equals("COMPLETED")) 
        {
            rval = 4;
        }
        else if (val.equals("IN-PROCESS")) 
        {
            rval = 5;
        }
        else if (val.equals("DRAFT")) 
        {
            rval = 6;
        }
        else if (val.equals("FINAL")) 
        {
            rval = 7;
        }
        else
        {
            rval = 0;
        }
        return rval;
    }
    
    /* substitute(text, target, replacement)
     * -------------------------------------
     * Given a string (text) and a target string to find (target), replace all 
     * instances of target string with the new string (replacement). 
     * 
     * Params:
     *   String text - String to check
     *             - Can be null or length 0
     *   String target - dest String to search for in the text string
     *               - Can be null or length 0
     *   String replacement - source String to use to replace target string
     *               - Can be null
     *               - Can be same as target (value is not returned)
     * Returns:
     *   result - string with all occurrences of target string replaced by
     *            replacement string
     */
    public static String substitute(String text, String target, String replacement) {
        String result = text;
        
        // Null or empty text, an empty target and a null replacement all return text unchanged.
        if ( text == null || text.length() <= 0 ) {
            return result;
        }
        if ( target == null || target.length() <= 0 ) {
            return result;
        }
        if ( replacement == null ) {
            return result;
        }
        // This compares references. An equal but distinct replacement still runs the loop and
        // returns equal text.
        if ( target == replacement ) {
            return result;
        }
        
        // Create a string for holding the text we are working with
        String str = text;
        
        // Create a string buffer for building the return string
        StringBuffer buffer = new StringBuffer();
        
        int length = target.length();
        
        // While the str string contains the target
        int index = -1;
        // Matches are found left to right without overlap, and inserted replacement text is not
        // searched again. "aaa" with target "aa" and replacement "b" gives "ba".
        while ( (index = str.indexOf(target)) >= 0 ) {
            
            // Get the substring of the pre-target portion of str
            String sub = str.substring(0, index);
            
            // Append the pre-target portion to the return string buffer
            buffer.append(sub);
            
            // Append the replacement string to the return string buffer
            buffer.append(replacement);
            
            // Reset str to the remaining post-target portion of the original 
            // string
            str = str.substring(index+length);
            
        }
        
        // We either had no target in the string or we are left with none. 
        // Either way, append what is left
        if ( buffer != null ) {
            
            buffer.append(str);
            
            // Set the result str to the resulting string buffer
            result = buffer.toString();
        }
        
        return result;
    }
        
    
    /* xml2icalEscape(text)
     * --------------------------
     * Given a string (text), escape characters used as special characters in 
     * parameters to properties in iCalendar (such as ACTION, DESC, etc.).
     * The XML may have escaped the special characters in the parameters,
     * so the XML escapes are turned back into iCalendar parameter escapes
     * and numeric character references are decoded.
     *
     * Params:
     *   String text - String to check
     * Returns:
     *   result - string with all occurrences of XML special characters 
     *            escaped according to iCalendar escaping rules
     */
    public static String xml2icalEscape(String text) {
        final int UNSET = -1;
        
        String result = text;
        
        // Escape the xml to ical special characters for escaping
        for ( int ix = 0; ix < icalEscapes.length; ix++ ) {
            
            // Each pass works on the output of the one before, so the pairs take effect in array
            // order.
            result = substitute(result, xmlEscapes[ix], icalEscapes[ix]);
        }
        
        // Now, handle the UniCode escaped unicode characters
        StringBuffer buffer = new StringBuffer();
        
        // Create a string for holding the text we are working with that
        // we can reduce as we parse it. 
        String check = result;
        
        // While the check string contains an escape sequence
        int index = UNSET;
        // The digits between "&#" and the next ';' are read as a decimal number, so hexadecimal
        // forms are not accepted. A non-number throws NumberFormatException, and a missing ';'
        // makes substring throw. The cast to char keeps only the low 16 bits.
        while ( (index = check.indexOf("&#")) >= 0 ) {
            
            // First, append what we have so far
            if ( index > 0 ) {
                
                // Get the portion we haven't handled yet
                String sub = check.substring(0, index);
                
                buffer.append(sub);
            }
            
            // Find the unicode character we need to translate. The ';' pass above has put a
            // backslash before the ';' that ends the reference.
            int end = check.indexOf(";", index);
            
            // Get the character value as an integer
            int value = Integer.parseInt(check.substring(index+2, end - 1));
            
            // Convert the intger value to an character value for appending.
            char uchar = (char)value;
            
            buffer.append(uchar);
            
            // Continue with the rest of the string (after &#VALUE;)
            check = check.substring(end+1);
        }
        
        // Append what what remains. 
        buffer.append(check);
        
        // Get the final string with the unicode characters replaced with
        // the proper string value of the characters. 
        result = buffer.toString();
        
        return result;
    }
    
}
