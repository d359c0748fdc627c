package com.ge.dspmicro.predix.connectivity.openvpn.messages;

/**
 * A message read from the OpenVPN management interface. A plain instance stands for a
 * notification the handler does not know.
 */
public class OpenVpnMessage {
}
