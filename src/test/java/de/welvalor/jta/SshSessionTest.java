/*
 * Runs CLI sessions of types 0 and 1 against two devices started once for the class. It reuses the
 * login, run and assertFails helpers of TelnetSessionTest, so both test classes share the same
 * credentials, timeout and error strings.
 */
package de.welvalor.jta;

import static de.welvalor.jta.TelnetSessionTest.assertFails;
import static de.welvalor.jta.TelnetSessionTest.login;
import static de.welvalor.jta.TelnetSessionTest.run;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class SshSessionTest {
    private static int sPort;

    private static int sEnablePort;

    @BeforeClass
    public static void startDevices() throws IOException {
        sPort = Devices.start("--ssh", "--hostname", "p1");
        // The second device gets an enable password, which sshv1LoginAtEnablePromptAndCommand
        // answers through the EnablePassword property.
        sEnablePort = Devices.start("--ssh", "--hostname", "p2", "--enable-password", "s3");
    }

    @Test
    public void sshv2LoginAndCommand() throws IOException {
        CliSessionProxy session = login(0, "localhost:" + sPort, null);
        // The output must contain the hostname given at start, which ties it to the first device
        // rather than the second.
        assertTrue(run(session, "show version").contains("p1 uptime"));
        session.disconnect();
        assertTrue(session.isClosed());
    }

    @Test
    public void sshv1LoginAtEnablePromptAndCommand() throws IOException {
        HashMap properties = new HashMap();
        properties.put("EnablePassword", "s3");
        CliSessionProxy session = login(1, "localhost:" + sEnablePort, properties);
        assertTrue(run(session, "show version").contains("p2 uptime"));
        session.disconnect();
    }

    @Test
    public void sshErrors() throws IOException {
        // assertFails always logs in as admin, so "wrong" here is the password.
        assertFails("SSH authentication failed.", 0, "localhost:" + sPort, "wrong", null);
        // The test expects no listener on the port from Devices.freePort, so connecting fails
        // before any login is tried.
        assertFails("Unable to establish Telnet/SSH session.", 0,
                "localhost:" + Devices.freePort(), "admin", null);
    }
}
