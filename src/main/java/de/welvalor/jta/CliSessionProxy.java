package de.welvalor.jta;

import com.cisco.hfr.cwi.installer.Constants;
import com.cisco.hfr.cwi.installer.InstallerUtil;
import com.cisco.hfr.cwi.installer.Preferences;
import com.cisco.hfr.mgbl.model.IConnectionParams;
import com.cisco.hfr.mgbl.model.IConnectionParams2;
import com.cisco.hfr.mgbl.model.ILoginScriptParams;
import com.cisco.hfr.mgbl.model.ILoginScriptStep;
import com.cisco.hfr.mgbl.model.ILoginScriptStepSend;

import de.welvalor.serial.SerialPortWrapper;
import de.welvalor.ssh.SshWrapper;
import de.welvalor.telnet.TelnetWrapper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CliSessionProxy implements ICliSession {
    private Log log = LogFactory.getLog(CliSessionProxy.class);

    private static final int SSH_PORT = 22;

    private static final int TELNET_PORT = 23;

    private static final int WAKEUP_DELAY = 2000;

    // Property to define the login timeout
    private static final String LOGIN_TIMEOUT_PROP = "login.timeout";

    // Default login timeout (in ms)
    private static final String DEFAULT_LOGIN_TIMEOUT = "20000";

    // Property to define the raw CLI timeout
    private static final String RAW_CLI_TIMEOUT_PROP = "rawclitimeout";

    // Default raw CLI timeout
    private static final String DEFAULT_RAW_TIMEOUT = "300";

    private static final String ROMMON_PROMPT = "rommon";

    private static final String ENTER_USERNAME_PROMPT = "Enter root-system username:";

    private static final String IOX_ADMIN_PROMPT = "(admin)#";

    private static final String PROMPT_SESSION_TIMEOUT = "Press RETURN to get started";

    private static final String WAKEUP_SEQUENCE = "\r";

    private static final Pattern SPURIOUS_OUTPUT_REGEX = Pattern.compile("\\x0d\\x00");

    private static final String SCRIPTED_MACRO_USERNAME = "%USERNAME%";

    // Instance of delegatee
    private ICliSessionDelegatee mDelegatee = null;

    // Session timeout value (in ms)
    private int mTimeout = 0;

    // timeout for Raw command processing
    private int mRawTimeout = 0;

    // Timeout value for login processing
    private int mLoginTimeout = 0;

    // Session type
    private int mSessionType = -1;

    // Prompt for this session
    private String mPrompt = null;

    // Are we in rommon state after login
    private boolean mIsRommon = true;

    // Is the device waiting for the new IOX username ?
    private boolean mIsEnterUserName = true;

    private static final String SSH_LOGIN_FAILED_STR = "% Authentication failed";

    public CliSessionProxy(int sessionType, String address, String userName, String password,
            HashMap properties) throws HostUnreachableException {
        this(sessionType, address, userName, password, null, properties);
    }

    public CliSessionProxy(int sessionType, String address, String userName, String password,
            IConnectionParams params, HashMap properties) throws HostUnreachableException {
        mSessionType = sessionType;
        // Timeouts are loaded first because login reads with mLoginTimeout.
        initTimeouts();
        try {
            switch (sessionType) {
            case 0: // SSHv2
                mDelegatee = createSSHv2Session(address, userName, password, properties);
                break;

            case 1: // SSHv1
                mDelegatee = createSSHv1Session(address, userName, password, properties);
                break;

            case 2: // Telnet
                mDelegatee = createTelnetSession(address, userName, password, properties);
                break;

            case 3: // Serial
                mDelegatee = createSerialSession(address, userName, password, properties);
                break;

            default:
                // An unknown type leaves mDelegatee null and the constructor returns without
                // logging in.
                log.error("Session type : " + sessionType + " not supported");
                break; // Not recognized
            }
            if (mDelegatee != null) {
                // A proxy built with a delegatee has already logged in and, at an exec prompt, set
                // up the terminal.
                initCliSessionDelegatee(mDelegatee, userName, password, properties, params);
            }
        } catch (UnknownHostException uhe) {
            log.error("Error during proxy creation", uhe);
            // Ensure any open connections are closed.
            forceDisconnect();
            throw new HostUnreachableException("Unknown host : " + address,
                    "Verify that hostname/IP address is correct.");
        } catch (HostUnreachableException hue) {
            log.error("Error during proxy creation", hue);
            forceDisconnect();
            // Rethrown unchanged so its remedy hint survives.
            throw hue;
        } catch (ConnectException ce) {
            log.error("Error during proxy creation", ce);
            forceDisconnect();
            throw new HostUnreachableException("Unable to establish Telnet/SSH session.");
        } catch (Exception e) {
            log.error("Error during proxy creation", e);
            forceDisconnect();
            // Any other failure, such as a non-numeric port from getPortOnly, keeps only its
            // message.
            throw new HostUnreachableException(e.getMessage());
        }
    }

    /**
     * Before we connect ensure timeouts are set for this connection.
     */
    private void initTimeouts() {
        String timeoutStr = null;
        Preferences prefs = Preferences
                .getPreferenceInstance(InstallerUtil.getCWIPreferenceFileName());

        try {
            timeoutStr = prefs.getProperty(Constants.PROP_CWI_PATH, RAW_CLI_TIMEOUT_PROP,
                    DEFAULT_RAW_TIMEOUT);

            // Take care of the empty String
            if (timeoutStr.length() != 0) {
                mRawTimeout = Integer.parseInt(timeoutStr);
                // Catch invalid values
                if (mRawTimeout <= 0) {
                    // Zero or negative values, e.g. -5, fall back to the default of 300.
                    log.error("Timeout specified in .ini file is invalid : " + mRawTimeout);
                    mRawTimeout = Integer.parseInt(DEFAULT_RAW_TIMEOUT);
                }
            }
        } catch (NumberFormatException nfe) {
            log.error("CLI Raw timeout not an integer : " + timeoutStr, nfe);
            mRawTimeout = Integer.parseInt(DEFAULT_RAW_TIMEOUT);
        }
        log.debug("Raw timeout for this connection is : " + mRawTimeout);

        try {
            timeoutStr = prefs.getProperty(Constants.PROP_CWI_PATH, LOGIN_TIMEOUT_PROP,
                    DEFAULT_LOGIN_TIMEOUT);

            // Take care of the empty String
            if (timeoutStr.length() != 0) {
                mLoginTimeout = Integer.parseInt(timeoutStr);
                // Catch invalid values
                if (mLoginTimeout <= 0) {
                    log.error("Timeout specified in .ini file is invalid : " + mLoginTimeout);
                    // Zero or negative values fall back to the default of 20000.
                    mLoginTimeout = Integer.parseInt(DEFAULT_LOGIN_TIMEOUT);
                }
            }
        } catch (NumberFormatException nfe) {
            log.error("Login timeout not an integer : " + timeoutStr, nfe);
            mLoginTimeout = Integer.parseInt(DEFAULT_LOGIN_TIMEOUT);
        }
        log.debug("Login timeout for this connection is : " + mLoginTimeout);
    }

    /**
     * Closes and drops the delegatee, if any, after a failed connection attempt.
     */
    private void forceDisconnect() {
        // mDelegatee is still null when the create call itself threw, so nothing is closed then.
        if (mDelegatee != null) {
            try {
                // If disconnect throws, mDelegatee stays set.
                disconnect();
                // We have just disconnected, so this connection no longer
                // exists. Set this to null so that the methods in
                // ICliSessionDelegatee are not invoked on it again.
                mDelegatee = null;
            } catch (IOException ioe) {
                log.debug("Error disconnecting delegatee", ioe);
            }
        }
    }

    /**
     * Method which creates a network connection to a device on the passed in port.
     * 
     * @param hostAddress The address of the device to connect to
     * @param port The port on which to establish the connection
     * @throws IOException Thrown if an unrecoverable error happens during during processing
     */
    @Override
    public void connect(String hostAddress, int port) throws IOException {
        mDelegatee.connect(hostAddress, port);
    }

    /**
     * Returns the current prompt on the device
     * 
     * @return String containing prompt
     */
    private String getPrompt() {
        return mPrompt;
    }

    /**
     * Returns the current prompt and all possible prompt types from the device
     * 
     * @return String containing all possible prompt types
     */
    private String[] getAllPrompts() {
        String noPromptSymbol = null;

        String[] allPrompts = new String[5];

        // Assumes the stored prompt ends in one '#'. For "router#" the list is "router#",
        // "router(config)#", "router(admin)#", "router(admin-config)#" and the session-timeout
        // banner. sendCommand returns before this call while in ROMMON or at the root-system
        // username prompt.
        noPromptSymbol = mPrompt.substring(0, mPrompt.length() - "#".length());

        // add all possible prompt types to the list
        allPrompts[0] = getPrompt();
        allPrompts[1] = noPromptSymbol + "(config)#";
        allPrompts[2] = noPromptSymbol + IOX_ADMIN_PROMPT;
        allPrompts[3] = noPromptSymbol + "(admin-config)#";
        allPrompts[4] = PROMPT_SESSION_TIMEOUT;

        return allPrompts;
    }

    /**
     * Set the prompt for this instance
     * 
     * @param prompt Prompt to set
     */
    protected void setPrompt(String prompt) {
        mPrompt = prompt;
    }

    /**
     * Method which connects to a device and attempts to login with the supplied credentials.
     * 
     * @param userName The user name to use during the login process
     * @param password The password to use during the user process
     * @param properties The additional HashMap properties used for the login
     * @throws IOException Thrown if an unrecoverable error happens during during processing
     */
    @Override
    public void login(String userName, String password, HashMap properties) throws IOException {
        login(userName, password, properties, null);
    }

    /**
     * Method which connects to a device and attempts to login with the supplied credentials.
     * 
     * @param userName The user name to use during the login process
     * @param password The password to use during the user process
     * @param properties The additional HashMap properties used for the login
     * @param connParams A object which encapsulates connection parameters.
     * @throws IOException Thrown if an unrecoverable error happens during during processing
     */
    private void login(String userName, String password, HashMap properties,
            IConnectionParams connParams) throws IOException {
        try {
            // Login prompts are read with the login timeout and with timeouts treated as errors;
            // both are replaced by setSessionTimeout at the end.
            mDelegatee.setReadTimeout(mLoginTimeout);

            // Ensure TimeoutNotAcceptable is false for login attempt
            mDelegatee.setTimeoutAcceptable(false);

            String loginUserName = userName;
            String loginPassword = password;
            boolean scriptedLogin = false;
            IConnectionParams2 infraParam = null;

            // Only an IConnectionParams2 of category 3 switches to the scripted credentials and
            // steps.
            if (connParams instanceof IConnectionParams2) {
                infraParam = (IConnectionParams2) connParams;
                // Category 3 is a scripted login
                if (infraParam.getConnectionCategory() == 3) {
                    loginUserName = infraParam.getScriptedUserName();
                    loginPassword = infraParam.getScriptedPassword();
                    scriptedLogin = true;
                }
            }
            // The delegatee login uses the scripted credentials when scripted; the prompt-driven
            // login below always uses the caller's userName and password.
            mDelegatee.login(loginUserName, loginPassword);

            if (scriptedLogin) {
                ILoginScriptParams scriptParams = null;
                if (infraParam != null) {
                    HashMap connProperties = infraParam.getProperties();
                    if (connProperties != null) {
                        scriptParams = (ILoginScriptParams) connProperties
                                .get("ScriptedLoginParams");
                        if (scriptParams != null) {
                            if (scriptParams.sendWakeUpOnConnect()) {
                                // A ConsoleData key, even with a null value, makes the
                                // prompt-driven login below do console wakeup processing. This
                                // writes into the caller's map, so properties must not be null on
                                // this path.
                                properties.put("ConsoleData", null);
                            }
                            scriptedLogin(infraParam, scriptParams);
                        }
                    }
                }
            }
            String result = login("Username:", userName, "Password:", password,
                    "#", 0, properties, scriptedLogin);
            // A null result from the prompt-driven login is always reported as bad credentials.
            if (result == null) {
                throw new HostUnreachableException("Wrong UserName/Password combination.",
                        "Login with correct UserName and Password.");
            }

            // Reset timeout for login, if this was not set during connect then
            // this will set to infinite
            setSessionTimeout(mTimeout);
        } catch (SocketTimeoutException e) {
            // Timeouts from the script steps arrive already wrapped by scriptedLogin and do not
            // reach this handler.
            log.debug("SocketTimeoutException: " + e);
            // We have received a timeout from the socket, so assume that the
            // thing we are talking to is not reachable.
            throw new HostUnreachableException("Device unreachable.",
                    "Please verify device connectivity and configuration.");
        }
    }

    private void scriptedLogin(IConnectionParams2 connectionParams, ILoginScriptParams scriptParams)
            throws IOException {
        StringBuffer sb = new StringBuffer();
        try {
            ILoginScriptStep[] steps = scriptParams.getSteps();
            for (int i = 0; i < steps.length; ++i) {
                String waitFor = steps[i].getWaitFor();
                if (waitFor != null) {
                    logAndAppend("Waiting for : " + waitFor, sb);
                    // tolerateReadError is true, so a read error ends the wait and the check below
                    // decides; the step then fails with "Read timed-out" when the expected text
                    // never arrived.
                    String result = waitfor(new String[] { waitFor }, false, null, true);
                    if (result.indexOf(waitFor) == -1) {
                        logAndAppend("\n\n" + waitFor + " not found.\n\nReceived : " + result + "\n",
                                sb);
                        throw new IOException("Read timed-out");
                    }
                    logAndAppend("   . . . Done\n", sb);
                }

                // A null send part fails the script through the catch below.
                ILoginScriptStepSend stepSend = steps[i].getSend();
                int actionType = stepSend.getActionType();
                switch (actionType) {
                case 0: // Pre-defined action
                    // Send scripted username or password
                    int preDefAction = stepSend.getPreDefAction();
                    // Action 1 sends the scripted username, 2 the scripted password; any other
                    // value sends nothing.
                    if (preDefAction == 1) {
                        logAndAppend("Sending Scripted Username", sb);
                        String userName = connectionParams.getScriptedUserName();
                        send(userName);
                        logAndAppend("   . . . Done\n", sb);
                    } else if (preDefAction == 2) {
                        // Only the log text differs; the password always comes from
                        // getScriptedPassword.
                        if (scriptParams.promptUserForPassword())
                            logAndAppend("Sending Prompted Password", sb);
                        else
                            logAndAppend("Sending Scripted Password", sb);
                        String password = connectionParams.getScriptedPassword();
                        sendSecret(password, 0);
                        logAndAppend("   . . . Done\n", sb);
                    }
                    break;
                case 1: // User text
                    String sendString = stepSend.getUserText();
                    logAndAppend("Sending user text : " + sendString, sb);
                    // Escape sequences are expanded before macro substitution, and send still adds
                    // a trailing newline.
                    send(substituteMacros(parseEscapeChars(sendString), connectionParams));
                    logAndAppend("   . . . Done\n", sb);
                    break;
                default:
                    log.error("Unknown action type : " + actionType);
                    break;
                }
            }
        } catch (Exception e) {
            log.error("Error doing scripted login", e);
            // The message carries the step transcript, which holds user text as typed but never a
            // password.
            throw new HostUnreachableException(e.toString() + "\n\n" + sb);
        }
    }

    private String parseEscapeChars(String inputStr) {
        // The regex matches a literal backslash followed by 'n'; e.g. typed "a\nb" becomes "a", a
        // newline, "b".
        String str = inputStr.replaceAll("\\\\n", "\n");
        str = str.replaceAll("\\\\r", "\r");
        str = str.replaceAll("\\\\t", "\t");
        return str;
    }

    private String substituteMacros(String inputStr, IConnectionParams2 connectionParams) {
        // Every %USERNAME% becomes the connection's user name, which need not be the scripted user
        // name.
        return inputStr.replace(SCRIPTED_MACRO_USERNAME, connectionParams.getUserName());
    }

    private void logAndAppend(String str, StringBuffer sb) {
        log.debug(str);
        sb.append(str);
    }

    private String login(String uid, String userName, String pwd, String password, String suffix,
            int interval, HashMap properties, boolean scriptedLogin) throws IOException {
        // Clears the prompt and modes from any earlier attempt before reading new state.
        setPrompt(null);
        mIsRommon = false;
        mIsEnterUserName = false;

        // Setup whether we may need to send a user name, password or both
        boolean mayNeedToSendUserName = false;
        boolean mayNeedToSendPassword = false;

        // Is this over a console session
        boolean isConsoleSession = false;

        // Blank or whitespace-only credentials count as absent.
        if (userName != null && userName.trim().length() > 0)
            mayNeedToSendUserName = true;
        if (password != null && password.trim().length() > 0)
            mayNeedToSendPassword = true;
        if (properties != null)
            isConsoleSession = (properties.containsKey("ConsoleData"));

        String result = null;

        if (isConsoleSession) {
            log.debug("Properties indicate this is a console connection");
            // Treat console connections slightly differently
            // Do wakeup processing and wait until we at the exec prompt
            doWakeupProcessing();
        }

        // Set up flag for whether we have sent the password
        boolean passwordSent = false;

        // If we may have to send the user name and/or password over this
        // session then wait for the login prompt
        if (mayNeedToSendUserName || mayNeedToSendPassword) {
            log.debug("Doing login check");

            // Initialize passwordSent to false
            passwordSent = false;
            // All received text is tested in the order below, so when both "Username:" and
            // "Password:" appear the username branch wins.
            result = waitfor(new String[] { uid, pwd, ROMMON_PROMPT, ENTER_USERNAME_PROMPT,
                    suffix }, false, null, true);
            if (result.indexOf(uid) != -1) {
                log.debug("Found login prompt - sending username");
                send(userName, interval);

                // Wait for password prompt
                waitfor(pwd, false);
                log.debug("Found password prompt - sending password");
                sendSecret(password, interval);
                passwordSent = true;
            } else if (result.indexOf(pwd) != -1) {
                log.debug("Found password prompt - sending password");
                sendSecret(password, interval);
                passwordSent = true;
                // Check if we are in rommon mode
            } else if (result.indexOf(ROMMON_PROMPT) != -1) {
                log.debug("Device is in ROMMON mode");
                mIsRommon = true;
                // In ROMMON no password is sent and the prompt checks below are skipped; the wait
                // text is stored as the prompt.
                mayNeedToSendPassword = false;
            } else if (result.indexOf(ENTER_USERNAME_PROMPT) != -1) {
                log.debug("Device is waiting for 'Enter root-system username:'");
                mIsEnterUserName = true;
                mayNeedToSendPassword = false;
            } else if (result.indexOf("#") != -1
                    || result.indexOf(">") != -1) {
                mayNeedToSendPassword = false; // we are already connected
            } else {
                throw new IOException(
                        "Connection attempt failed - device login or exec prompt not received");
            }

        } else {
            // Without credentials the device must show its prompt; a login prompt fails below.
            result = waitfor(new String[] { uid, pwd, ">", "#" }, false);
        }

        // Do we need to send the password (and we haven't already)
        if (mayNeedToSendPassword) {
            if (!passwordSent) {
                log.debug("Password not sent yet - waiting for password prompt");
                waitfor(pwd, false);
                log.debug("Found password prompt - sending password");
                sendSecret(password, interval);
                passwordSent = true;
            }
        }

        // If we have sent the password then we need to wait for either
        // another login prompt or an enable prompt - this should indicate
        // whether the username and password were accepted
        if (passwordSent) {
            log.debug("Password was sent");
            // A repeated username or password prompt, or the failure text, ends the wait without
            // an exec prompt, so the check below returns null.
            String[] prompts = { uid, SSH_LOGIN_FAILED_STR, pwd, ">", "#" };
            log.debug("Waiting for a prompt");
            result = waitfor(prompts, false);

            if (result == null) {
                return null;
            }
            // Keeps only the last line, e.g. "Last login...\nrouter>" becomes "router>".
            result = removeNewLinePrefix(result.trim(), false);
        }

        if (!mIsRommon && !mIsEnterUserName) {
            // Do we have either a
            // simple prompt or an enable prompt
            if (!(result.endsWith(">") || result.endsWith("#"))) {
                // Result isn't a prompt
                return null;

                // Check to see if we got a simple prompt - if so we need to
                // enter enable mode
            } else if (result.endsWith(">")) {
                log.debug("Prompt is not in enable mode");
                send("enable", interval);
                String[] enablePrompts = { pwd, ">", "#", suffix };

                log.debug("Waiting for a prompt");
                result = waitfor(enablePrompts, false);
                if (result == null) {
                    log.error("Result is null");
                    return null;
                }

                // If we have received a password prompt then we need to send
                // the enable password
                if (result.indexOf(pwd) != -1) {

                    log.debug("Found password prompt - sending enable password");
                    String enablePassword = null;

                    if (properties != null)
                        enablePassword = (String) properties.get("EnablePassword");

                    // A missing enable password is sent as an empty line.
                    if (enablePassword == null)
                        enablePassword = "";

                    sendSecret(enablePassword, interval);

                    result = waitfor(enablePrompts, false);

                    // A second password prompt means the enable password was rejected.
                    if (result == null || result.indexOf(pwd) != -1) {
                        log.error("Result is : " + result + " from sending enable pwd");
                        return null;
                    }
                }
            }

            // Reset the prompt to the root if this was a console session
            if (isConsoleSession) {
                // getAllPrompts derives every other prompt from the stored one, so console
                // sessions are brought back to the exec prompt first.
                log.debug("This is console connection so ensure we are at root prompt");
                result = resetPrompt(interval, suffix);
            }

            result = removeNewLinePrefix(result.trim(), false);
            // The received data must end with the prompt postfix
            if (!result.endsWith(suffix)) {
                log.error("Received data does not end with a prompt postfix");
                return null;
            }
        }

        // getAllPrompts and sendCommand rely on this value.
        setPrompt(result);
        return result;
    }

    private String resetPrompt(int interval, String suffix) throws IOException {
        String result;

        // Make sure we are at a root prompt
        send("clear", interval);
        // The output of "clear" is discarded; only the text after "end", or after "exit" when
        // needed, is returned.
        waitfor(suffix, false);

        // Make again make sure we are at the top prompt
        send("end", interval);
        result = waitfor(suffix, false);

        // If "end" left the session at the admin prompt, "exit" is sent and its output returned.
        if (result != null && (result.indexOf(IOX_ADMIN_PROMPT) != -1)) {
            log.debug("Admin prompt detected, sending exit command");
            // Check to see if we went into an admin prompt - if so need to exit
            send("exit", interval);
            result = waitfor(suffix, false);
        }
        return result;
    }

    /**
     * Waits, then sends the wakeup sequence to wake up a console session.
     * 
     * @throws IOException Thrown if an unrecoverable error happens during during processing
     */
    private void doWakeupProcessing() throws IOException {
        log.debug("Doing wakeup processing");
        try {
            log.debug("Sleeping for " + WAKEUP_DELAY + " ms");
            Thread.sleep(WAKEUP_DELAY);
        } catch (InterruptedException ie) {
            // ignored
        }

        log.debug("Sending wakeup sequence : " + WAKEUP_SEQUENCE);
        // noNewLine keeps send from adding "\n" after the carriage return.
        send(WAKEUP_SEQUENCE, 0, true);
        log.debug("Wakeup processing complete");
    }

    private void send(String str) throws IOException {
        send(str, 0);
    }

    private void send(String str, int interval) throws IOException {
        send(str, interval, false);
    }

    // Sends a password without writing it to the log
    private void sendSecret(String str, int interval) throws IOException {
        send(str, interval, false, false);
    }

    private void send(String str, int interval, boolean noNewLine) throws IOException {
        send(str, interval, noNewLine, true);
    }

    private void send(String str, int interval, boolean noNewLine, boolean logData)
            throws IOException {
        if (!noNewLine) {
            // Every write ends with "\n" unless noNewLine is set.
            str += "\n";
        }
        log.debug("Sending : " + (logData ? str : "********"));
        mDelegatee.write(str.getBytes());
        // interval is a pause in milliseconds after the write; zero or negative skips it.
        if (interval > 0) {
            try {
                Thread.sleep(interval);
            } catch (Exception e) {
                log.debug("Interval interrupted: " + e);
            }
        }
    }

    @Override
    public boolean sendCommand(String cmd, String[] prompts, String[] okStrings,
            String[] errStrings, int interval, String[] cmdOutput, HashMap properties)
            throws IOException {
        boolean rawOutput = false;
        boolean includePreamble = true;
        String[] expectedPrompts = null;

        // In ROMMON or at the root-system username prompt nothing is sent and the command reports
        // failure.
        if (mIsRommon || mIsEnterUserName)
            return false;

        // Determine whether we are to process the string as raw
        if (properties != null) {
            rawOutput = properties.containsKey("RawOutput");
            // Strip out the preamble for non-TTY-xml sessions
            includePreamble = !(properties.containsKey("TTYXMLMode"));

            expectedPrompts = (String[]) properties.get("ExpectedPrompts");
        }

        log.debug("Sending cmd [" + cmd + "]");
        // In raw mode no newline is appended, so the command must carry its own line terminator.
        send(cmd, interval, rawOutput);

        boolean valueToReturn = false;

        // Combine all prompts into one array
        ArrayList allPromptsList = new ArrayList();

        // Order matters: the stripping loop below uses the first prompt in this order that occurs
        // anywhere in the result.
        addStrings(expectedPrompts, allPromptsList);
        addStrings(prompts, allPromptsList);
        addStrings(getAllPrompts(), allPromptsList);

        String[] allPrompts = (String[]) allPromptsList
                .toArray(new String[allPromptsList.size()]);

        String preamble = null;
        if (includePreamble) {
            preamble = Utilities.createPreamble(cmd);
        }

        String result = waitfor(allPrompts, rawOutput, preamble, false);
        if (result == null)
            return false;

        // The banner is one of the awaited prompts, so its presence ends the wait and is reported
        // as a session time-out.
        if (result.lastIndexOf(PROMPT_SESSION_TIMEOUT) != -1) {
            throw new HostUnreachableException(
                    "Session timed-out - data took too long to receive",
                    "Increase session timeout or use faster connection method");
        }

        // If we are treating raw output - no processin is needed other than
        // returning the raw output
        if (rawOutput) {
            // cmdOutput needs at least one slot; slots 1 and 2 are written below when error or ok
            // strings match, so callers passing those strings need an array of three.
            cmdOutput[0] = result;
            return true;
        }

        int index = -1;
        int last = -1;
        // While processing printouts check to see if we are at the inital
        // prompt. If so we have added an extra prompt to the possible possible
        // prompts sent to wait for in the sendCommand() method. So if we are at
        // the inital prompt attempt to stip it from the returned String
        for (int i = 0; i < allPrompts.length; ++i) {
            last = result.lastIndexOf(allPrompts[i]);
            if (last == -1)
                continue;
            if (index == -1)
                index = 0;
            int endIndex = -1;
            if (last != -1)
                endIndex = last;
            else
                endIndex = result.length();
            cmdOutput[0] = result.substring(index, endIndex).trim();
            break;
        }
        index = 0;
        boolean isMatched = false;
        // With no error or ok strings, the command counts as successful whenever the wait
        // completed.
        valueToReturn = true;
        if (errStrings != null) {
            int len = errStrings.length;
            for (int i = 0; i < len; ++i) {
                if (errStrings[i].trim().equals(getPrompt())) // currently at base
                // prompt
                {
                    // If we didn't return anything (apart from trailing white
                    // space)
                    // then report this as a failure (this is because TTY can't
                    // handle pwd expiration and would just hang)
                    if (cmdOutput[0].length() == 0) {
                        valueToReturn = false;
                        isMatched = true;
                        break;
                    }
                    continue;
                }
                // The error text runs from the first occurrence of the error string to the
                // position of the matched prompt, or to the end when no prompt matched.
                index = result.indexOf(errStrings[i]);
                if (index == -1)
                    continue;
                int endIndex = -1;
                if (last != -1)
                    endIndex = last;
                else
                    endIndex = result.length();
                cmdOutput[1] = result.substring(index, endIndex);
                valueToReturn = false;
                isMatched = true;
                break;
            }
        }
        // Once ok strings are supplied and no error matched, success requires one of them to
        // appear; the true set above is overridden.
        if ((!isMatched) && (okStrings != null) && (okStrings.length > 0)) { // disregard return
            // value
            valueToReturn = false;
            int len = okStrings.length;
            for (int i = 0; i < len; ++i) {
                index = result.indexOf(okStrings[i]);
                if (index == -1)
                    continue;
                int endIndex = -1;
                if (last != -1)
                    endIndex = last;
                else
                    endIndex = result.length();
                cmdOutput[2] = result.substring(index, endIndex);
                valueToReturn = true;
                return valueToReturn;
            }
        }

        return valueToReturn;
    }

    private void addStrings(String str, ArrayList strings) {
        // Null entries are skipped, so callers may pass sparse arrays.
        if (str == null)
            return;
        strings.add(str);
    }

    private void addStrings(String[] stringArray, ArrayList strings) {
        if (stringArray == null)
            return;
        for (int i = 0; i < stringArray.length; ++i) {
            addStrings(stringArray[i], strings);
        }
    }

    /**
     * Method which waits for feedback from the device which results in the receipt of on the the
     * strings in the passed in array.
     * 
     * @param expectedStrings An array of the required strings to be waited for
     * @param rawOutput A boolean flag indicating whether we should be treating the received output
     *            as raw
     * @return String containing the result of the wait
     * @throws IOException Thrown if an unrecoverable error happens during during processing
     */
    public String waitfor(String[] expectedStrings, boolean rawOutput) throws IOException {
        return waitfor(expectedStrings, rawOutput, null, false);
    }

    /**
     * Method to wait for the expected single specified string.
     * 
     * @param expectedString The string which is expected to be received.
     * @param rawOutput A boolean flag indicating whether the data we expect to get should be
     *            treated as raw.
     * @return The string containing the data received. Expected to end with the expected string.
     * @throws IOException Thrown if an unrecoverable error happens during during processing
     */
    public String waitfor(String expectedString, boolean rawOutput) throws IOException {
        String[] requiredStrings = new String[1];
        requiredStrings[0] = expectedString;

        return waitfor(requiredStrings, rawOutput);
    }

    /**
     * Method to wait for one of a set of expected strings. If a preamble is to be supplied for the
     * connection then note that it must never be echoed and must not occur in regular data
     * transmission as this would cause the waitfor to unblock.
     * 
     * @param expectedStrings One of an array of strings which are expected to be received.
     * @param rawOutput A boolean flag indicating whether the data we expect to get should be
     *            treated as raw.
     * @param preamble A String indicating the preamble which should be supplied to this function
     *            (this function will no next process the data until this preamble is received if
     *            non-null)
     * @param tolerateReadError A boolean indiciating whether this function can continue processing
     *            even if a read error is received.
     * @return The string containing the data received. Expected to end with the expected string,
     *         unless we received an read error and processing was continued.
     * @throws IOException Thrown if an unrecoverable error happens during during processing
     */
    public String waitfor(String[] expectedStrings, boolean rawOutput, String preamble,
            boolean tolerateReadError) throws IOException {
        log.debug("Waitfor - Raw : " + rawOutput + ", preamble : " + preamble);

        String result = null;
        String remainingData = null;

        PreambleResult preambleResult = skipPreamble(preamble);

        // If we are in raw mode we simply read all the data from the socket and
        // return it once we receive the #
        if (rawOutput) {
            // Both helpers build their result from a buffer, so result is never null here, though
            // it can be empty.
            result = rawWaitFor(preambleResult.getExtraData());
        } else {
            result = exactWaitFor(expectedStrings, preambleResult.getExtraData(),
                    tolerateReadError);
        }
        logTelnetData("Result from delegated waitfor is : ", result);

        if (rawOutput) {
            // In raw mode everything read while skipping the preamble, the preamble included, goes
            // in front of the result; otherwise only the bytes after the preamble do.
            remainingData = preambleResult.getTotalData();
        } else if (preambleResult.getExtraData() != null) {
            remainingData = new String(preambleResult.getExtraData());
        }

        if (remainingData != null) {
            // If the result is null set the remaining data as the whole string
            // therefore just copy. Otherwise extra data on result is
            // remainingData
            if (result == null)
                result = remainingData;
            else
                result = remainingData + result;
        }

        // Pre-process output received
        result = postProcessOutput(result);

        logTelnetData("End of waitfor - returning : ", result);
        return result;
    }

    /**
     * Method called responsible for tidying up text that has been returned in relation to a query
     * to ensure that data returned follows rules for legal format.
     * 
     * @param input Input string of text to be processed
     * @return output string of proccessed text
     */
    private String postProcessOutput(String input) {
        // Telnet sends a bare carriage return as CR followed by NUL; these pairs are removed so
        // prompt and output comparisons see plain text.
        return SPURIOUS_OUTPUT_REGEX.matcher(input).replaceAll("");
    }

    /**
     * Holds the data read while skipping a preamble.
     */
    private class PreambleResult {
        /**
         * Data received after the preamble; null when no preamble was given or nothing followed
         * it.
         */
        private byte[] mExtraData;

        /**
         * All text read while skipping, the preamble included.
         */
        private String mTotalData;

        public PreambleResult(byte[] extraData, String totalData) {
            mExtraData = extraData;
            mTotalData = totalData;
        }

        public byte[] getExtraData() {
            return mExtraData;
        }

        public String getTotalData() {
            return mTotalData;
        }
    }

    /**
     * Method to skip all data received for a connection until the specified preamble is received
     * (if any).
     * 
     * @param preamble A String indicating the preamble which should be supplied to this function
     *            (this function will no next process the data until this preamble is received if
     *            non-null)
     * @return The PreambleResult for the preamble skipped
     * @throws IOException Thrown if an unrecoverable error happens during during processing
     */
    private PreambleResult skipPreamble(String preamble) throws IOException {
        StringBuffer totalData = new StringBuffer();
        byte[] data = new byte[256];
        byte[] remainingDataAfterPreamble = null;
        String remainingData = null;

        if (preamble != null) {
            boolean found = false;
            ScriptHandler[] scriptHandlers = Utilities.getScriptHandlers(new String[] { preamble });
            while (!found) {
                int readLength = mDelegatee.read(data);
                if (readLength > 0) {
                    totalData.append(new String(data, 0, readLength));
                    logTelnetData("Received : ", data, readLength);
                    for (int i = 0; i < scriptHandlers.length; ++i) {
                        if (scriptHandlers[i].match(data, readLength)) {
                            found = true;
                            log.debug("Received preamble!");
                            // The remainder is taken from all text accumulated so far, not only
                            // from the chunk that matched.
                            remainingDataAfterPreamble = Utilities.dataAfterPreamble(
                                    totalData.toString(), scriptHandlers[i].getMatchString());
                        }
                    }
                }
            }

            if (remainingDataAfterPreamble != null) {
                logTelnetData("Extra data after preamble : ", remainingDataAfterPreamble,
                        remainingDataAfterPreamble.length);
            } else {
                log.debug("No extra data after preamble");
            }

            if (totalData.length() > 0) {
                remainingData = totalData.toString();
                logTelnetData("Total data : ", totalData.toString());
            }
        }
        // With a null preamble nothing is read and both fields are null.
        return new PreambleResult(remainingDataAfterPreamble, remainingData);
    }

    /**
     * Method to interact with a device until data has been received upto the end of processing i.e.
     * there is no further data and the prompt has been received.
     * 
     * @param remainingDataAfterPreamble Byte array containing the data received after the preamble
     *            (if one was specified)
     * @return String containing data received from the device
     * @throws IOException Thrown if an unrecoverable error happens during during processing
     */
    private String rawWaitFor(byte[] remainingDataAfterPreamble) throws IOException {
        StringBuffer buf = new StringBuffer();
        byte[] data = new byte[256];
        boolean rawFinished = false;
        int readLength = 1;

        // Set timeout to raw timeout value
        log.debug("Setting timeout to " + mRawTimeout);
        mDelegatee.setReadTimeout(mRawTimeout);

        if (remainingDataAfterPreamble != null) {
            rawFinished = (new String(remainingDataAfterPreamble)).indexOf("#") != -1;
            log.debug("Received hash during preamble processing : " + rawFinished);
        }

        // The loop ends only once a '#' has been seen and a later read returns no data, so reading
        // goes on past the '#' until the device goes quiet or the read timeout applies. The
        // starting readLength of 1 forces at least one read.
        while ((readLength > 0) || (!rawFinished)) {
            try {
                readLength = mDelegatee.read(data);
            } catch (SocketTimeoutException ste) {
                // With a session timeout set a quiet read throws; after the '#' it ends the output
                if (!rawFinished) {
                    throw ste;
                }
                readLength = 0;
            }
            if (readLength > 0) {
                String str = new String(data, 0, readLength);
                buf.append(str);
                if (str.indexOf("#") != -1) {
                    rawFinished = true;
                    log.debug("Found hash character in response");
                }
                logTelnetData("Received : ", data, readLength);
            }
        }

        // Set timeout back to normal level
        log.debug("Setting timeout back to " + mTimeout);
        mDelegatee.setReadTimeout(mTimeout);

        return buf.toString();
    }

    /**
     * Method to interact with a wait for specific strings to return from a device.
     * 
     * @param expectedStrings An array of the required strings to be waited for
     * @param remainingDataAfterPreamble Byte array containing the data received after the preamble
     *            (if one was specified)
     * @param tolerateReadError A boolean flag indicating that IOException exceptions received from
     *            the delegatee can be safely ignored
     * @return String containing data received from the device
     * @throws IOException Thrown if an unrecoverable error happens during during processing
     */
    private String exactWaitFor(String[] expectedStrings, byte[] remainingDataAfterPreamble,
            boolean tolerateReadError) throws IOException {
        StringBuffer buf = new StringBuffer();
        byte[] data = new byte[256];

        for (int i = 0; i < expectedStrings.length; ++i) {
            log.debug("   Element " + i + " : " + expectedStrings[i]);
        }

        ScriptHandler[] scriptHandlers = Utilities.getScriptHandlers(expectedStrings);

        boolean found = false;
        // If the bytes left after the preamble already hold an expected string, no read is made
        // and the returned buffer is empty; waitfor puts those bytes back in front.
        if (remainingDataAfterPreamble != null) {
            for (int i = 0; i < scriptHandlers.length; ++i) {
                if (scriptHandlers[i].match(remainingDataAfterPreamble,
                        remainingDataAfterPreamble.length)) {
                    log.debug("Matched search element : " + scriptHandlers[i].getMatchString());
                    found = true;
                    break;
                }
            }
        }

        int readLength = 1;
        while (!found) {
            try {
                readLength = mDelegatee.read(data);
            } catch (IOException ioe) {
                log.warn("IOException received during read", ioe);
                // With tolerateReadError a failed read ends the wait instead of propagating, and
                // the caller has to check the text itself for the expected string.
                if (tolerateReadError) {
                    found = true;
                    // Nothing was read, so the previous chunk is not appended again
                    readLength = 0;
                } else {
                    throw ioe;
                }
            }
            if (readLength > 0) {
                String str = new String(data, 0, readLength);
                logTelnetData("Received : ", data, readLength);
                buf.append(str);

                for (int i = 0; i < scriptHandlers.length; ++i) {
                    // Each chunk is handed to the script handlers, but the whole accumulated
                    // buffer is returned, not only the matching chunk.
                    if (scriptHandlers[i].match(data, readLength)) {
                        log.debug("Matched search element : " + scriptHandlers[i].getMatchString());
                        found = true;
                        break;
                    }
                }
            }
        }
        return buf.toString();
    }

    private void logTelnetData(String prefix, byte[] data, int maxLen) {
        StringBuffer dataStr = new StringBuffer();
        for (int i = 0; i < maxLen; i++) {
            // Zero bytes are dropped and each byte is shown as one char, so multi-byte text looks
            // garbled in the log.
            if (data[i] != 0) {
                dataStr.append((char) data[i]);
            }
        }
        log.debug(prefix + "[" + dataStr + "]");
    }

    private void logTelnetData(String prefix, String dataStr) {
        byte[] bytes = dataStr.getBytes();
        logTelnetData(prefix, bytes, bytes.length);
    }

    private String removeNewLinePrefix(String result, boolean removeFirst) {
        int index = -1;
        if (removeFirst)
            index = result.indexOf('\n');
        else
            index = result.lastIndexOf('\n');
        // With no newline the index is -1 and the whole string is kept.
        result = result.substring(index + 1, result.length()).trim();
        return result;
    }

    /**
     * Method to disconnect a particular existing device connection.
     * 
     * @throws IOException Thrown if an unrecoverable error happens during during processing
     */
    @Override
    public void disconnect() throws IOException {
        mDelegatee.disconnect();
    }

    /**
     * Method which can be used to set the read timeout for this session.
     * 
     * @param numMilliSecs Integer expressed in milliseconds identifying the period of time to
     *            attempt to read data from the connection
     */
    @Override
    public void setSessionTimeout(int numMilliSecs) {
        log.debug("Session timeout set to : " + numMilliSecs);
        // rawWaitFor restores this value after each raw read.
        mTimeout = numMilliSecs;
        mDelegatee.setReadTimeout(numMilliSecs);
        if (numMilliSecs > 0) {
            // If someone explicitly sets a timeout then a timeout
            // is NOT normal
            mDelegatee.setTimeoutAcceptable(false);
        } else {
            // Without a timeout any timeout is acceptable
            mDelegatee.setTimeoutAcceptable(true);
        }

    }

    @Override
    public boolean isClosed() {
        return mDelegatee.isClosed();
    }

    private static String getHostnameOnly(String hostNameAndPort) {
        // E.g. "host:2001" and "host(line1)" both give "host"; a bracketed part before a colon is
        // kept.
        int indexOfColon = hostNameAndPort.indexOf(":");
        if (indexOfColon != -1) {
            hostNameAndPort = hostNameAndPort.substring(0, indexOfColon);
        } else {
            // Strip any bracketed suffix
            int indexOfBrace = hostNameAndPort.indexOf("(");
            if (indexOfBrace != -1)
                hostNameAndPort = hostNameAndPort.substring(0, indexOfBrace);
        }
        return hostNameAndPort;
    }

    private static int getPortOnly(String hostNameAndPort, int defaultPort) {
        String port = "";
        int portNumber = defaultPort;
        int indexOfColon = hostNameAndPort.indexOf(":");
        if (indexOfColon != -1) {
            // E.g. "host:2001(line1)" gives 2001; no colon gives defaultPort. A non-numeric port
            // throws NumberFormatException.
            port = hostNameAndPort.substring(indexOfColon + 1);
            // Strip any bracketed suffix
            int indexOfBrace = port.indexOf("(");
            if (indexOfBrace != -1) {
                port = port.substring(0, indexOfBrace);
            }
            portNumber = Integer.parseInt(port);
        }
        return portNumber;
    }

    public ICliSessionDelegatee createSerialSession(String hostname, String user, String password,
            HashMap props) throws Exception {
        log.debug("Trying serial to " + hostname);
        ICliSessionDelegatee serial = SerialPortWrapper.instance(props);

        // The address is passed unchanged and the port is always TELNET_PORT.
        serial.connect(hostname, TELNET_PORT);
        log.debug("Successfully connected using serial to " + hostname);
        return serial;
    }

    private ICliSessionDelegatee createTelnetSession(String hostname, String userName,
            String password, HashMap properties) throws Exception {
        log.debug("Trying telnet to " + hostname);
        ICliSessionDelegatee telnet = new TelnetWrapper();
        telnet.connect(getHostnameOnly(hostname), getPortOnly(hostname, TELNET_PORT));
        log.debug("Successfully connected using Telnet to " + hostname);

        return telnet;
    }

    private ICliSessionDelegatee createSSHv2Session(String hostname, String userName,
            String password, HashMap properties) throws Exception {
        log.debug("Trying SSHv2 to " + hostname);
        ICliSessionDelegatee sshv2 = new SSHv2Session();
        sshv2.connect(getHostnameOnly(hostname), getPortOnly(hostname, SSH_PORT));
        log.debug("Successfully connected using SSH to " + hostname);

        return sshv2;
    }

    private ICliSessionDelegatee createSSHv1Session(String hostname, String userName,
            String password, HashMap properties) throws Exception {
        log.debug("Trying SSHv1 to " + hostname);
        ICliSessionDelegatee sshv1 = new SshWrapper();
        sshv1.connect(getHostnameOnly(hostname), getPortOnly(hostname, SSH_PORT));
        log.debug("Successfully connected using SSHv1 to " + hostname);

        return sshv1;
    }

    private void initCliSessionDelegatee(ICliSessionDelegatee delegatee, String userName,
            String password, HashMap properties, IConnectionParams params)
            throws HostUnreachableException {
        try {
            login(userName, password, properties, params);
            if (!mIsRommon && !mIsEnterUserName) // only do this for Exec mode over a normal
            // session
            {
                // These go through sendCommand with the caller's properties, so RawOutput or
                // TTYXMLMode there also apply to them.
                String[] commandOutput = new String[1];
                sendCommand("terminal length 0", null, null, null, 0, commandOutput, properties);
                sendCommand("terminal width 512", null, null, null, 0, commandOutput, properties);
            }
        } catch (HostUnreachableException hue) {
            log.warn("Host unreachable exception received during initCliSessionDelegatee()", hue);
            throw hue;
        } catch (IOException e) {
            log.warn("IO Exception received during initCliSessionDelegatee()", e);
            throw new HostUnreachableException(e.toString());
        }
    }

    @Override
    public void subscribeNotifications(ITTYEventSubscriber subscriber) throws IOException {
        send("<?xml version='1.0' encoding=\"UTF-8\"?><Request><Alarm><Register/></Alarm></Request>");
        // The first "XML>" ends the reply to the register request and is discarded.
        String result = waitfor("XML>", false);
        StringBuffer buf = new StringBuffer();
        subscriber.eventReceived("STATUS: Connected");
        // waitfor never returns null in this class, so the loop ends only when a read throws.
        do {
            result = waitfor("XML>", false);
            if (result != null) {
                buf.append(result);
                // Each "XML>" ends one event; text after the last marker stays in buf for the next
                // round.
                int index = buf.indexOf("XML>");
                while (index != -1) {
                    String eventText = buf.substring(0, index).trim();
                    log.debug("EventTEXT = " + eventText);
                    subscriber.eventReceived(eventText);
                    buf.delete(0, index + "XML>".length());
                    index = buf.indexOf("XML>");
                }
            }
        } while (result != null);
    }

    @Override
    public void sendKeepAlive() throws IOException {
        // Written straight to the delegatee, with no logging or pause.
        mDelegatee.write("\n".getBytes());
    }

    @Override
    public IRawSession getRawSession() {
        return mDelegatee;
    }

    @Override
    public int getSessionType() {
        return mSessionType;
    }
}
