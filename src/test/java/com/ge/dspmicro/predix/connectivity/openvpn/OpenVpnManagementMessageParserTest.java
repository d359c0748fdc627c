/*
 * Feeds OpenVpnManagementMessageParser text as it could come from one socket read, several lines
 * each ended by CRLF, and checks the kind and fields of each message in order.
 */
package com.ge.dspmicro.predix.connectivity.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ge.dspmicro.predix.connectivity.openvpn.messages.InfoMessage;
import com.ge.dspmicro.predix.connectivity.openvpn.messages.OpenVpnMessage;
import com.ge.dspmicro.predix.connectivity.openvpn.messages.RemoteMessage;
import com.ge.dspmicro.predix.connectivity.openvpn.messages.ResponseMessage;
import com.ge.dspmicro.predix.connectivity.openvpn.messages.RsaSigMessage;
import com.ge.dspmicro.predix.connectivity.openvpn.messages.StateMessage;

import java.util.List;

import org.junit.Test;

public class OpenVpnManagementMessageParserTest {

    @Test
    public void parsesEachLineOfOneRead() {
        // >HOLD: parses to a plain OpenVpnMessage. Lines without a leading ">" become
        // ResponseMessage, including the bare state line and END.
        List<OpenVpnMessage> msgs = new OpenVpnManagementMessageParser().parseMsg(
            ">INFO:OpenVPN Management Interface Version 5\r\n>HOLD:Waiting for hold release:0\r\n"
                + "SUCCESS: hold release succeeded\r\n>STATE:1797536052,CONNECTING,,,,,,\r\n"
                + ">REMOTE:127.0.0.1,1194,udp4\r\n>RSA_SIGN:MAE=\r\n1797536052,CONNECTING,,,,,,\r\nEND\r\n");

        assertEquals(8, msgs.size());
        assertEquals("OpenVPN Management Interface Version 5", ((InfoMessage) msgs.get(0)).getInfo());
        assertSame(OpenVpnMessage.class, msgs.get(1).getClass());
        assertEquals("SUCCESS: hold release succeeded", ((ResponseMessage) msgs.get(2)).getMessage());
        StateMessage state = (StateMessage) msgs.get(3);
        assertEquals("CONNECTING", state.getState());
        // 1797536052 seconds become 1797536052000 ms.
        assertEquals(1797536052000L, state.getTimestamp());
        RemoteMessage remote = (RemoteMessage) msgs.get(4);
        assertEquals("127.0.0.1 1194 udp4", remote.getHostname() + " " + remote.getPort() + " " + remote.getTransport());
        // The RSA_SIGN data is kept as the bytes of the Base64 text, not decoded.
        assertEquals("MAE=", new String(((RsaSigMessage) msgs.get(5)).getDataToSign()));
        assertEquals("1797536052,CONNECTING,,,,,,", ((ResponseMessage) msgs.get(6)).getMessage());
        assertEquals("END", ((ResponseMessage) msgs.get(7)).getMessage());
    }

    @Test
    public void parsesALoneStateLineWithItsOwnFields() {
        // A state line with five fields, fewer than the eight above, still parses.
        List<OpenVpnMessage> msgs = new OpenVpnManagementMessageParser()
            .parseMsg(">STATE:1797536052,CONNECTED,SUCCESS,10.8.0.6,203.0.113.7\r\n");
        assertEquals(1, msgs.size());
        assertEquals("CONNECTED", ((StateMessage) msgs.get(0)).getState());
    }
}
