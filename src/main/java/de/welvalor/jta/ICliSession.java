package de.welvalor.jta;

import java.io.IOException;
import java.util.HashMap;

/**
 * A command-line session to a device.
 */
public interface ICliSession {
    /**
     * Creates a network connection to a device on the given port.
     * 
     * @param hostAddress The address of the device
     * @param port The port to connect to
     * @throws IOException Thrown if the connection can not be made
     */
    void connect(String hostAddress, int port) throws IOException;

    /**
     * Logs in to the device.
     * 
     * @param userName The user name
     * @param password The password
     * @param properties Additional login properties, e.g. ConsoleData or EnablePassword
     * @throws IOException Thrown if the login fails
     */
    void login(String userName, String password, HashMap properties) throws IOException;

    /**
     * Sends a command and reads its output up to one of the prompts.
     * 
     * @param cmd The command
     * @param prompts Extra prompts that end the output
     * @param okStrings Strings of which one must appear for success
     * @param errStrings Strings that mark a failure
     * @param interval Pause in ms after sending
     * @param cmdOutput Receives the output [0], the error text [1] and the ok text [2]
     * @param properties RawOutput, TTYXMLMode or ExpectedPrompts
     * @return True when the command succeeded
     * @throws IOException Thrown if the session fails
     */
    boolean sendCommand(String cmd, String[] prompts, String[] okStrings, String[] errStrings,
            int interval, String[] cmdOutput, HashMap properties) throws IOException;

    /**
     * Closes the session.
     * 
     * @throws IOException Thrown if closing fails
     */
    void disconnect() throws IOException;

    /**
     * Sets the read timeout of the session.
     * 
     * @param numMilliSecs Milliseconds; 0 waits forever
     */
    void setSessionTimeout(int numMilliSecs);

    /**
     * @return True once the session is closed
     */
    boolean isClosed();

    /**
     * Registers for alarm notifications and delivers each to the subscriber until the session
     * ends.
     * 
     * @param subscriber Receives the events
     * @throws IOException Thrown when the session ends or fails
     */
    void subscribeNotifications(ITTYEventSubscriber subscriber) throws IOException;

    /**
     * Sends a keep-alive to the device.
     * 
     * @throws IOException Thrown if the session can not be written to
     */
    void sendKeepAlive() throws IOException;

    /**
     * @return The session's byte stream
     */
    IRawSession getRawSession();

    /**
     * @return The session type: 0 SSHv2, 1 SSHv1, 2 Telnet, 3 serial
     */
    int getSessionType();
}
