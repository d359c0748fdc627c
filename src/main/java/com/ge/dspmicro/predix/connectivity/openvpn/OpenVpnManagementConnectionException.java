/*
 * Checked exception carrying only a message, caught by the connection code when opening the
 * management socket fails.
 */
package com.ge.dspmicro.predix.connectivity.openvpn;

public class OpenVpnManagementConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Base constructor for Exception.
     * 
     * @param msg
     */
    public OpenVpnManagementConnectionException(String msg) {
        super(msg);
    }

}
