package de.welvalor.jta;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.UserAuthException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Carries a CLI session over SSH-2: password authentication, a PTY and a shell.
 */
public class SSHv2Session implements ICliSessionDelegatee {
    private Log log = LogFactory.getLog(SSHv2Session.class);

    // Pause between two looks for data while a read waits
    private static final int POLL_INTERVAL = 10;

    private SSHClient mClient = null;

    private Session mSession = null;

    private Session.Shell mShell = null;

    private InputStream mInput = null;

    private OutputStream mOutput = null;

    private int mReadTimeout = 0;

    private boolean mTimeoutAcceptable = false;

    /**
     * Opens the TCP connection and the SSH transport.
     * 
     * @param hostAddress The device's host name or address
     * @param port The SSH port
     * @throws IOException Thrown if the connection can not be opened
     */
    @Override
    public void connect(String hostAddress, int port) throws IOException {
        // A client serves one connection, so connecting again takes a new one
        mClient = new SSHClient();
        // Devices are reached by address alone; their host keys are not checked
        mClient.addHostKeyVerifier(new PromiscuousVerifier());
        mClient.connect(hostAddress, port);
    }

    /**
     * Authenticates with the password, then opens a shell on a PTY.
     * 
     * @param userName The user name
     * @param password The password
     * @throws IOException Thrown if authentication fails or no shell opens
     */
    @Override
    public void login(String userName, String password) throws IOException {
        try {
            mClient.authPassword(userName, password);
        } catch (UserAuthException uae) {
            log.debug("SSH authentication failed", uae);
            throw new HostUnreachableException("SSH authentication failed.",
                    "Login with correct UserName and Password.");
        }
        mSession = mClient.startSession();
        mSession.allocateDefaultPTY();
        mShell = mSession.startShell();
        mInput = mShell.getInputStream();
        mOutput = mShell.getOutputStream();
    }

    /**
     * Reads what the device sent, see IRawSession.
     */
    @Override
    public int read(byte[] data) throws IOException {
        long deadline = System.currentTimeMillis() + mReadTimeout;
        while (mInput.available() == 0) {
            if (isClosed()) {
                throw new IOException("SSH channel closed");
            }
            if (mReadTimeout > 0 && System.currentTimeMillis() >= deadline) {
                if (mTimeoutAcceptable) {
                    return 0;
                }
                throw new SocketTimeoutException("Read timed out");
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException ie) {
                throw new IOException("Read interrupted");
            }
        }
        return mInput.read(data, 0, Math.min(data.length, mInput.available()));
    }

    /**
     * Sends the bytes to the device.
     */
    @Override
    public void write(byte[] data) throws IOException {
        mOutput.write(data);
        mOutput.flush();
    }

    /**
     * Sets how long a read waits; 0 waits forever.
     */
    @Override
    public void setReadTimeout(int numMilliSecs) {
        mReadTimeout = numMilliSecs;
    }

    /**
     * Sets whether a read timeout returns 0 instead of throwing.
     */
    @Override
    public void setTimeoutAcceptable(boolean acceptable) {
        mTimeoutAcceptable = acceptable;
    }

    /**
     * Closes the shell and the connection.
     */
    @Override
    public void disconnect() throws IOException {
        // Ending the transport closes the shell's channel too
        mClient.disconnect();
    }

    /**
     * @return True after disconnect or once the device ended the channel
     */
    @Override
    public boolean isClosed() {
        return mShell == null || !mShell.isOpen() || mShell.isEOF();
    }
}
