package de.welvalor.jta;

import java.io.IOException;

/**
 * The byte stream of a CLI session, below any prompt handling.
 */
public interface IRawSession {
    /**
     * Reads what the device has sent, blocking until at least one byte arrives.
     * 
     * @param data Buffer to fill
     * @return The number of bytes read; 0 when a read timeout passed and timeouts are acceptable
     * @throws IOException Thrown on a timeout that is not acceptable or once the session ended
     */
    int read(byte[] data) throws IOException;

    /**
     * Writes the bytes to the device.
     * 
     * @param data Bytes to send
     * @throws IOException Thrown if the session can not be written to
     */
    void write(byte[] data) throws IOException;
}
