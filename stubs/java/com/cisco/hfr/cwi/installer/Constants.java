// Stand-in for the installer's constants of the host program, which no registry serves: only the
// section name that CliSessionProxy reads its timeouts from.
package com.cisco.hfr.cwi.installer;

public class Constants {
    // Section of the preference file that holds the CLI timeouts
    public static final String PROP_CWI_PATH = "CWI";
}
