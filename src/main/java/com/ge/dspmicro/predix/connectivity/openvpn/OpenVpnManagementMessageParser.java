package com.ge.dspmicro.predix.connectivity.openvpn;

import com.ge.dspmicro.predix.connectivity.ConnectivityManagementResources;
import com.ge.dspmicro.predix.connectivity.openvpn.messages.InfoMessage;
import com.ge.dspmicro.predix.connectivity.openvpn.messages.OpenVpnMessage;
import com.ge.dspmicro.predix.connectivity.openvpn.messages.RemoteMessage;
import com.ge.dspmicro.predix.connectivity.openvpn.messages.ResponseMessage;
import com.ge.dspmicro.predix.connectivity.openvpn.messages.RsaSigMessage;
import com.ge.dspmicro.predix.connectivity.openvpn.messages.StateMessage;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parse a raw string from the Management Interface
 * Convert into OpenVpnMessages.
 *
 */
public class OpenVpnManagementMessageParser {	
	private static Logger _logger = LoggerFactory.getLogger(OpenVpnManagementMessageParser.class);
    private static final ConnectivityManagementResources _resources = ConnectivityManagementResources.getInstance();
    
    private final static String RSA_SIGN_COMMAND = "RSA_SIGN";
    private final static String INFO_START = "INFO";
    private final static String VPN_STATE = "STATE";
    private final static String REMOTE_PROMPT = "REMOTE";

	/**
	 * Parse a raw message string from the Management interface
	 * @param msg The packet read from the Management Interface
	 * @return  List<OpenVpnMessage> containing the individual statements
	 */
	public List<OpenVpnMessage> parseMsg(String msg)
	{
		// The guard skips building the resource string when debug logging is off.
		if (_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("OpenVpnManagementMessageParser.msg_recvd_debug", msg));
		}
		//split input into a String[]
		String [] lines = msg.split("\n" );
		
		List<OpenVpnMessage> msgs = new ArrayList<OpenVpnMessage>() ;
		OpenVpnMessage ovpnMsg = null;
		// Lines starting with '>' are notifications from the management interface; all other lines
		// are responses to a command we sent.
		for (int i=0; i<lines.length; i++) {
			// Reset for each line so a message from an earlier line is never added twice.
			ovpnMsg = null;
			if (lines[i].startsWith(">")) {
				//get the command
				int colonInd = lines[i].indexOf(':');
				// The command is the text between '>' and the first colon, e.g. ">INFO:..." gives
				// "INFO". A line with no colon makes substring(1, -1) throw
				// StringIndexOutOfBoundsException.
				String cmd = lines[i].substring(1, colonInd);
				if (cmd.equals(RSA_SIGN_COMMAND)) {
					//dataToSign will follow the command on the same line
					String dataToSign = lines[i].substring(colonInd+1).trim();
					ovpnMsg = new RsaSigMessage(dataToSign.getBytes());
				}else if (cmd.equals(INFO_START)) {
					//information to follow the command on the same line
					String info = lines[i].substring(colonInd+1).trim();
					ovpnMsg = new InfoMessage(info);
				} 
				else if (cmd.equals(VPN_STATE)) {
					//information to follow the command on the same line
					String state = lines[i].substring(colonInd+1).trim();
					String [] stateParts = state.split(",");
					long timestamp = Long.parseLong(stateParts[0]);
					String newState = stateParts[1];
					String desc = null;
					String ipAddr = null;
					String remoteAddr = null;
					if (stateParts.length > 2) {
						desc = stateParts[2];
					}
					if (stateParts.length > 3) {
						ipAddr = stateParts[3];
					}
					if (stateParts.length > 4) {
						remoteAddr = stateParts[4];
					}
					ovpnMsg = new StateMessage(newState, timestamp, desc, ipAddr, remoteAddr);
				} else if (cmd.equals(REMOTE_PROMPT)){
					//information to follow the command on the same line
					String remoteVals = lines[i].substring(colonInd+1).trim();
					String [] parts = remoteVals.split(",");
					// Expects at least three comma-separated fields with an integer second field,
					// e.g. "host,1194,udp". Fewer fields throw ArrayIndexOutOfBoundsException, and
					// a non-numeric port throws NumberFormatException.
					ovpnMsg = new RemoteMessage (parts[0], Integer.parseInt(parts[1]), parts[2]);
				}else {
					// An unrecognised notification still becomes a plain OpenVpnMessage, so it is
					// not silently dropped.
					ovpnMsg = new OpenVpnMessage();
				}
				
			} else {
				// response to command
				ovpnMsg = new ResponseMessage(lines[i].trim());
			}
			msgs.add(ovpnMsg);
		}
		return msgs;
	}

}
