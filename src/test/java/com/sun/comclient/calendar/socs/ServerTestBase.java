package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.CalendarSession;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;

import wcap.WcapServer;

/**
 * Starts the WCAP server stand-in of stubs/ on a free port of localhost before each test, with
 * its shipped settings, and stops it after.
 */
public abstract class ServerTestBase
{
    protected WcapServer server;
    protected String url;

    @Before
    public void startServer() throws Exception
    {
        startServer(settings());
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** The shipped settings of the stand-in. **/
    protected Properties settings() throws Exception
    {
        Properties settings = new Properties();
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        InputStream in = new FileInputStream("stubs/wcap/users.properties");
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        return settings;
    }

    /** Restarts the stand-in with the given settings, on a new free port. **/
    protected void startServer(Properties settings) throws Exception
    {
        // Stops the server that @Before started; otherwise it keeps its port, because stopServer
        // only stops the newest one.
        if (server != null) {
            server.stop();
        }
        // Port 0 takes any free port. The real port is only known after start, because getPort
        // gives 0 until then.
        server = new WcapServer(0, settings);
        server.start();
        url = "http://localhost:" + server.getPort();
    }

    /** A store on a session with the given user (none for anonymous), connected to url. **/
    protected SOCSCalendarStore connect(String user, String password) throws Exception
    {
        SOCSCalendarStore store = new SOCSCalendarStore(session(user, password));
        store.connect(url);
        return store;
    }

    /** A session with the given user (none when null), and cal.host/cal.port of the server. **/
    protected CalendarSession session(String user, String password)
    {
        Properties props = new Properties();
        if (user != null) {
            props.setProperty("cal.user", user);
            props.setProperty("cal.password", password);
        }
        props.setProperty("cal.host", "localhost");
        props.setProperty("cal.port", String.valueOf(server.getPort()));
        return new CalendarSession(props);
    }
}
