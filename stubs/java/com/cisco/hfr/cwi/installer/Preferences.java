// Stand-in for the host program's preference store, which no registry serves: reads an ini file
// ([section] headers, key=value lines).
package com.cisco.hfr.cwi.installer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class Preferences {
    // Values by "section/key"
    private HashMap mValues = new HashMap();

    private Preferences() {
    }

    /**
     * Reads the preference file; a missing or unreadable file gives no values.
     * 
     * @param fileName Path of the ini file
     * @return The preferences read
     */
    public static Preferences getPreferenceInstance(String fileName) {
        Preferences prefs = new Preferences();
        String section = "";
        try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                } else if (eq > 0) {
                    prefs.mValues.put(section + "/" + line.substring(0, eq).trim(),
                            line.substring(eq + 1).trim());
                }
            }
        } catch (IOException ioe) {
            // No file: every property takes its default
        }
        return prefs;
    }

    /**
     * @param section The section name
     * @param key The key within the section
     * @param defaultValue Returned when the section or key is missing
     * @return The value
     */
    public String getProperty(String section, String key, String defaultValue) {
        String value = (String) mValues.get(section + "/" + key);
        return value != null ? value : defaultValue;
    }
}
