package com.ge.dspmicro.predix.connectivity.openvpn.messages;

/**
 * A query for the remote to connect to (">REMOTE:"), holding the remote OpenVPN proposes.
 */
public class RemoteMessage extends OpenVpnMessage {

    private final String hostname;
    private final int port;
    private final String transport;

    public RemoteMessage(String hostname, int port, String transport) {
        this.hostname = hostname;
        this.port = port;
        this.transport = transport;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String getTransport() {
        return transport;
    }
}
