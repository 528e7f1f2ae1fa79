// Stand-in for a router: plays a router's command line over Telnet, a console line and SSH so that
// the library runs for real against it. It is not a router and is never shipped in the library.
package router;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Usage: DeviceStandIn [--telnet PORT] [--console PORT] [--ssh PORT] [--hostname NAME]
 * [--user U] [--password P] [--enable-password E] [--rommon] [--root-system]
 * [--ts-user U --ts-password P]
 */
public class DeviceStandIn {
    private String mHostname = "router";

    private String mUser = "admin";

    private String mPassword = "admin";

    private String mEnablePassword = null;

    // Terminal server login in front of the console port
    private String mTsUser = null;

    private String mTsPassword = null;

    // What the console answers the wake-up with instead of a login
    private String mConsoleState = null;

    // The committed configuration, shared by all sessions
    private final List<String> mConfig = new ArrayList<String>();

    // Sessions registered for alarms in XML mode
    private final List<Cli> mAlarmSessions = new ArrayList<Cli>();

    /**
     * Starts the listeners the arguments name and returns; the listeners run on daemon threads.
     */
    public static DeviceStandIn start(String[] args) throws IOException {
        DeviceStandIn device = new DeviceStandIn();
        List<Runnable> starts = new ArrayList<Runnable>();
        for (int i = 0; i < args.length; ++i) {
            String opt = args[i];
            if (opt.equals("--rommon")) {
                device.mConsoleState = "rommon 1 > ";
            } else if (opt.equals("--root-system")) {
                device.mConsoleState = "Enter root-system username: ";
            } else if (opt.equals("--hostname")) {
                device.mHostname = args[++i];
            } else if (opt.equals("--user")) {
                device.mUser = args[++i];
            } else if (opt.equals("--password")) {
                device.mPassword = args[++i];
            } else if (opt.equals("--enable-password")) {
                device.mEnablePassword = args[++i];
            } else if (opt.equals("--ts-user")) {
                device.mTsUser = args[++i];
            } else if (opt.equals("--ts-password")) {
                device.mTsPassword = args[++i];
            } else if (opt.equals("--ssh")) {
                device.startSsh(Integer.parseInt(args[++i]));
            } else if (opt.equals("--telnet") || opt.equals("--console")) {
                device.listen(Integer.parseInt(args[++i]), opt.equals("--console"));
            } else {
                throw new IllegalArgumentException("Unknown option " + opt);
            }
        }
        return device;
    }

    public static void main(String[] args) throws Exception {
        start(args);
        System.out.println("Device stand-in running; stop it with Ctrl-C");
        Thread.sleep(Long.MAX_VALUE);
    }

    private void listen(int port, final boolean console) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        daemon(new Runnable() {
                            public void run() {
                                try {
                                    new Cli(socket.getInputStream(), socket.getOutputStream())
                                            .run(console ? "console" : "telnet");
                                    socket.close();
                                } catch (IOException ioe) {
                                    // the client went away
                                }
                            }
                        });
                    }
                } catch (IOException ioe) {
                    // listener closed
                }
            }
        });
    }

    private void startSsh(int port) throws IOException {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("localhost");
        sshd.setPort(port);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals(mUser)
                && password.equals(mPassword));
        sshd.setShellFactory(channel -> new SshShell());
        sshd.start();
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    /** Runs the CLI on an SSH channel; the SSH login replaces the CLI's own. */
    private class SshShell implements Command {
        private InputStream mIn;

        private OutputStream mOut;

        private org.apache.sshd.server.ExitCallback mExit;

        public void setInputStream(InputStream in) {
            mIn = in;
        }

        public void setOutputStream(OutputStream out) {
            mOut = out;
        }

        public void setErrorStream(OutputStream err) {
        }

        public void setExitCallback(org.apache.sshd.server.ExitCallback exit) {
            mExit = exit;
        }

        public void start(ChannelSession channel, org.apache.sshd.server.Environment env) {
            daemon(new Runnable() {
                public void run() {
                    new Cli(mIn, mOut).run("ssh");
                    mExit.onExit(0);
                }
            });
        }

        public void destroy(ChannelSession channel) {
        }
    }

    /** One CLI session on a byte stream. */
    private class Cli {
        private final InputStream mIn;

        private final OutputStream mOut;

        private boolean mLastWasCr = false;

        private boolean mEnabled = true;

        // "", "(config)", "(admin)" or "(admin-config)"
        private String mMode = "";

        private final List<String> mPending = new ArrayList<String>();

        Cli(InputStream in, OutputStream out) {
            mIn = in;
            mOut = new BufferedOutputStream(out);
        }

        void run(String kind) {
            try {
                if (kind.equals("console")) {
                    if (mTsUser != null) {
                        while (!(mTsUser.equals(ask("login: ", true))
                                & mTsPassword.equals(ask("password: ", false)))) {
                            print("Login incorrect\r\n");
                        }
                        print("Connected to console line 1\r\n");
                    }
                    // A console line is silent until it receives a carriage return
                    readLine(false);
                    while (mConsoleState != null) {
                        ask(mConsoleState, true);
                    }
                }
                // A blank password leaves the line without a login
                if (!kind.equals("ssh") && mPassword.trim().length() > 0) {
                    while (!(mUser.equals(ask("Username: ", true))
                            & mPassword.equals(ask("Password: ", false)))) {
                        print("% Authentication failed\r\n\r\n");
                    }
                }
                mEnabled = mEnablePassword == null;
                while (command(ask(prompt(), true).trim())) {
                }
            } catch (IOException ioe) {
                // the session ended
            }
            synchronized (mAlarmSessions) {
                mAlarmSessions.remove(this);
            }
        }

        private String prompt() {
            return mHostname + mMode + (mEnabled ? "#" : ">");
        }

        /** Runs one exec or config command; false closes the session. */
        private boolean command(String line) throws IOException {
            boolean config = mMode.endsWith("config)");
            // Lines starting with "terminal " are accepted without effect; output is never paged
            // or resized here, so terminal settings sent at login change nothing.
            if (line.length() == 0 || line.startsWith("terminal ")) {
                return true;
            } else if (config && line.equals("commit")) {
                commit();
            } else if (line.equals("clear")) {
                mPending.clear();
            } else if (line.equals("end")) {
                mPending.clear();
                mMode = "";
            } else if (line.equals("exit")) {
                mPending.clear();
                if (mMode.length() == 0) {
                    return false;
                }
                mMode = mMode.equals("(admin-config)") ? "(admin)" : "";
            } else if (config) {
                // Any other line in a config mode is queued as given, with no syntax check, so no
                // configuration line is ever rejected; it only takes effect on commit.
                mPending.add(line);
            } else if (!mEnabled && line.equals("enable")) {
                for (int i = 0; i < 3 && !mEnabled; ++i) {
                    mEnabled = mEnablePassword.equals(ask("Password: ", false));
                }
                if (!mEnabled) {
                    print("% Bad secrets\r\n");
                }
            } else if (line.equals("show version")) {
                // The version text is fixed, and the uptime always reads 1 minute however long the
                // listener has run.
                print("Router stand-in software, Version 1.0\r\n" + mHostname
                        + " uptime is 1 minute\r\nSystem image file is \"stand-in\"\r\n");
            } else if (line.equals("show running-config")) {
                // The shown configuration is only the hostname plus the lines committed so far, in
                // commit order; nothing else a device would list appears.
                print("hostname " + mHostname + "\r\n" + configText("\r\n") + "end\r\n");
            } else if (line.equals("configure")) {
                mMode = mMode.length() == 0 ? "(config)" : "(admin-config)";
            } else if (line.equals("admin") && mMode.length() == 0) {
                mMode = "(admin)";
            } else if (line.equals("xml")) {
                xml();
            } else {
                // Every exec command not handled above, in any mode, gets this same invalid-input
                // reply.
                print("% Invalid input detected at '^' marker.\r\n");
            }
            return true;
        }

        private void commit() throws IOException {
            String lines;
            synchronized (mConfig) {
                mConfig.addAll(mPending);
                lines = String.join("\r\n", mPending);
            }
            mPending.clear();
            synchronized (mAlarmSessions) {
                for (Cli session : mAlarmSessions) {
                    session.print("<Notification><ConfigCommit><Lines>" + lines
                            + "</Lines></ConfigCommit></Notification>\r\nXML> ");
                }
            }
        }

        private String configText(String separator) {
            StringBuilder text = new StringBuilder();
            synchronized (mConfig) {
                for (String line : mConfig) {
                    text.append(line).append(separator);
                }
            }
            return text.toString();
        }

        /** XML mode: no echo, one request a line. */
        private void xml() throws IOException {
            String response = "<Response MajorVersion=\"1\" MinorVersion=\"0\">";
            for (String line = ask("XML> ", false); !line.trim().equals("exit");
                    line = ask("XML> ", false)) {
                if (line.contains("<Request><Get><Configuration/></Get></Request>")) {
                    print(response + "<Get><Configuration>" + configText("\n")
                            + "</Configuration></Get></Response>\r\n");
                } else if (line.contains("<Request><Alarm><Register/></Alarm></Request>")) {
                    synchronized (mAlarmSessions) {
                        mAlarmSessions.add(this);
                    }
                    print(response + "<Alarm><Register/></Alarm></Response>\r\n");
                } else {
                    // An XML request that does not contain one of the two exact request strings
                    // above, even if it differs only in spacing, gets this error reply.
                    print(response + "<ResultSummary ErrorCount=\"1\"/>Invalid request"
                            + "</Response>\r\n");
                }
            }
            synchronized (mAlarmSessions) {
                mAlarmSessions.remove(this);
            }
        }

        private String ask(String prompt, boolean echo) throws IOException {
            print(prompt);
            return readLine(echo);
        }

        /** Reads a line; CR, LF, CR LF and CR NUL each end one line. */
        private String readLine(boolean echo) throws IOException {
            StringBuilder line = new StringBuilder();
            StringBuilder shown = new StringBuilder();
            while (true) {
                int c = mIn.read();
                if (c == -1) {
                    throw new EOFException();
                }
                boolean afterCr = mLastWasCr;
                mLastWasCr = c == '\r';
                if (afterCr && (c == '\n' || c == 0)) {
                    continue;
                }
                if (c == '\r' || c == '\n') {
                    print(shown + "\r\n");
                    return line.toString();
                }
                line.append((char) c);
                if (echo) {
                    shown.append((char) c);
                }
                if (mIn.available() == 0) {
                    print(shown.toString());
                    shown.setLength(0);
                }
            }
        }

        synchronized void print(String text) throws IOException {
            mOut.write(text.getBytes("UTF-8"));
            mOut.flush();
        }
    }
}
