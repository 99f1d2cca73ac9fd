package com.sun.comclient.calendar;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A recurrence rule (RRULE or EXRULE value) such as
 * <code>FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=4</code>. Two patterns that write the same
 * rule are equal.
 */
public class RecurrencePattern
{
    private static final String[] FREQUENCIES = {
        "SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY"
    };

    /** The rule's parts by upper-case name, FREQ first, then in the order read. **/
    private LinkedHashMap parts = new LinkedHashMap();

    /**
     * Reads a rule.
     * @exception IllegalArgumentException when a part is not NAME=value, or FREQ is missing or
     *            unknown
     */
    public RecurrencePattern(String rule)
    {
        // A null rule has no parts and fails the FREQ check; an empty one splits to one empty part
        // and fails the NAME=value check.
        String[] items = (rule == null) ? new String[0] : rule.trim().split(";");
        String freq = null;
        LinkedHashMap rest = new LinkedHashMap();
        for (int i = 0; i < items.length; i++) {
            int eq = items[i].indexOf('=');
            // eq <= 0 rejects an empty name; the second test rejects an empty value.
            if (eq <= 0 || eq == items[i].length() - 1) {
                throw new IllegalArgumentException("Not a rule part: " + items[i]);
            }
            String name = items[i].substring(0, eq).trim().toUpperCase();
            String value = items[i].substring(eq + 1).trim();
            if (name.equals("FREQ")) {
                // A repeated FREQ keeps the last; only FREQ's value is upper-cased.
                freq = value.toUpperCase();
            } else {
                // A repeated name keeps the last value at the position of the first.
                rest.put(name, value);
            }
        }
        if (freq == null || !Arrays.asList(FREQUENCIES).contains(freq)) {
            throw new IllegalArgumentException("Missing or unknown FREQ in rule: " + rule);
        }
        // Only FREQ moves to the front: COUNT=4;FREQ=DAILY writes FREQ=DAILY;COUNT=4, but rules
        // that order their other parts differently are not equal.
        parts.put("FREQ", freq);
        parts.putAll(rest);
    }

    /**
     * Writes the rule back, such as <code>FREQ=WEEKLY;COUNT=4</code>.
     */
    public String generatePattern()
    {
        StringBuffer buf = new StringBuffer();
        for (Iterator it = parts.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry part = (Map.Entry) it.next();
            buf.append(buf.length() == 0 ? "" : ";").append(part.getKey()).append('=')
               .append(part.getValue());
        }
        return buf.toString();
    }

    public boolean equals(Object other)
    {
        return (other instanceof RecurrencePattern)
            && generatePattern().equals(((RecurrencePattern) other).generatePattern());
    }

    public int hashCode()
    {
        return generatePattern().hashCode();
    }

    public String toString()
    {
        return generatePattern();
    }
}
