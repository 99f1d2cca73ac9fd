package com.sun.comclient.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A date or a date and time of the calendar model, read from and written to the ISO 8601 forms
 * iCalendar uses: <code>yyyyMMdd</code> (a date), <code>yyyyMMddTHHmmss</code> (a local time)
 * and <code>yyyyMMddTHHmmssZ</code> (a UTC time).
 */
public class DateTime extends GregorianCalendar
{
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /** True when this value is a date with no time of day. **/
    private boolean dateOnly = false;

    /**
     * Constructs the current date and time in the given zone (the default zone when null).
     */
    public DateTime(TimeZone tz)
    {
        super(tz == null ? TimeZone.getDefault() : tz);
    }

    /**
     * Reads an ISO 8601 value in the default zone.
     */
    public DateTime(String iso) throws ParseException
    {
        this(iso, null);
    }

    /**
     * Reads an ISO 8601 value. A value ending in <code>Z</code> is a UTC time, shown in the given
     * zone; any other is in the given zone (the default zone when null).
     */
    public DateTime(String iso, TimeZone tz) throws ParseException
    {
        this(tz);
        // A null value reads as empty text, which fails the form check below with a
        // ParseException.
        String s = (iso == null) ? "" : iso.trim();
        boolean utc = s.endsWith("Z");
        String digits = utc ? s.substring(0, s.length() - 1) : s;
        // Only eight digits without Z make a date, read as midnight in the zone; eight digits with
        // Z fail the length check.
        if (digits.length() == 8 && !utc) {
            dateOnly = true;
            digits = digits + "T000000";
        }
        if (digits.length() != 15 || digits.charAt(8) != 'T'
            || !(digits.substring(0, 8) + digits.substring(9)).matches("[0-9]{14}")) {
            throw new ParseException("Not an ISO 8601 date or date-time: " + iso, 0);
        }
        // A UTC value is read into UTC fields, and the instant is then kept in this object's zone,
        // so it shows in the given zone.
        GregorianCalendar fields = new GregorianCalendar(utc ? UTC : getTimeZone());
        // Non-lenient fields reject a month 13 or a 30th of February instead of rolling them into
        // the next month; getTimeInMillis raises that error.
        fields.setLenient(false);
        fields.clear();
        fields.set(Integer.parseInt(digits.substring(0, 4)),
                   Integer.parseInt(digits.substring(4, 6)) - 1,
                   Integer.parseInt(digits.substring(6, 8)),
                   Integer.parseInt(digits.substring(9, 11)),
                   Integer.parseInt(digits.substring(11, 13)),
                   Integer.parseInt(digits.substring(13, 15)));
        try {
            setTimeInMillis(fields.getTimeInMillis());
        } catch (IllegalArgumentException e) {
            throw new ParseException("Not a valid date or time: " + iso, 0);
        }
    }

    /**
     * Sets the time of day, and makes a date a date-time.
     */
    public void setTime(int hour, int minute, int second)
    {
        set(HOUR_OF_DAY, hour);
        set(MINUTE, minute);
        set(SECOND, second);
        set(MILLISECOND, 0);
        // After this, toISO8601 writes the UTC date-time form instead of yyyyMMdd.
        dateOnly = false;
    }

    /**
     * A date as <code>yyyyMMdd</code>; a date-time as the UTC <code>yyyyMMddTHHmmssZ</code>.
     */
    public String toISO8601()
    {
        SimpleDateFormat format = new SimpleDateFormat(
            dateOnly ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'", Locale.US);
        // A date keeps its own zone so its day does not shift; a date-time is written in UTC, so
        // 10:00 in a zone two hours ahead writes 080000Z.
        format.setCalendar(new GregorianCalendar(dateOnly ? getTimeZone() : UTC, Locale.US));
        return format.format(getTime());
    }
}
