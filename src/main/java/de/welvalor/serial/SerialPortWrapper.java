package de.welvalor.serial;

import com.fazecast.jSerialComm.SerialPort;

import de.welvalor.jta.ICliSessionDelegatee;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Carries a CLI session over a serial console line at 9600 baud, 8 data bits, 1 stop bit, no
 * parity.
 */
public class SerialPortWrapper implements ICliSessionDelegatee {
    private Log log = LogFactory.getLog(SerialPortWrapper.class);

    private static final int BAUD_RATE = 9600;

    private SerialPort mPort = null;

    private int mReadTimeout = 0;

    private boolean mTimeoutAcceptable = false;

    private boolean mClosed = false;

    /**
     * @param properties The session's properties
     * @return A new, unconnected wrapper
     */
    public static SerialPortWrapper instance(HashMap properties) {
        return new SerialPortWrapper();
    }

    /**
     * Opens the named serial port.
     * 
     * @param portName The port, e.g. /dev/ttyS0
     * @param port Unused
     * @throws IOException Thrown if the port can not be opened
     */
    @Override
    public void connect(String portName, int port) throws IOException {
        log.debug("Opening serial port " + portName);
        try {
            mPort = SerialPort.getCommPort(portName);
        } catch (RuntimeException re) {
            throw new IOException("Serial port " + portName + " not found", re);
        }
        mPort.setComPortParameters(BAUD_RATE, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        if (!mPort.openPort()) {
            throw new IOException("Unable to open serial port " + portName);
        }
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
        int length = mPort.readBytes(data, data.length);
        if (length < 0) {
            mClosed = true;
            throw new IOException("Serial port closed");
        }
        if (length == 0) {
            if (mTimeoutAcceptable) {
                return 0;
            }
            throw new SocketTimeoutException("Read timed out");
        }
        return length;
    }

    /**
     * Sends the bytes to the device.
     */
    @Override
    public void write(byte[] data) throws IOException {
        if (mPort.writeBytes(data, data.length) != data.length) {
            throw new IOException("Serial port write failed");
        }
    }

    /**
     * Sets how long a read waits; 0 waits forever.
     */
    @Override
    public void setReadTimeout(int numMilliSecs) {
        mReadTimeout = numMilliSecs;
        if (mPort != null) {
            // Semi-blocking: a read returns as soon as one byte is there, 0 after the timeout
            mPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, numMilliSecs, 0);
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
     * Closes the port.
     */
    @Override
    public void disconnect() {
        mClosed = true;
        if (mPort != null) {
            mPort.closePort();
        }
    }

    /**
     * @return True after disconnect or once the port failed
     */
    @Override
    public boolean isClosed() {
        return mClosed;
    }
}
