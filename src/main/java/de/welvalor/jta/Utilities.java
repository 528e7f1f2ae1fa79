package de.welvalor.jta;

/**
 * Helpers for reading command output.
 */
public class Utilities {
    /**
     * Gives the text the device echoes for a command, so the echo can be skipped before its
     * output.
     * 
     * @param cmd The command as sent, maybe with its own line terminator
     * @return The echoed command text
     */
    public static String createPreamble(String cmd) {
        // The device echoes the line end as CR LF, so only the command's text is matched.
        return cmd.trim();
    }

    /**
     * @param matchStrings The strings to wait for
     * @return One handler per string, in the same order
     */
    public static ScriptHandler[] getScriptHandlers(String[] matchStrings) {
        ScriptHandler[] handlers = new ScriptHandler[matchStrings.length];
        for (int i = 0; i < matchStrings.length; ++i) {
            handlers[i] = new ScriptHandler(matchStrings[i]);
        }
        return handlers;
    }

    /**
     * @param totalText All text received
     * @param preamble The preamble
     * @return The bytes after the first occurrence of the preamble; null when nothing follows
     */
    public static byte[] dataAfterPreamble(String totalText, String preamble) {
        int index = totalText.indexOf(preamble);
        if (index == -1 || index + preamble.length() == totalText.length()) {
            return null;
        }
        return totalText.substring(index + preamble.length()).getBytes();
    }
}
