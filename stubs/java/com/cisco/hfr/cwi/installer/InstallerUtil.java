// Stand-in for the host program's installer helpers, which no registry serves: only where the
// preference file lies.
package com.cisco.hfr.cwi.installer;

import java.io.File;

public class InstallerUtil {
    /**
     * @return The path of the preference file, cwi.ini in the user's home directory
     */
    public static String getCWIPreferenceFileName() {
        return System.getProperty("user.home") + File.separator + "cwi.ini";
    }
}
