package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.PropertiesException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns one XML answer of the server into a
 * <code>SOCSResponse</code>: one <code>SOCSCalendar</code> for each
 * <code>iCal</code> element, with its four property sections and the events,
 * todos and free/busy read from its <code>EVENT</code>, <code>TODO</code> and
 * <code>FREEBUSY</code> elements.
 */
class SOCSContentHandler extends DefaultHandler {

    /**
     * WCAP_PREFIX is a prefix of both preference prefixes, so addCalValue tests it after them.
     */
    private static final String SERVER_PREF_PREFIX = "X-NSCP-WCAP-SERVER-PREF-";
    private static final String PREF_PREFIX = "X-NSCP-WCAP-PREF-";
    private static final String WCAP_PREFIX = "X-NSCP-WCAP-";
    private static final String CALPROPS_PREFIX = "X-NSCP-CALPROPS-";

    /**
     * Component elements whose text is one of several values, kept as an
     * ArrayList of String.
     */
    private static final String[] LIST_NAMES = {
        "CATEGORIES", "COMMENT", "CONTACT", "RELATED-TO", "RESOURCES",
        "REQUEST-STATUS", "EXDATE", "RDATE", "RRULE", "EXRULE"
    };

    /**
     * Component elements kept as a Properties of their attributes plus their text
     * under their own name.
     */
    private static final String[] PARAM_NAMES = { "ORGANIZER", "TRIGGER" };

    /**
     * Like PARAM_NAMES, but repeated: an ArrayList of such Properties.
     */
    private static final String[] PARAM_LIST_NAMES = { "ATTENDEE", "ATTACH", "FB" };

    /* What an open element is. */
    private static final int OTHER = 0;
    private static final int CAL = 1;
    private static final int COMPONENT = 2;
    private static final int VALUE = 3;

    /**
     * Components are loaded with the session when there is one, else with the
     * time zone.
     */
    private SOCSSession session;
    /**
     * Only one of session and timeZone is set, by whichever constructor is used.
     */
    private TimeZone timeZone;

    private SOCSResponse response;

    /* The iCal being read; sections stay null until a value arrives. */
    private Properties[] calProps;
    private ArrayList events;
    private ArrayList todos;
    private ArrayList freebusys;
    /**
     * The ERRNO of the iCal being read, 0 when it has none.
     */
    private int errno;

    /* The open elements, innermost last. */
    private ArrayList open = new ArrayList();

    /**
     * An open element: its name and kind, the props being built for a component
     * or VALARM, and the attributes and text of a value element.
     */
    private static class Element {
        String name;
        int kind;
        Properties props;
        StringBuffer text;

        Element(String name, int kind)
        {
            this.name = name;
            this.kind = kind;
        }
    }

    public SOCSContentHandler(SOCSSession session)
    {
        this.session = session;
    }

    public SOCSContentHandler(TimeZone tz)
    {
        this.timeZone = tz;
    }

    /**
     * The response of the last parse, holding one calendar an iCal element.
     */
    public SOCSResponse getResponse()
    {
        return response;
    }

    /**
     * Each parse starts a new response, so one handler can parse several answers; the lists are
     * made afresh at each iCal.
     */
    public void startDocument() throws SAXException
    {
        response = new SOCSResponse();
        open.clear();
        calProps = null;
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes attributes)
        throws SAXException
    {
        // Either name may be empty depending on the parser's namespace settings, so the other
        // stands in.
        String name = (qName == null || qName.length() == 0) ? localName : qName;
        Element parent = open.isEmpty() ? null : (Element)open.get(open.size() - 1);
        int parentKind = (parent == null) ? OTHER : parent.kind;
        Element element;

        // A VALARM is itself a component, so its values go into its own props, not its parent's.
        if (parentKind == COMPONENT) {
            if (name.equals("VALARM")) {
                element = new Element(name, COMPONENT);
                element.props = new Properties();
            } else {
                element = newValue(name, attributes);
            }
        } else if (parentKind == CAL) {
            if (name.equals("EVENT") || name.equals("TODO") || name.equals("FREEBUSY")) {
                element = new Element(name, COMPONENT);
                element.props = new Properties();
            } else {
                element = newValue(name, attributes);
            }
        } else if (parentKind == OTHER && name.equals("iCal")) {
            // Only an iCal under an element that holds nothing to keep, such as the root, starts a
            // calendar; its state is reset so calendars share no values.
            element = new Element(name, CAL);
            calProps = new Properties[4];
            events = new ArrayList();
            todos = new ArrayList();
            freebusys = new ArrayList();
            errno = 0;
        } else {
            // The root, and anything inside a value element, holds nothing to keep.
            element = new Element(name, OTHER);
        }
        // Every element is pushed, ignored ones too, so endElement always pops the one that
        // matches.
        open.add(element);
    }

    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        // SAX may deliver one text in several calls, so it is appended; text outside a value
        // element is dropped.
        if (!open.isEmpty()) {
            Element element = (Element)open.get(open.size() - 1);
            if (element.kind == VALUE) {
                element.text.append(ch, start, length);
            }
        }
    }

    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        if (open.isEmpty()) {
            return;
        }
        Element element = (Element)open.remove(open.size() - 1);
        Element parent = open.isEmpty() ? null : (Element)open.get(open.size() - 1);

        // The calendar is added when its iCal closes, so calendars keep document order.
        if (element.kind == CAL) {
            response.addCalendar(
                new SOCSCalendar(calProps, events, todos, freebusys, errno));
        } else if (element.kind == VALUE) {
            // A value element always has a CAL or COMPONENT parent, so parent is not null here.
            if (parent.kind == CAL) {
                addCalValue(element.name, element.text.toString());
            } else {
                addValue(parent.props, element);
            }
        } else if (element.kind == COMPONENT) {
            if (parent.kind == COMPONENT) {
                // a VALARM of its component
                listOf(parent.props, element.name).add(element.props);
            } else {
                addComponent(element.name, element.props);
            }
        }
    }

    private static Element newValue(String name, Attributes attributes)
    {
        Element element = new Element(name, VALUE);
        element.text = new StringBuffer();
        element.props = new Properties();
        // Attributes become the value's parameters; for PARAM_NAMES and PARAM_LIST_NAMES the text
        // is later added under the element's own name, replacing an attribute of that name.
        for (int i = 0; i < attributes.getLength(); i++) {
            String attr = attributes.getQName(i);
            if (attr == null || attr.length() == 0) {
                attr = attributes.getLocalName(i);
            }
            element.props.setProperty(attr, attributes.getValue(i));
        }
        return element;
    }

    /**
     * Files a value of the iCal itself into its section: server preferences,
     * user preferences, WCAP values (ERRNO is also the calendar's error number)
     * or calendar properties. Other names are dropped.
     */
    private void addCalValue(String name, String text) throws SAXException
    {
        int section;
        String key;

        // X-NSCP-WCAP-PREF-X goes to PREFS under key X; WCAP is tested last because X-NSCP-WCAP-
        // also begins both preference names.
        if (name.startsWith(SERVER_PREF_PREFIX)) {
            section = SOCSResponse.SERVERPREFS;
            key = name.substring(SERVER_PREF_PREFIX.length());
        } else if (name.startsWith(PREF_PREFIX)) {
            section = SOCSResponse.PREFS;
            key = name.substring(PREF_PREFIX.length());
        } else if (name.startsWith(WCAP_PREFIX)) {
            section = SOCSResponse.WCAP;
            key = name.substring(WCAP_PREFIX.length());
            if (key.equals("ERRNO")) {
                try {
                    // A non-numeric ERRNO stops the whole parse before the value is stored.
                    errno = Integer.parseInt(text.trim());
                } catch (NumberFormatException e) {
                    throw new SAXException("Bad ERRNO: " + text, e);
                }
            }
        } else if (name.startsWith(CALPROPS_PREFIX)) {
            section = SOCSResponse.CALPROPS;
            key = name.substring(CALPROPS_PREFIX.length());
        } else {
            return;
        }

        // A section stays null when its iCal has no value for it.
        if (calProps[section] == null) {
            calProps[section] = new Properties();
        }
        calProps[section].setProperty(key, text);
    }

    /**
     * Puts a value element into the props of its component or VALARM, by the
     * kind of its name.
     */
    private static void addValue(Properties props, Element element)
    {
        String name = element.name;
        String text = element.text.toString();

        // Two CATEGORIES elements give a list of two strings; an ATTENDEE with attribute A=1 and
        // text t adds {A=1, ATTENDEE=t} to the ATTENDEE list.
        if (isOneOf(name, LIST_NAMES)) {
            listOf(props, name).add(text);
        } else if (isOneOf(name, PARAM_NAMES)) {
            // A repeated ORGANIZER or TRIGGER replaces the earlier one.
            element.props.setProperty(name, text);
            props.put(name, element.props);
        } else if (isOneOf(name, PARAM_LIST_NAMES)) {
            element.props.setProperty(name, text);
            listOf(props, name).add(element.props);
        } else {
            // A repeated plain value keeps the last text.
            props.setProperty(name, text);
        }
    }

    /**
     * Makes the event, todo or free/busy of a component and adds it to the
     * calendar. A failure to load it stops the parse.
     */
    private void addComponent(String name, Properties props) throws SAXException
    {
        try {
            if (name.equals("EVENT")) {
                SOCSEvent event = new SOCSEvent();
                // The session, when there is one, is used instead of the time zone.
                if (session != null) {
                    event.loadFromStream(session, props);
                } else {
                    event.loadFromStream(timeZone, props);
                }
                events.add(event);
            } else if (name.equals("TODO")) {
                SOCSTodo todo = new SOCSTodo();
                if (session != null) {
                    todo.loadFromStream(session, props);
                } else {
                    todo.loadFromStream(timeZone, props);
                }
                todos.add(todo);
            } else {
                // A window with no busy time has no FB element; fromXML takes an
                // empty list as "no busy periods" but a missing one as an error.
                listOf(props, "FB");
                if (session != null) {
                    freebusys.add(SOCSFreeBusy.fromXML(session, props));
                } else {
                    freebusys.add(SOCSFreeBusy.fromXML(timeZone, props));
                }
            }
        } catch (ParseException e) {
            // Each failure is wrapped with its cause, and the SAXException ends the parse.
            throw new SAXException("Bad " + name + ": " + e.getMessage(), e);
        } catch (PropertiesException e) {
            throw new SAXException("Bad " + name + ": " + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new SAXException("Bad " + name + ": " + e.getMessage(), e);
        }
    }

    /**
     * The ArrayList kept under the name, made when there is none yet.
     */
    private static ArrayList listOf(Properties props, String name)
    {
        Object list = props.get(name);
        // A plain value already stored under the name is replaced by the new list.
        if (!(list instanceof ArrayList)) {
            list = new ArrayList();
            props.put(name, list);
        }
        return (ArrayList)list;
    }

    /**
     * An exact, case-sensitive match.
     */
    private static boolean isOneOf(String name, String[] names)
    {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }
}
