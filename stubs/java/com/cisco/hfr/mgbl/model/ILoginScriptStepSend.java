// Stand-in for what one step of the host program's login script sends, which no registry serves;
// the library's caller implements it and hands it in.
package com.cisco.hfr.mgbl.model;

public interface ILoginScriptStepSend {
    /**
     * @return 0 for a pre-defined action, 1 for user text
     */
    int getActionType();

    /**
     * @return 1 sends the scripted user name, 2 the scripted password
     */
    int getPreDefAction();

    /**
     * @return The text to send; \n, \r, \t and %USERNAME% are expanded
     */
    String getUserText();
}
