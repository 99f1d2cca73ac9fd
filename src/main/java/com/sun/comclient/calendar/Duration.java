package com.sun.comclient.calendar;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A length of time in the RFC 2445 form <code>[+-]P[nW][nD][T[nH][nM][nS]]</code>, such as
 * <code>PT1H30M</code> or <code>-P1W</code>.
 */
public class Duration
{
    private static final Pattern FORM = Pattern.compile(
        "([+-]?)P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    private int sign = 1;
    private int weeks = 0;
    private int days = 0;
    private int hours = 0;
    private int minutes = 0;
    private int seconds = 0;

    /**
     * Reads an RFC 2445 duration value.
     * @exception PropertiesException when the text is not a duration
     */
    public Duration(String value) throws PropertiesException
    {
        // A null value becomes empty text, which fails the pattern, so it also throws
        // PropertiesException.
        Matcher m = FORM.matcher(value == null ? "" : value.trim());
        // A lone "P" or a "T" with no hours, minutes or seconds is not a duration.
        if (!m.matches() || value.trim().endsWith("P") || value.trim().endsWith("T")) {
            throw new PropertiesException(1);
        }
        // For example -P1W gives sign -1 and weeks 1; a value read here never has a negative
        // field.
        sign = "-".equals(m.group(1)) ? -1 : 1;
        weeks = toInt(m.group(2));
        days = toInt(m.group(3));
        hours = toInt(m.group(4));
        minutes = toInt(m.group(5));
        seconds = toInt(m.group(6));
    }

    public Duration(int days, int hours, int minutes, int seconds)
    {
        this.days = days;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    private static int toInt(String digits)
    {
        // A digit run beyond int range makes parseInt throw NumberFormatException.
        return (digits == null) ? 0 : Integer.parseInt(digits);
    }

    /** 1 for a positive duration, -1 for a negative one. **/
    public int getSign()
    {
        return sign;
    }

    public void setSign(int sign)
    {
        // Zero and positive values both give 1.
        this.sign = (sign < 0) ? -1 : 1;
    }

    public int getWeeks()
    {
        return weeks;
    }

    public int getDays()
    {
        return days;
    }

    public int getHours()
    {
        return hours;
    }

    public int getMinutes()
    {
        return minutes;
    }

    public int getSeconds()
    {
        return seconds;
    }

    /**
     * The iCalendar property line, <code>DURATION:</code> followed by the value.
     */
    public String toRFC2445()
    {
        return "DURATION:" + toString();
    }

    /**
     * The RFC 2445 value, such as <code>-PT15M</code>; a zero length is <code>PT0S</code>.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer(sign < 0 ? "-P" : "P");
        if (weeks > 0) buf.append(weeks).append('W');
        if (days > 0) buf.append(days).append('D');
        // A length of at most 2 means no weeks or days were written ("P" or "-P"), so a zero
        // duration still gets its T part: PT0S or -PT0S.
        if (hours > 0 || minutes > 0 || seconds > 0 || buf.length() <= 2) {
            buf.append('T');
            if (hours > 0) buf.append(hours).append('H');
            if (minutes > 0) buf.append(minutes).append('M');
            // Seconds are written when nonzero or as the only time unit, so an all-zero time gives
            // T0S while P1D stays P1D.
            if (seconds > 0 || (hours == 0 && minutes == 0)) buf.append(seconds).append('S');
        }
        return buf.toString();
    }

    /**
     * The given time moved by this duration, as a new value.
     */
    DateTime addTo(DateTime start)
    {
        // The clone leaves start unchanged. Units are added largest first, so PT1H30M from 10:00
        // gives 11:30.
        DateTime end = (DateTime) start.clone();
        end.add(Calendar.WEEK_OF_YEAR, sign * weeks);
        end.add(Calendar.DAY_OF_YEAR, sign * days);
        end.add(Calendar.HOUR_OF_DAY, sign * hours);
        end.add(Calendar.MINUTE, sign * minutes);
        end.add(Calendar.SECOND, sign * seconds);
        return end;
    }
}
