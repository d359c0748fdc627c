package com.ge.dspmicro.predix.connectivity.openvpn.messages;

/**
 * A line answering a command that was sent, such as "SUCCESS: ..." or "END".
 */
public class ResponseMessage extends OpenVpnMessage {

    private final String message;

    public ResponseMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
