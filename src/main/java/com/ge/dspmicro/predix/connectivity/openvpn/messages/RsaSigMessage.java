package com.ge.dspmicro.predix.connectivity.openvpn.messages;

/**
 * A request to sign data with the device key (">RSA_SIGN:"); the data is Base64 text.
 */
public class RsaSigMessage extends OpenVpnMessage {

    private final byte[] dataToSign;

    public RsaSigMessage(byte[] dataToSign) {
        this.dataToSign = dataToSign;
    }

    public byte[] getDataToSign() {
        return dataToSign;
    }
}
