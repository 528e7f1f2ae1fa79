// Stand-in for the host program's connection parameters with a login category, which no registry
// serves; the library's caller implements it and hands it in.
package com.cisco.hfr.mgbl.model;

import java.util.HashMap;

public interface IConnectionParams2 extends IConnectionParams {
    /**
     * @return The connection category; 3 is a scripted login
     */
    int getConnectionCategory();

    /**
     * @return The user name that the login script sends
     */
    String getScriptedUserName();

    /**
     * @return The password that the login script sends
     */
    String getScriptedPassword();

    /**
     * @return Further parameters; ScriptedLoginParams holds the ILoginScriptParams
     */
    HashMap getProperties();
}
