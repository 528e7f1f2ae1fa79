package de.welvalor.jta;

import java.io.IOException;

/**
 * Reports that a session to a device could not be opened or used, with a hint how to remedy it.
 */
public class HostUnreachableException extends IOException {
    private static final long serialVersionUID = 1L;

    // What the user can do about it
    private String mRemedy = null;

    public HostUnreachableException(String message) {
        super(message);
    }

    public HostUnreachableException(String message, String remedy) {
        super(message);
        mRemedy = remedy;
    }

    /**
     * @return The hint how to remedy the failure, or null when none was given
     */
    public String getRemedy() {
        return mRemedy;
    }
}
