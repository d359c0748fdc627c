/*
 * Turns parsed OpenVPN management messages into actions. The OpenVpnMessage entry point checks the
 * runtime type and casts, which picks a typed overload. That overload logs, posts an OSGi event,
 * signs data and writes a reply through the connection, or hands details back to the connection.
 * The owning OpenVpnManagementConnection both submits messages here and sends every reply, so
 * replies go out through that connection's sender queue.
 */
package com.ge.dspmicro.predix.connectivity.openvpn;

import com.ge.dspmicro.predix.connectivity.ConnectivityManagementResources;
import com.ge.dspmicro.predix.connectivity.openvpn.messages.InfoMessage;
import com.ge.dspmicro.predix.connectivity.openvpn.messages.OpenVpnMessage;
import com.ge.dspmicro.predix.connectivity.openvpn.messages.RemoteMessage;
import com.ge.dspmicro.predix.connectivity.openvpn.messages.ResponseMessage;
import com.ge.dspmicro.predix.connectivity.openvpn.messages.RsaSigMessage;
import com.ge.dspmicro.predix.connectivity.openvpn.messages.StateMessage;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.prosyst.util.encode.Base64;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenVpnManagementMessageHandler {

    /**
     * Connection that owns this handler; used to queue outgoing replies and to report remote
     * requests and command responses back to it.
     */
    private OpenVpnManagementConnection conn;

    /**
     * Signs the decoded digest carried by rsa-sig requests.
     */
    private ISecurityUtils signer;

    private EventAdmin eventAdmin;

    private static final ConnectivityManagementResources _resources = ConnectivityManagementResources.getInstance();

    private static final String OPENVPN_MSG_END = "END";

    private static final String RSA_SIG_RESPONSE = "rsa-sig";

    private static Logger _logger = LoggerFactory.getLogger(OpenVpnManagementMessageHandler.class);

    public OpenVpnManagementMessageHandler(OpenVpnManagementConnection conn, ISecurityUtils signer,
        EventAdmin eventAdmin) {
        this.conn = conn;
        this.signer = signer;
        this.eventAdmin = eventAdmin;
    }

    /**
     * Reply to the {@link OpenVpnManagementConnection} with an rsa-sig response.
     * 
     * @param rsaMsg
     *            the rsa-sig request holding the data to sign.
     */
    public void handleMessage(RsaSigMessage rsaMsg) {

        byte[] decoded = null;
        // A decode failure is logged and leaves decoded null, so no rsa-sig reply is sent for that
        // request at all.
        try {
            decoded = Base64.decode(rsaMsg.getDataToSign());
        } catch (Exception e) {
            _logger.error(_resources.getString("OpenVpnManagementMessageHandler.error_decoding_rsa_request"));
        }
        if (decoded != null) {
            // Sign the raw decoded bytes, then Base64 encode the signature, because the reply to
            // the management interface is text.
            byte[] signedData = signer.signDigest(decoded);
            signedData = Base64.encode(signedData);
            byte[] response = buildRsaSigResponse(signedData);
            conn.sendAsync(response);
        }

    }

    public void handleMessage(InfoMessage infoMsg) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("OpenVpnManagementMessageHandler.info", infoMsg.getInfo()));
        }
    }

    public void handleMessage(StateMessage stateMsg) {
        if (_logger.isInfoEnabled()) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timestampStr = df.format(stateMsg.getTimestamp());
            _logger.info(_resources.getString("OpenVpnManagementMessageHandler.state_change", stateMsg.getState(),
                timestampStr));
        }

        Map<String, Object> props = new HashMap<String, Object>();
        // Subscribers read the new state and its timestamp from these two property keys.
        props.put("STATE", stateMsg.getState());
        props.put("TIMESTAMP", stateMsg.getTimestamp());

        Event stateEvent = new Event(ManagementInterfaceClient.OPENVPN_STATE_CHANGE_TOPIC, props);

        // postEvent delivers asynchronously, so slow subscribers do not hold up this handler
        // thread.
        this.eventAdmin.postEvent(stateEvent);
        // TODO support other info fields in the parser and then other, very useful, state fields here potentially
    }

    public void handleMessage(RemoteMessage remoteMsg) {
        // The connection replies with remote MOD and its configured host and port, or with remote
        // ACCEPT when none is configured.
        conn.updateRemoteConfiguration(remoteMsg.getHostname(), remoteMsg.getPort(), remoteMsg.getTransport());
    }
    
    public void handleMessage(ResponseMessage responseMsg) {
        // The connection uses this to refresh its heartbeat time when the last command it sent was
        // STATE.
        conn.handleCommandResponse(responseMsg.getMessage());
    }

    /**
     * Build the rsa-sig response command.
     * 
     * @param signedData
     *            signature data.
     * @return rsa-sig response command string.
     */
    private byte[] buildRsaSigResponse(byte[] signedData) {
        // Reply form: the rsa-sig line, then the encoded signature text, then END, using CRLF line
        // endings.
        return (RSA_SIG_RESPONSE + "\r\n" + new String(signedData) + OPENVPN_MSG_END + "\r\n").getBytes();
    }

    public void handleMessage(OpenVpnMessage parsedMsg) {
        if (parsedMsg instanceof InfoMessage) {
            // Each cast selects the matching typed overload at compile time; without it this call
            // would resolve to this same method and recurse.
            handleMessage((InfoMessage) parsedMsg);
        } else if (parsedMsg instanceof RsaSigMessage) {
            handleMessage((RsaSigMessage) parsedMsg);
        } else if (parsedMsg instanceof RemoteMessage) {
            handleMessage((RemoteMessage) parsedMsg);
        } else if (parsedMsg instanceof StateMessage) {
            handleMessage((StateMessage) parsedMsg);
        } else if (parsedMsg instanceof ResponseMessage) {
            handleMessage((ResponseMessage) parsedMsg);
        
        } else {
            // Unrecognised message types are only logged; nothing is sent back to the management
            // interface.
            _logger.warn(_resources.getString("OpenVpnManagementMessageHandler.unsupported_message"));
        }
    }

}
