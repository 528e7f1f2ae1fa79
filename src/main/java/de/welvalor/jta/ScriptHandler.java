package de.welvalor.jta;

/**
 * Watches a stream of received data, chunk by chunk, for one string.
 */
public class ScriptHandler {
    // The string waited for
    private String mMatchString;

    // The tail of the data seen so far, long enough to hold a match split between two chunks
    private StringBuffer mTail = new StringBuffer();

    private boolean mMatched = false;

    public ScriptHandler(String matchString) {
        mMatchString = matchString;
    }

    /**
     * Hands the next chunk of received data to the handler.
     * 
     * @param data The received bytes
     * @param length The number of valid bytes in data
     * @return True once the string has appeared in all data handed in so far
     */
    public boolean match(byte[] data, int length) {
        if (!mMatched) {
            mTail.append(new String(data, 0, length));
            mMatched = mTail.indexOf(mMatchString) != -1;
            int keep = mMatchString.length() - 1;
            if (mTail.length() > keep) {
                mTail.delete(0, mTail.length() - keep);
            }
        }
        return mMatched;
    }

    /**
     * @return The string this handler waits for
     */
    public String getMatchString() {
        return mMatchString;
    }
}
