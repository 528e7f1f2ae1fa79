/*
 * Tests console logins to devices that Devices.start opens in console mode. A device is reached
 * either through a pseudo-terminal linked to its TCP port, used as a serial line, or through a
 * terminal-server address of the form host:port(line). Each test passes properties holding the
 * ConsoleData key to the shared login helper, runs or tries one command and disconnects.
 */
package de.welvalor.jta;

import static de.welvalor.jta.TelnetSessionTest.login;
import static de.welvalor.jta.TelnetSessionTest.run;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.junit.Test;

public class ConsoleSessionTest {
    static HashMap console() {
        HashMap properties = new HashMap();
        // The value is null, so only the key's presence can carry meaning.
        properties.put("ConsoleData", null);
        return properties;
    }

    @Test
    public void serialConsoleLoginAndCommand() throws Exception {
        int port = Devices.start("--console", "--hostname", "c1", "--enable-password", "s3");
        File link = new File(System.getProperty("java.io.tmpdir"), "console-" + port);
        // socat links a pseudo-terminal at this path to the device's TCP port, so the path can be
        // opened as a serial port name.
        Process socat = new ProcessBuilder("socat", "pty,link=" + link + ",raw,echo=0",
                "tcp:localhost:" + port).inheritIO().start();
        try {
            // Waits at most 50 × 100 ms = 5 s for socat to create the link before the login tries
            // to open it.
            for (int i = 0; i < 50 && !link.exists(); ++i) {
                Thread.sleep(100);
            }
            HashMap properties = console();
            properties.put("EnablePassword", "s3");
            // Type 3 is serial in ICliSession.getSessionType's numbering, so the link path is
            // passed as the port name.
            CliSessionProxy session = login(3, link.getPath(), properties);
            assertTrue(run(session, "show version").contains("c1 uptime"));
            session.disconnect();
        } finally {
            // Runs even when the login or an assertion fails, so socat never outlives the test.
            socat.destroy();
        }
    }

    @Test
    public void consoleThroughTerminalServer() throws IOException {
        int port = Devices.start("--console", "--hostname", "c2");
        // Type 2 is Telnet; "(line1)" names a line on the terminal server after host:port.
        CliSessionProxy session = login(2, "localhost:" + port + "(line1)", console());
        assertTrue(run(session, "show version").contains("c2 uptime"));
        session.disconnect();
    }

    @Test
    public void romMonAndRootSystemLogInButRefuseCommands() throws IOException {
        for (String state : new String[] { "--rommon", "--root-system" }) {
            int port = Devices.start("--console", state);
            CliSessionProxy session = login(2, "localhost:" + port + "(line1)", console());
            // The login must succeed in both device states, yet sendCommand must return false; the
            // state is the assertion message so a failure shows which one.
            assertFalse(state, session.sendCommand("show version", null, null, null, 0,
                    new String[3], null));
            session.disconnect();
        }
    }
}
