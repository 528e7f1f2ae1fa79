package de.welvalor.telnet;

import de.welvalor.jta.ICliSessionDelegatee;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.telnet.TelnetClient;

/**
 * Carries a CLI session over Telnet.
 */
public class TelnetWrapper implements ICliSessionDelegatee {
    private Log log = LogFactory.getLog(TelnetWrapper.class);

    private TelnetClient mTelnet = new TelnetClient();

    private InputStream mInput = null;

    private OutputStream mOutput = null;

    private int mReadTimeout = 0;

    private boolean mTimeoutAcceptable = false;

    private boolean mClosed = false;

    public TelnetWrapper() {
        // Reads run on the caller's thread, so the socket timeout applies to each read
        mTelnet.setReaderThread(false);
    }

    /**
     * Opens the Telnet connection.
     * 
     * @param hostAddress The device's host name or address
     * @param port The Telnet port
     * @throws IOException Thrown if the connection can not be opened
     */
    @Override
    public void connect(String hostAddress, int port) throws IOException {
        mTelnet.connect(hostAddress, port);
        mClosed = false;
        mInput = mTelnet.getInputStream();
        mOutput = mTelnet.getOutputStream();
        setReadTimeout(mReadTimeout);
    }

    /**
     * Does nothing: the CLI login is the proxy's own prompt-driven one.
     */
    @Override
    public void login(String userName, String password) {
    }

    /**
     * Reads what the device sent, see IRawSession.
     */
    @Override
    public int read(byte[] data) throws IOException {
        try {
            int length = mInput.read(data);
            if (length == -1) {
                // The stream reports a timeout as its end once, then throws it on the next read
                mInput.read();
                mClosed = true;
                throw new IOException("Telnet connection closed by the device");
            }
            return length;
        } catch (SocketTimeoutException ste) {
            if (mTimeoutAcceptable) {
                return 0;
            }
            throw ste;
        }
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
        if (mTelnet.isConnected()) {
            try {
                mTelnet.setSoTimeout(numMilliSecs);
            } catch (SocketException se) {
                log.debug("Could not set read timeout", se);
            }
        }
    }

    /**
     * Sets whether a read timeout returns 0 instead of throwing.
     */
    @Override
    public void setTimeoutAcceptable(boolean acceptable) {
        mTimeoutAcceptable = acceptable;
    }

    /**
     * Closes the Telnet connection.
     */
    @Override
    public void disconnect() throws IOException {
        mClosed = true;
        if (mTelnet.isConnected()) {
            mTelnet.disconnect();
        }
    }

    /**
     * @return True after disconnect or once the device closed the connection
     */
    @Override
    public boolean isClosed() {
        return mClosed;
    }
}
