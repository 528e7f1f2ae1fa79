/*
 * Drives CliSessionProxy over session type 2 against devices started once for the class. It covers
 * command output checks, config and admin modes, enable passwords, blank credentials, raw access
 * with a second login, and the messages of HostUnreachableException. The static helpers login, run
 * and assertFails are also imported by SshSessionTest, so changing their credentials, timeout or
 * ERRORS changes both classes.
 */
package de.welvalor.jta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class TelnetSessionTest {
    /**
     * These are the error strings handed to sendCommand; show bogus, whose reply starts with this
     * text, makes the call return false.
     */
    private static final String[] ERRORS = { "% Invalid" };

    private static int sPort;

    private static int sEnablePort;

    @BeforeClass
    public static void startDevices() throws IOException {
        sPort = Devices.start("--telnet", "--hostname", "pe1");
        sEnablePort = Devices.start("--telnet", "--hostname", "pe2", "--enable-password", "s3");
    }

    static CliSessionProxy login(int type, String address, HashMap properties)
            throws IOException {
        // The user and password are always admin; only the type, address and properties vary
        // between callers.
        CliSessionProxy session = new CliSessionProxy(type, address, "admin", "admin",
                properties);
        // A prompt that is not recognised fails the test instead of hanging it
        session.setSessionTimeout(10000);
        return session;
    }

    static String run(CliSessionProxy session, String cmd) throws IOException {
        // The tests read three slots: slot 0 holds the command output, slot 1 the matched error
        // line, and slot 2 the text from the ok string on.
        String[] output = new String[3];
        // Passing cmd as the assertion message names the command that failed.
        assertTrue(cmd, session.sendCommand(cmd, null, null, ERRORS, 0, output, null));
        return output[0];
    }

    @Test
    public void commandOutputIsCheckedAgainstOkAndErrorStrings() throws IOException {
        CliSessionProxy session = login(2, "localhost:" + sPort, null);
        String[] output = new String[3];
        assertTrue(session.sendCommand("show version", null, new String[] { "uptime" }, ERRORS,
                0, output, null));
        assertTrue(output[0], output[0].startsWith("Router stand-in software"));
        assertTrue(output[2], output[2].startsWith("uptime is 1 minute"));

        // When the output lacks the ok string and no error strings are given, sendCommand returns
        // false.
        assertFalse(session.sendCommand("show version", null, new String[] { "missing" }, null,
                0, output, null));
        assertFalse(session.sendCommand("show bogus", null, null, ERRORS, 0, output, null));
        // trim removes the surrounding whitespace, such as the line end after the error text.
        assertEquals("% Invalid input detected at '^' marker.", output[1].trim());

        session.disconnect();
        assertTrue(session.isClosed());
    }

    @Test
    public void configAndAdminPromptsEndTheOutput() throws IOException {
        CliSessionProxy session = login(2, "localhost:" + sPort, null);
        // Each step goes through run, so every mode's prompt must end the output of its command;
        // the two exits leave admin config and then admin mode.
        run(session, "configure");
        run(session, "logging console");
        run(session, "commit");
        run(session, "end");
        run(session, "admin");
        run(session, "configure");
        run(session, "exit");
        run(session, "exit");
        // The committed line must appear as its own line in the running config, preceded by LF and
        // followed by CR LF.
        assertTrue(run(session, "show running-config").contains("\nlogging console\r\n"));
        session.disconnect();
    }

    @Test
    public void loginEntersEnableMode() throws IOException {
        HashMap properties = new HashMap();
        properties.put("EnablePassword", "s3");
        CliSessionProxy session = login(2, "localhost:" + sEnablePort, properties);
        assertTrue(run(session, "show version").contains("pe2 uptime"));
        session.disconnect();
    }

    @Test
    public void blankCredentialsLogInWhereNoLoginIsAsked() throws IOException {
        // The test expects an empty --password to give a device that asks for no login, so blank
        // credentials must still connect.
        int open = Devices.start("--telnet", "--hostname", "pe3", "--password", "");
        CliSessionProxy session = new CliSessionProxy(2, "localhost:" + open, "", "", null);
        assertTrue(run(session, "show version").contains("pe3 uptime"));
        session.disconnect();
        try {
            // The same blank credentials sent to the first device must be refused with the login
            // message.
            new CliSessionProxy(2, "localhost:" + sPort, "", "", null);
            fail("Blank credentials logged in");
        } catch (HostUnreachableException hue) {
            assertEquals("Wrong UserName/Password combination.", hue.getMessage());
        }
    }

    @Test
    public void rawSessionWaitforAndLoginAgain() throws IOException {
        CliSessionProxy session = login(2, "localhost:" + sPort, null);
        assertEquals(2, session.getSessionType());
        session.getRawSession().write("show version\n".getBytes());
        String output = session.waitfor("pe1#", false);
        // The (?s) flag lets .* cross line ends; the output must begin with the echoed command and
        // end with the prompt that was waited for.
        assertTrue(output, output.matches("(?s)show version\r\n.*pe1 uptime.*pe1#"));

        session.disconnect();
        assertTrue(session.isClosed());
        // After disconnect the same object is reopened, with connect and then login, before it
        // takes commands again.
        session.connect("localhost", sPort);
        session.login("admin", "admin", null);
        assertFalse(session.isClosed());
        assertTrue(run(session, "show version").contains("pe1 uptime"));
        session.disconnect();
    }

    @Test
    public void errorsAreReportedWithTheirMessages() throws IOException {
        HashMap wrongEnable = new HashMap();
        wrongEnable.put("EnablePassword", "wrong");
        assertFails("Wrong UserName/Password combination.", 2, "localhost:" + sEnablePort,
                "admin", wrongEnable);
        assertFails("Wrong UserName/Password combination.", 2, "localhost:" + sPort, "wrong",
                null);
        assertFails("Unknown host : no.such.host.invalid", 2, "no.such.host.invalid", "admin",
                null);
        assertFails("Unable to establish Telnet/SSH session.", 2,
                "localhost:" + Devices.freePort(), "admin", null);
        // A non-numeric port after the colon surfaces the text of Integer.parseInt's
        // NumberFormatException as the message.
        assertFails("For input string: \"telnet\"", 2, "localhost:telnet", "admin", null);

        // An unknown session type is logged and nothing is logged in to
        CliSessionProxy unknown = new CliSessionProxy(9, "localhost", "admin", "admin", null);
        // Commands on such a session return false instead of throwing.
        assertFalse(unknown.sendCommand("show version", null, null, null, 0, new String[3],
                null));
    }

    /**
     * This constructs a session as admin and expects a HostUnreachableException with exactly this
     * message; a constructor that returns normally fails the test.
     */
    static void assertFails(String message, int type, String address, String password,
            HashMap properties) {
        try {
            new CliSessionProxy(type, address, "admin", password, properties);
            fail("No error for " + address);
        } catch (HostUnreachableException hue) {
            assertEquals(message, hue.getMessage());
        }
    }
}
