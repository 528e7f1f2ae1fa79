// Stand-in for the host program's connection parameters, which no registry serves; the library's
// caller implements it and hands it in.
package com.cisco.hfr.mgbl.model;

public interface IConnectionParams {
    /**
     * @return The user name of the connection
     */
    String getUserName();
}
