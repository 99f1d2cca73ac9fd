/*
 * Holds one calendar component as a single insertion-ordered map from iCalendar property names to
 * values, which every typed getter and setter reads and writes. Repeatable properties are lists
 * that are created on the first add and dropped when emptied, so getters return null rather than
 * an empty array. toRFC2445 walks the map, writing one line per value and nesting alarm blocks
 * last. load goes the other way: it unfolds and splits the text, finds the matching BEGIN line,
 * parses each line's name, quote-aware parameters and value, and routes them through readProperty
 * into the same setters. Loading merges into what is already set and does not clear it.
 */
package com.sun.comclient.calendar;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * A component of a calendar (VEVENT, VTODO, VALARM, VFREEBUSY): one store of named properties
 * under their iCalendar names (UID, DTSTART, ATTENDEE, RRULE, ...), with the typed calls that
 * read and write them, and the component's iCalendar text. A property that may occur many times
 * (ATTENDEE, CATEGORIES, EXDATE, ALARM, ...) is held as a list; the alarms of a component are
 * held under ALARM.
 */
public abstract class CalendarComponent
{
    /** The names whose values are date-times. **/
    private static final List DATE_NAMES = Arrays.asList(new String[] {
        "DTSTART", "DTEND", "DUE", "DTSTAMP", "CREATED", "LAST-MODIFIED", "RECURRENCE-ID",
        "COMPLETED"
    });

    /** The names whose text values may occur many times. **/
    private static final List TEXT_LIST_NAMES = Arrays.asList(new String[] {
        "CATEGORIES", "COMMENT", "CONTACT", "RELATED-TO", "RESOURCES", "REQUEST-STATUS"
    });

    /** The iCalendar name of this component, such as VEVENT. **/
    private String name;

    /** The properties by name, in the order they were first set. **/
    private LinkedHashMap properties = new LinkedHashMap();

    /**
     * Kept outside the property map, so toRFC2445 never writes it; load sets it to true when
     * DTSTART holds an eight-character value and never sets it back to false.
     */
    private boolean allDay = false;

    protected CalendarComponent(String name)
    {
        this.name = name;
    }

    /**
     * Constructs a copy of another component; its lists are copied, their values shared.
     */
    protected CalendarComponent(CalendarComponent other)
    {
        // Each list is copied so that adding to or removing from the copy leaves the original's
        // lists unchanged; the elements themselves, such as Attendee objects, are shared between
        // both components.
        this(other.name);
        allDay = other.allDay;
        for (Iterator it = other.properties.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            Object value = entry.getValue();
            properties.put(entry.getKey(),
                           (value instanceof List) ? new ArrayList((List) value) : value);
        }
    }

    public boolean hasProperty(String name)
    {
        return properties.containsKey(name);
    }

    public Object getProperty(String name)
    {
        return properties.get(name);
    }

    /**
     * Sets a property by its iCalendar name; a null value removes it.
     */
    public void setProperty(String name, Object value)
    {
        // Removing instead of storing null keeps hasProperty false for cleared values, so
        // toRFC2445 writes no line for them.
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    // ----- single values

    public String getID()
    {
        return (String) getProperty("UID");
    }

    public void setID(String uid)
    {
        setProperty("UID", uid);
    }

    public String getSummary()
    {
        return (String) getProperty("SUMMARY");
    }

    public void setSummary(String summary)
    {
        setProperty("SUMMARY", summary);
    }

    public String getDescription()
    {
        return (String) getProperty("DESCRIPTION");
    }

    public void setDescription(String description)
    {
        setProperty("DESCRIPTION", description);
    }

    public String getLocation()
    {
        return (String) getProperty("LOCATION");
    }

    public void setLocation(String location)
    {
        setProperty("LOCATION", location);
    }

    public String getClassification()
    {
        return (String) getProperty("CLASS");
    }

    /**
     * Sets the CLASS: PUBLIC, PRIVATE, CONFIDENTIAL or an X- name.
     * @exception PropertiesException for any other value
     */
    public void setClassification(String classification) throws PropertiesException
    {
        // The test ignores case, but the value is stored exactly as given: "private" passes and is
        // kept as "private", and "X-OWN" passes by its prefix. Null clears the property.
        if (classification != null
            && !Arrays.asList(new String[] {"PUBLIC", "PRIVATE", "CONFIDENTIAL"})
                      .contains(classification.toUpperCase())
            && !classification.toUpperCase().startsWith("X-")) {
            throw new PropertiesException(2);
        }
        setProperty("CLASS", classification);
    }

    public String getGeo()
    {
        return (String) getProperty("GEO");
    }

    /**
     * Sets the GEO, <code>latitude;longitude</code> in degrees.
     * @exception PropertiesException when it is not two numbers, or they are out of range
     */
    public void setGeo(String geo) throws PropertiesException
    {
        // "37.5;-122.3" passes. "37.5" or "37.5;" (split drops the trailing empty part) fails at
        // parts[1] and gives error 1, as does any non-number. "1;2;3" parses but fails the length
        // test with error 2, and "95;0" fails the range test with error 2.
        if (geo != null) {
            String[] parts = geo.split(";");
            double latitude;
            double longitude;
            try {
                latitude = Double.parseDouble(parts[0]);
                longitude = Double.parseDouble(parts[1]);
            } catch (RuntimeException e) {
                throw new PropertiesException(1);
            }
            if (parts.length != 2 || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                throw new PropertiesException(2);
            }
        }
        setProperty("GEO", geo);
    }

    /**
     * The PRIORITY, or -1 when it is unset.
     */
    public int getPriority()
    {
        // -1 is returned only when the property is unset, which keeps it apart from a stored 0.
        return hasProperty("PRIORITY") ? ((Integer) getProperty("PRIORITY")).intValue() : -1;
    }

    /**
     * Sets the PRIORITY, 0 (undefined) to 9 (lowest).
     * @exception PropertiesException when it is out of that range
     */
    public void setPriority(int priority) throws PropertiesException
    {
        if (priority < 0 || priority > 9) {
            throw new PropertiesException(2);
        }
        setProperty("PRIORITY", Integer.valueOf(priority));
    }

    /**
     * The SEQUENCE, or -1 when it is unset.
     */
    public int getSequence()
    {
        return hasProperty("SEQUENCE") ? ((Integer) getProperty("SEQUENCE")).intValue() : -1;
    }

    public void setSequence(int sequence)
    {
        // No range is checked here, unlike setPriority; a stored -1 reads back the same as unset.
        setProperty("SEQUENCE", Integer.valueOf(sequence));
    }

    public String getStatus()
    {
        return (String) getProperty("STATUS");
    }

    /**
     * Sets the STATUS, one the component's kind allows: TENTATIVE, CONFIRMED or CANCELLED for
     * an event, NEEDS-ACTION, COMPLETED, IN-PROCESS or CANCELLED for a todo.
     * @exception PropertiesException for any other value
     */
    public void setStatus(String status) throws PropertiesException
    {
        // The allowed set depends on the component name; for VALARM or VFREEBUSY it is empty, so
        // any non-null status throws.
        String[] allowed = name.equals("VEVENT")
            ? new String[] {"TENTATIVE", "CONFIRMED", "CANCELLED"}
            : name.equals("VTODO")
            ? new String[] {"NEEDS-ACTION", "COMPLETED", "IN-PROCESS", "CANCELLED"}
            : new String[0];
        if (status != null && !Arrays.asList(allowed).contains(status.toUpperCase())) {
            throw new PropertiesException(2);
        }
        // Stored in upper case, so "confirmed" is kept as "CONFIRMED"; null clears it.
        setProperty("STATUS", (status == null) ? null : status.toUpperCase());
    }

    public DateTime getStartTime()
    {
        return (DateTime) getProperty("DTSTART");
    }

    public void setStartTime(DateTime start)
    {
        setProperty("DTSTART", start);
    }

    public Duration getDuration()
    {
        return (Duration) getProperty("DURATION");
    }

    /**
     * Sets the DURATION.
     * @exception PropertiesException when the component has an end (DTEND or DUE)
     */
    public void setDuration(Duration duration) throws PropertiesException
    {
        // DURATION and an end are kept exclusive, and checkEnd enforces the same rule from the
        // other side. Whichever is set second is refused, while clearing with null is always
        // allowed.
        if (duration != null && (hasProperty("DTEND") || hasProperty("DUE"))) {
            throw new PropertiesException(2);
        }
        setProperty("DURATION", duration);
    }

    /**
     * Checks an end (DTEND or DUE) before it is set.
     * @exception PropertiesException when a DURATION is set, or the end is before the start
     */
    void checkEnd(DateTime end) throws PropertiesException
    {
        // Without a start only the DURATION test applies. With a start, an end before it is
        // refused with error 2.
        if (end != null && (hasProperty("DURATION")
                            || (getStartTime() != null && end.before(getStartTime())))) {
            throw new PropertiesException(2);
        }
    }

    public Organizer getOrganizer()
    {
        return (Organizer) getProperty("ORGANIZER");
    }

    public void setOrganizer(Organizer organizer)
    {
        setProperty("ORGANIZER", organizer);
    }

    /** Sets the DTSTAMP. **/
    public void setStamp(DateTime stamp)
    {
        setProperty("DTSTAMP", stamp);
    }

    public DateTime getRecurrenceID()
    {
        return (DateTime) getProperty("RECURRENCE-ID");
    }

    /** True when the component takes whole days, with a date as its start. **/
    public boolean isAllDay()
    {
        return allDay;
    }

    public void setAllDay(boolean allDay)
    {
        this.allDay = allDay;
    }

    // ----- values that may occur many times

    void addToList(String name, Object value)
    {
        // The new list is stored before the value is added, so the add lands in the live property;
        // duplicates are kept.
        List list = (List) getProperty(name);
        if (list == null) {
            list = new ArrayList();
            setProperty(name, list);
        }
        list.add(value);
    }

    private void removeFromList(String name, Object value)
    {
        List list = (List) getProperty(name);
        // List.remove drops the first element equal to the value. An emptied list is removed
        // altogether, so the getter returns null and no line is written.
        if (list != null && list.remove(value) && list.isEmpty()) {
            setProperty(name, null);
        }
    }

    private Object[] listToArray(String name, Object[] type)
    {
        List list = (List) getProperty(name);
        // Returns null when the property is unset; the array's runtime type comes from the passed
        // empty array, which is why the getters' casts hold.
        return (list == null) ? null : list.toArray(type);
    }

    public void addAttendee(Attendee attendee)
    {
        addToList("ATTENDEE", attendee);
    }

    /** The attendees, or null when there are none. **/
    public Attendee[] getAttendees()
    {
        return (Attendee[]) listToArray("ATTENDEE", new Attendee[0]);
    }

    public void addAttachment(Attach attachment)
    {
        addToList("ATTACH", attachment);
    }

    public Attach[] getAttachments()
    {
        return (Attach[]) listToArray("ATTACH", new Attach[0]);
    }

    public void addCategory(String category)
    {
        addToList("CATEGORIES", category);
    }

    public String[] getCategories()
    {
        return (String[]) listToArray("CATEGORIES", new String[0]);
    }

    public void addComment(String comment)
    {
        addToList("COMMENT", comment);
    }

    public String[] getComments()
    {
        return (String[]) listToArray("COMMENT", new String[0]);
    }

    public void addContact(String contact)
    {
        addToList("CONTACT", contact);
    }

    public String[] getContacts()
    {
        return (String[]) listToArray("CONTACT", new String[0]);
    }

    public void addRelatedTo(String relatedTo)
    {
        addToList("RELATED-TO", relatedTo);
    }

    public String[] getRelatedTos()
    {
        return (String[]) listToArray("RELATED-TO", new String[0]);
    }

    public void addResource(String resource)
    {
        addToList("RESOURCES", resource);
    }

    public String[] getResources()
    {
        return (String[]) listToArray("RESOURCES", new String[0]);
    }

    public void addRequestStatus(String requestStatus)
    {
        addToList("REQUEST-STATUS", requestStatus);
    }

    public void addAlarmComponent(VAlarm alarm)
    {
        addToList("ALARM", alarm);
    }

    public VAlarm[] getAlarmComponents()
    {
        return (VAlarm[]) listToArray("ALARM", new VAlarm[0]);
    }

    public void addExceptionDate(DateTime date)
    {
        addToList("EXDATE", date);
    }

    public void removeExceptionDate(DateTime date)
    {
        removeFromList("EXDATE", date);
    }

    public void removeAllExceptionDates()
    {
        setProperty("EXDATE", null);
    }

    public DateTime[] getExceptionDates()
    {
        return (DateTime[]) listToArray("EXDATE", new DateTime[0]);
    }

    public void addRecurrenceDate(DateTime date)
    {
        addToList("RDATE", date);
    }

    public void removeRecurrenceDate(DateTime date)
    {
        removeFromList("RDATE", date);
    }

    public void removeAllRecurrenceDates()
    {
        setProperty("RDATE", null);
    }

    public DateTime[] getRecurrenceDates()
    {
        return (DateTime[]) listToArray("RDATE", new DateTime[0]);
    }

    public void addExceptionRule(RecurrencePattern rule)
    {
        addToList("EXRULE", rule);
    }

    public void removeExceptionRule(RecurrencePattern rule)
    {
        removeFromList("EXRULE", rule);
    }

    public void removeAllExceptionRules()
    {
        setProperty("EXRULE", null);
    }

    public RecurrencePattern[] getExceptionRules()
    {
        return (RecurrencePattern[]) listToArray("EXRULE", new RecurrencePattern[0]);
    }

    public void addRecurrenceRule(RecurrencePattern rule)
    {
        addToList("RRULE", rule);
    }

    public void removeRecurrenceRule(RecurrencePattern rule)
    {
        removeFromList("RRULE", rule);
    }

    public void removeAllRecurrenceRules()
    {
        setProperty("RRULE", null);
    }

    public RecurrencePattern[] getRecurrenceRules()
    {
        return (RecurrencePattern[]) listToArray("RRULE", new RecurrencePattern[0]);
    }

    // ----- iCalendar text

    /**
     * This component in iCalendar text, from <code>BEGIN:</code> to <code>END:</code>, its lines
     * joined by <code>\n</code> and its alarms nested after its properties.
     */
    public String toRFC2445()
    {
        // Works on a copy of the map so that reordering never touches the stored order.
        StringBuffer buf = new StringBuffer("BEGIN:" + name);
        LinkedHashMap ordered = new LinkedHashMap(properties);
        // LinkedHashMap keeps a key's first position on put, so ALARM is removed and put back to
        // move it last; the nested VALARM blocks then follow every property line.
        ordered.remove("ALARM");
        if (hasProperty("ALARM")) {
            ordered.put("ALARM", getProperty("ALARM"));
        }
        for (Iterator it = ordered.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            // A single value is wrapped as a one-element list, so each value yields exactly one
            // line; for example, two attendees produce two ATTENDEE lines.
            List values = (entry.getValue() instanceof List) ? (List) entry.getValue()
                                                             : Arrays.asList(entry.getValue());
            for (int i = 0; i < values.size(); i++) {
                buf.append('\n');
                appendLine(buf, (String) entry.getKey(), values.get(i));
            }
        }
        // Lines are joined by a bare newline, with no folding and no newline after the END line.
        return buf.append("\nEND:").append(name).toString();
    }

    private void appendLine(StringBuffer buf, String key, Object value)
    {
        // Nested components and free/busy periods write their own full text, so the map key
        // (ALARM, FREEBUSY) is not written before them.
        if (value instanceof CalendarComponent) {
            buf.append(((CalendarComponent) value).toRFC2445());
            return;
        }
        if (value instanceof FreeBusy) {
            buf.append(((FreeBusy) value).toRFC2445());
            return;
        }
        buf.append(key);
        if (value instanceof DateTime) {
            value = ((DateTime) value).toISO8601();
            // An eight-character ISO form is a date without a time, which is marked with
            // VALUE=DATE.
            if (((String) value).length() == 8) {
                buf.append(";VALUE=DATE");
            }
        } else if (value instanceof String && key.equals("TRIGGER")) {
            // an absolute trigger
            buf.append(";VALUE=DATE-TIME");
        } else if (value instanceof Organizer) {
            Organizer org = (Organizer) value;
            // The attendee parameters come first, then the ones shared with an organizer. RSVP is
            // always written because it is a boolean, while each other parameter is left out when
            // null.
            if (org instanceof Attendee) {
                Attendee att = (Attendee) org;
                appendParam(buf, "ROLE", att.getRole());
                appendParam(buf, "CUTYPE", att.getUserType());
                appendParam(buf, "PARTSTAT", att.getParticipantStatus());
                appendParam(buf, "RSVP", att.isRSVPRequired() ? "TRUE" : "FALSE");
                appendParam(buf, "DELEGATED-FROM", att.getDelegatedFrom());
                appendParam(buf, "DELEGATED-TO", att.getDelegatedTo());
                appendParam(buf, "MEMBER", att.getMember());
            }
            appendParam(buf, "CN", org.getCommonName());
            appendParam(buf, "LANGUAGE", org.getLanguage());
            appendParam(buf, "SENT-BY", org.getSentBy());
            appendParam(buf, "DIR", org.getDir());
            value = org.getValue();
        } else if (value instanceof Attach) {
            appendParam(buf, "FMTTYPE", ((Attach) value).getFileType());
            value = ((Attach) value).getValue();
        }
        // The value is appended as its string form, with no escaping.
        buf.append(':').append(value);
    }

    private static void appendParam(StringBuffer buf, String name, String value)
    {
        if (value != null) {
            // A value holding ';', ':' or ',' is quoted so that load's quote-aware scan does not
            // split it; a DIR URI with a colon, for example, is written as DIR="...".
            boolean quote = value.indexOf(';') >= 0 || value.indexOf(':') >= 0
                            || value.indexOf(',') >= 0;
            buf.append(';').append(name).append('=')
               .append(quote ? "\"" + value + "\"" : value);
        }
    }

    /**
     * Reads the first block of this component's kind in iCalendar text (lines folded or not,
     * with parameters, and nested VALARMs) into this component.
     * @exception IllegalArgumentException when the text holds no such block
     * @exception PropertiesException when a value in it is not valid
     */
    protected void load(String icalText) throws PropertiesException
    {
        // Unfolding comes first: a line break followed by one space or tab is removed, so
        // "SUMMARY:Long" followed by a line " text" reads as "SUMMARY:Longtext". The text is then
        // split into lines. Null text yields no lines and ends in the IllegalArgumentException.
        String[] lines = (icalText == null) ? new String[0]
            : icalText.replaceAll("\r?\n[ \t]", "").split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            // Only the first BEGIN line for this component's name, ignoring case and surrounding
            // blanks, is read; any later blocks are ignored.
            if (lines[i].trim().equalsIgnoreCase("BEGIN:" + name)) {
                load(lines, i + 1);
                return;
            }
        }
        throw new IllegalArgumentException("The text holds no " + name);
    }

    /**
     * Reads lines up to this component's END line; returns the index after it.
     */
    private int load(String[] lines, int from) throws PropertiesException
    {
        for (int i = from; i < lines.length; i++) {
            String line = lines[i];
            // Blank lines, such as those left by unfolding, are skipped.
            if (line.trim().length() == 0) {
                continue;
            }
            if (line.trim().equalsIgnoreCase("END:" + name)) {
                return i + 1;
            }
            if (line.trim().equalsIgnoreCase("BEGIN:VALARM")) {
                VAlarm alarm = new VAlarm();
                // The cast is needed because a private method is reachable only through a
                // CalendarComponent reference, not a VAlarm one. The nested read returns the index
                // after END:VALARM, and the -1 offsets the loop's i++ so scanning resumes there.
                i = ((CalendarComponent) alarm).load(lines, i + 1) - 1;
                addAlarmComponent(alarm);
                continue;
            }
            // The name ends at the first ';' or ':', the parameters at the first ':' outside
            // quotes.
            int colon = -1;
            boolean quoted = false;
            // A '"' toggles the quoted state, so in ATTENDEE;CN="A: B":x:y the colon inside CN is
            // skipped. The split lands before x:y, and the value keeps its own colon.
            for (int c = 0; c < line.length() && colon < 0; c++) {
                if (line.charAt(c) == '"') {
                    quoted = !quoted;
                } else if (line.charAt(c) == ':' && !quoted) {
                    colon = c;
                }
            }
            // A line with no unquoted colon cannot be split into a head and a value and gives
            // error 1.
            if (colon < 0) {
                throw new PropertiesException(1);
            }
            // The lookahead matches a ';' only when an even number of quotes follows it, that is,
            // a ';' outside quotes. head[0] is then the property name and the rest are the
            // parameters.
            String[] head = line.substring(0, colon).split(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            Properties params = new Properties();
            for (int p = 1; p < head.length; p++) {
                int eq = head[p].indexOf('=');
                // Parameters without '=', or with an empty name, are skipped. Names are
                // upper-cased and values have their quotes stripped but keep their case, and a
                // repeated parameter keeps its last value.
                if (eq > 0) {
                    params.setProperty(head[p].substring(0, eq).trim().toUpperCase(),
                                       head[p].substring(eq + 1).replaceAll("\"", ""));
                }
            }
            // The name is upper-cased so that the comparisons in readProperty match lower-case
            // input too.
            try {
                readProperty(head[0].trim().toUpperCase(), params, line.substring(colon + 1),
                             line);
            } catch (ParseException e) {
                // Parse and number errors from the value readers both become error 1; other
                // runtime exceptions pass through unchanged.
                throw new PropertiesException(1);
            } catch (NumberFormatException e) {
                throw new PropertiesException(1);
            }
        }
        // Running out of lines before this component's END line is refused.
        throw new IllegalArgumentException("The text has no END:" + name);
    }

    private void readProperty(String key, Properties params, String value, String line)
        throws ParseException, PropertiesException
    {
        // With no TZID the zone is null. An unknown TZID yields GMT, as TimeZone.getTimeZone does.
        TimeZone tz = (params.getProperty("TZID") == null) ? null
                      : TimeZone.getTimeZone(params.getProperty("TZID"));
        if (DATE_NAMES.contains(key)) {
            setProperty(key, new DateTime(value, tz));
            // An eight-character DTSTART is a bare date, which marks the component as all-day.
            if (key.equals("DTSTART") && value.trim().length() == 8) {
                setAllDay(true);
            }
        } else if (key.equals("EXDATE") || key.equals("RDATE")) {
            // One EXDATE or RDATE line may hold several comma-separated dates; each becomes its
            // own list element, and repeated lines keep appending.
            String[] dates = value.split(",");
            for (int i = 0; i < dates.length; i++) {
                addToList(key, new DateTime(dates[i], tz));
            }
        } else if (key.equals("RRULE") || key.equals("EXRULE")) {
            addToList(key, new RecurrencePattern(value));
        } else if (TEXT_LIST_NAMES.contains(key)) {
            addToList(key, value);
        } else if (key.equals("ORGANIZER") || key.equals("ATTENDEE")) {
            // ORGANIZER replaces any earlier organizer, while each ATTENDEE line adds to the list.
            // The shared fields are set after storing, which works because the stored reference is
            // the same object.
            Organizer org = key.equals("ORGANIZER") ? new Organizer() : new Attendee();
            if (org instanceof Attendee) {
                Attendee att = (Attendee) org;
                att.setRole(params.getProperty("ROLE"));
                att.setUserType(params.getProperty("CUTYPE"));
                att.setParticipantStatus(params.getProperty("PARTSTAT"));
                att.setRSVPRequired("TRUE".equalsIgnoreCase(params.getProperty("RSVP")));
                att.setDelegatedFrom(params.getProperty("DELEGATED-FROM"));
                att.setDelegatedTo(params.getProperty("DELEGATED-TO"));
                att.setMember(params.getProperty("MEMBER"));
                addToList(key, att);
            } else {
                setOrganizer(org);
            }
            org.setCommonName(params.getProperty("CN"));
            org.setLanguage(params.getProperty("LANGUAGE"));
            org.setSentBy(params.getProperty("SENT-BY"));
            org.setDir(params.getProperty("DIR"));
            org.setValue(value);
        } else if (key.equals("ATTACH")) {
            Attach attach = new Attach();
            attach.setFileType(params.getProperty("FMTTYPE"));
            attach.setValue(value);
            addAttachment(attach);
        } else if (key.equals("FREEBUSY")) {
            // The whole raw line, with its name and parameters, is handed to FreeBusy, which can
            // yield several periods.
            FreeBusy[] periods = FreeBusy.fromRFC2445(line);
            for (int i = 0; i < periods.length; i++) {
                addToList(key, periods[i]);
            }
        } else if (key.equals("TRIGGER")) {
            // The String form of an absolute trigger is what appendLine checks for to write
            // VALUE=DATE-TIME back.
            setProperty(key, "DATE-TIME".equalsIgnoreCase(params.getProperty("VALUE"))
                             ? (Object) value : new Duration(value));
        } else if (key.equals("DURATION")) {
            // Going through setDuration means a DURATION line that follows a DTEND or DUE line in
            // the same block is refused with error 2.
            setDuration(new Duration(value));
        } else if (key.equals("PRIORITY")) {
            // A value outside 0 to 9 gives error 2 from setPriority, while a non-number gives
            // error 1 through the NumberFormatException handler.
            setPriority(Integer.parseInt(value.trim()));
        } else if (key.equals("SEQUENCE") || key.equals("PERCENT-COMPLETE")) {
            // Stored as Integer so that getSequence's cast holds; no range is checked.
            setProperty(key, Integer.valueOf(value.trim()));
        } else if (key.equals("CLASS")) {
            // CLASS, GEO and STATUS go through their validating setters, so a value they refuse
            // aborts the whole load.
            setClassification(value);
        } else if (key.equals("GEO")) {
            setGeo(value);
        } else if (key.equals("STATUS")) {
            setStatus(value);
        } else {
            // Any other name, X- properties included, is kept as raw text, and a later line with
            // the same name overwrites an earlier one.
            setProperty(key, value);
        }
    }
}
