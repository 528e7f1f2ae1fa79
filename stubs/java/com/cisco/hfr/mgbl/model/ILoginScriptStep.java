// Stand-in for one step of the host program's login script, which no registry serves; the
// library's caller implements it and hands it in.
package com.cisco.hfr.mgbl.model;

public interface ILoginScriptStep {
    /**
     * @return The text to wait for before sending, or null to send at once
     */
    String getWaitFor();

    /**
     * @return What to send
     */
    ILoginScriptStepSend getSend();
}
