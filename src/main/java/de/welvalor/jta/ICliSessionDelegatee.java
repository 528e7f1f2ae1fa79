package de.welvalor.jta;

import java.io.IOException;

/**
 * A transport (SSH, Telnet, serial) that carries a CLI session for CliSessionProxy.
 */
public interface ICliSessionDelegatee extends IRawSession {
    /**
     * Opens the connection.
     * 
     * @param hostAddress Host name or address, or the port name of a serial line
     * @param port The port to connect to
     * @throws IOException Thrown if the connection can not be opened
     */
    void connect(String hostAddress, int port) throws IOException;

    /**
     * Authenticates at transport level where the transport has its own login.
     * 
     * @param userName The user name
     * @param password The password
     * @throws IOException Thrown if the login fails
     */
    void login(String userName, String password) throws IOException;

    /**
     * Sets how long a read waits for data.
     * 
     * @param numMilliSecs Milliseconds to wait; 0 waits forever
     */
    void setReadTimeout(int numMilliSecs);

    /**
     * Sets whether a read timeout returns 0 (acceptable) or throws SocketTimeoutException.
     * 
     * @param acceptable True when a timeout is a normal end of a read
     */
    void setTimeoutAcceptable(boolean acceptable);

    /**
     * Closes the connection.
     * 
     * @throws IOException Thrown if closing fails
     */
    void disconnect() throws IOException;

    /**
     * @return True after disconnect or once the peer closed the connection
     */
    boolean isClosed();
}
