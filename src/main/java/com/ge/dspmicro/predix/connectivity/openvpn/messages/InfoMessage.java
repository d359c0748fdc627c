/*
 * Holds the text that followed the >INFO: prefix of a management line, returned by getInfo.
 */
package com.ge.dspmicro.predix.connectivity.openvpn.messages;

/**
 * An informational notification (">INFO:").
 */
public class InfoMessage extends OpenVpnMessage {

    private final String info;

    public InfoMessage(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }
}
