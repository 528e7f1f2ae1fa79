/*
 * Tests session features against one Telnet device started per class with hostname x1, plus
 * terminal servers started per test. Script and Step implement the login-script interfaces; a
 * Script stores itself in its properties under ScriptedLoginParams and is passed to the
 * CliSessionProxy constructor, which runs the steps in order. xmlSession switches a session into
 * XML mode with an extra XML> prompt, and xmlMode then supplies the properties each XML request
 * needs. The notification test subscribes on one session and triggers events by committing
 * configuration from a second session to the same device.
 */
package de.welvalor.jta;

import static de.welvalor.jta.TelnetSessionTest.login;
import static de.welvalor.jta.TelnetSessionTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cisco.hfr.mgbl.model.IConnectionParams2;
import com.cisco.hfr.mgbl.model.ILoginScriptParams;
import com.cisco.hfr.mgbl.model.ILoginScriptStep;
import com.cisco.hfr.mgbl.model.ILoginScriptStepSend;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class SessionFeaturesTest {
    private static int sPort;

    @BeforeClass
    public static void startDevice() throws IOException {
        // Every test that uses sPort shares this one device, so state one test leaves on it, such
        // as committed configuration, is visible to later tests.
        sPort = Devices.start("--telnet", "--hostname", "x1");
    }

    /** A caller's scripted login (category 3) with its steps. */
    static class Script implements IConnectionParams2, ILoginScriptParams {
        private ILoginScriptStep[] mSteps;

        private HashMap mProperties = new HashMap();

        Script(ILoginScriptStep... steps) {
            mSteps = steps;
            // Through this entry, anyone holding getProperties can reach the steps.
            mProperties.put("ScriptedLoginParams", this);
        }

        public String getUserName() {
            return "ts";
        }

        public int getConnectionCategory() {
            return 3;
        }

        public String getScriptedUserName() {
            return "ts";
        }

        public String getScriptedPassword() {
            // Matches the --ts-password of terminalServer. The failure test checks that this value
            // never appears in an error message.
            return "tspw";
        }

        public HashMap getProperties() {
            return mProperties;
        }

        public ILoginScriptStep[] getSteps() {
            return mSteps;
        }

        public boolean sendWakeUpOnConnect() {
            return true;
        }

        public boolean promptUserForPassword() {
            return false;
        }
    }

    /** A step that waits for a text, then sends a pre-defined action (type 0) or user text. */
    static class Step implements ILoginScriptStep, ILoginScriptStepSend {
        private String mWaitFor;

        /**
         * Per the failure test, pre-defined action 1 is reported as "Sending Scripted Username".
         */
        private int mActionType;

        private int mPreDefAction;

        private String mUserText;

        Step(String waitFor, int actionType, int preDefAction, String userText) {
            mWaitFor = waitFor;
            mActionType = actionType;
            mPreDefAction = preDefAction;
            mUserText = userText;
        }

        public String getWaitFor() {
            return mWaitFor;
        }

        public ILoginScriptStepSend getSend() {
            // Returning itself lets one object serve as both the step and what the step sends.
            return this;
        }

        public int getActionType() {
            return mActionType;
        }

        public int getPreDefAction() {
            return mPreDefAction;
        }

        public String getUserText() {
            return mUserText;
        }
    }

    static int terminalServer() throws IOException {
        // The terminal server asks for user ts and password tspw, the scripted credentials Script
        // returns.
        return Devices.start("--console", "--hostname", "ts1", "--ts-user", "ts",
                "--ts-password", "tspw");
    }

    @Test
    public void scriptedLoginThroughTerminalServer() throws IOException {
        // The first step sends user text, with %USERNAME% left as given; the second sends
        // pre-defined action 2 once "password:" appears. The CLI login behind the terminal server
        // then uses admin/admin.
        Script script = new Script(new Step("login:", 1, 0, "%USERNAME%"),
                new Step("password:", 0, 2, null));
        CliSessionProxy session = new CliSessionProxy(2, "localhost:" + terminalServer(),
                "admin", "admin", script, new HashMap());
        session.setSessionTimeout(10000);
        assertTrue(run(session, "show version").contains("ts1 uptime"));
        session.disconnect();
    }

    @Test
    public void scriptStepThatNeverMatchesFailsWithTranscript() throws IOException {
        // The device never prints "Escape character", so the third step times out. The message
        // must then hold the exception, the transcript of completed steps and the missing text.
        Script script = new Script(new Step("login:", 0, 1, null),
                new Step("password:", 0, 2, null), new Step("Escape character", 1, 0, ""));
        try {
            new CliSessionProxy(2, "localhost:" + terminalServer(), "admin", "admin", script,
                    new HashMap());
            fail("Script did not fail");
        } catch (HostUnreachableException hue) {
            String message = hue.getMessage();
            assertTrue(message, message.startsWith("java.io.IOException: Read timed-out\n\n"
                    + "Waiting for : login:   . . . Done\nSending Scripted Username"));
            assertTrue(message, message.contains("Escape character not found."));
            // The scripted password must not leak into the transcript.
            assertFalse(message, message.contains("tspw"));
            // The text read before the timeout is reported once, not repeated
            assertEquals(message, message.indexOf("Connected"), message.lastIndexOf("Connected"));
        }
    }

    static HashMap xmlMode() {
        HashMap properties = new HashMap();
        properties.put("TTYXMLMode", null);
        // XML> replaces the usual CLI prompt as the end of the output, since the prompt no longer
        // appears once the session is in XML mode.
        properties.put("ExpectedPrompts", new String[] { "XML>" });
        return properties;
    }

    static CliSessionProxy xmlSession() throws IOException {
        CliSessionProxy session = login(2, "localhost:" + sPort, null);
        // XML> is passed as an extra prompt because the reply to "xml" ends at XML>, not at the
        // x1# prompt.
        session.sendCommand("xml", new String[] { "XML>" }, null, null, 0, new String[3], null);
        return session;
    }

    @Test
    public void xmlCommandReturnsResponse() throws IOException {
        CliSessionProxy session = xmlSession();
        String[] output = new String[3];
        assertTrue(session.sendCommand("<Request><Get><Configuration/></Get></Request>", null,
                null, null, 0, output, xmlMode()));
        // (?s) lets .* span the response's line breaks.
        assertTrue(output[0], output[0].matches("(?s)<Response .*><Get><Configuration>.*"));
        session.disconnect();
    }

    @Test
    public void notificationsAreDeliveredUntilDisconnect() throws Exception {
        final CliSessionProxy subscribed = xmlSession();
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        // subscribeNotifications blocks until the session ends, so it runs on its own thread. The
        // IOException that ends it becomes the "ended" marker in the queue.
        Thread thread = new Thread() {
            public void run() {
                try {
                    subscribed.subscribeNotifications(events::add);
                } catch (IOException ioe) {
                    events.add("ended");
                }
            }
        };
        thread.start();
        // The first event delivered is a status line, before any change is made.
        assertEquals("STATUS: Connected", events.poll(10, TimeUnit.SECONDS));

        CliSessionProxy other = login(2, "localhost:" + sPort, null);
        // Each change committed from the second session must produce exactly one Notification
        // event that contains the configured line.
        for (String line : new String[] { "logging console", "interface Loopback7" }) {
            run(other, "configure");
            run(other, line);
            run(other, "commit");
            run(other, "end");
            String event = events.poll(10, TimeUnit.SECONDS);
            assertTrue(event, event.startsWith("<Notification>") && event.contains(line));
        }
        other.disconnect();
        subscribed.disconnect();
        // Disconnecting the subscribed session must end the blocked subscription, which throws and
        // queues "ended".
        assertEquals("ended", events.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void rawOutputKeepsTheEcho() throws IOException {
        CliSessionProxy session = new CliSessionProxy(2, "localhost:" + sPort, "admin", "admin",
                null);
        HashMap properties = new HashMap();
        properties.put("RawOutput", null);
        // With a session timeout set, the quiet read after the prompt ends the output
        session.setSessionTimeout(10000);
        String[] output = new String[3];
        // The command carries its own \n, and RawOutput keeps the echoed command at the start of
        // the output.
        assertTrue(session.sendCommand("show running-config\n", null, null, null, 0, output,
                properties));
        // The output is the echo, CR LF, the configuration, and finally the x1# prompt.
        assertTrue(output[0], output[0].matches("(?s)show running-config\r\nhostname x1\r\n.*x1#"));
        session.disconnect();
    }

    @Test
    public void keepAliveLeavesNextOutputIntact() throws IOException {
        CliSessionProxy session = login(2, "localhost:" + sPort, null);
        // Any reply to the keep-alive must not leak into the next command's output, which must
        // still begin with the version banner.
        session.sendKeepAlive();
        assertTrue(run(session, "show version").startsWith("Router stand-in software"));
        session.disconnect();
    }

    @Test
    public void timeoutsEndWaits() throws IOException {
        // Devices wrote login.timeout=2000; the default would wait 20 s
        try (ServerSocket silent = new ServerSocket(Devices.freePort())) {
            long start = System.currentTimeMillis();
            try {
                // The listen backlog completes the TCP connect without an accept, and nothing is
                // ever sent, so the login can only end through its timeout.
                new CliSessionProxy(2, "localhost:" + silent.getLocalPort(), "admin", "admin",
                        null);
                fail("Login to a silent device succeeded");
            } catch (HostUnreachableException hue) {
                assertTrue(hue.getMessage(), hue.getMessage().contains("prompt not received"));
            }
            // Finishing within 10 s shows the 2 s login.timeout applied rather than the 20 s
            // default.
            assertTrue(System.currentTimeMillis() - start < 10000);
        }

        // A session timeout set by the caller ends a wait with an error
        CliSessionProxy session = login(2, "localhost:" + sPort, null);
        session.setSessionTimeout(500);
        try {
            // The text never appears, so with a 500 ms session timeout the wait must throw
            // SocketTimeoutException instead of blocking.
            session.waitfor("never shown", false);
            fail("Wait did not time out");
        } catch (SocketTimeoutException ste) {
            session.disconnect();
        }
    }
}
