// Stand-in for the host program's login script, which no registry serves; the library's caller
// implements it and hands it in.
package com.cisco.hfr.mgbl.model;

public interface ILoginScriptParams {
    /**
     * @return The steps, run in order
     */
    ILoginScriptStep[] getSteps();

    /**
     * @return True when the console is woken up after the script
     */
    boolean sendWakeUpOnConnect();

    /**
     * @return True when the password was asked from the user rather than stored
     */
    boolean promptUserForPassword();
}
