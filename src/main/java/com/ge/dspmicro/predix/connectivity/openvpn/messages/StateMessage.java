package com.ge.dspmicro.predix.connectivity.openvpn.messages;

/**
 * A state change notification (">STATE:").
 */
public class StateMessage extends OpenVpnMessage {

    private final String state;
    private final long timestamp;

    /**
     * @param timestamp
     *            the time of the change as OpenVPN gives it, in Unix seconds. The description and
     *            addresses are not kept: nothing reads them yet.
     */
    public StateMessage(String state, long timestamp, String desc, String ipAddr, String remoteAddr) {
        this.state = state;
        this.timestamp = timestamp;
    }

    public String getState() {
        return state;
    }

    /**
     * @return the time of the change in milliseconds since the epoch.
     */
    public long getTimestamp() {
        return timestamp * 1000L;
    }
}
