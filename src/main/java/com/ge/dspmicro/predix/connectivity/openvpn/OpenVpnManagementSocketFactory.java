/*
 * Opens a plain TCP socket to a given host and port for the OpenVPN management interface. The
 * connect runs inside a privileged action, and its failures are turned into
 * OpenVpnManagementConnectionException with localized messages.
 */
package com.ge.dspmicro.predix.connectivity.openvpn;

import com.ge.dspmicro.predix.connectivity.ConnectivityManagementResources;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Creates and returns socket to be used for connection to OpenVPN Management Interface
 */

public class OpenVpnManagementSocketFactory {

    private static final ConnectivityManagementResources _resources = ConnectivityManagementResources.getInstance();
	private static final Logger _logger = LoggerFactory.getLogger(OpenVpnManagementSocketFactory.class);

	public Socket createOpenVpnConnection(final String hostname, final int port)
			throws OpenVpnManagementConnectionException {
		Socket socket = null;
		try {
			 final PrivilegedExceptionAction<Socket> action = 
	                new PrivilegedExceptionAction<Socket>() {
	            public Socket run() 
	            		throws UnknownHostException, IOException {
	              	return (new Socket(hostname, port));
	            }
	        };
	        // Running under AccessController.doPrivileged lets the connect use this code's own
	        // permissions rather than those of every caller on the stack. This matters only when a
	        // security manager is active.
	        socket = AccessController.doPrivileged(action);
		} catch (final PrivilegedActionException pae) {
			// UnknownHostException is tested first because it is a subclass of IOException;
			// swapping the order would report a bad hostname as a generic connection error.
			if (pae.getException() instanceof UnknownHostException) {
				throw new OpenVpnManagementConnectionException(_resources.getString("OpenVpnManagementSocketFactory.unknown_host", hostname));
            } else if (pae.getException() instanceof IOException) {
                _logger.error(_resources.getString("OpenVpnManagementSocketFactory.connection_error"), pae.getException());
                throw new OpenVpnManagementConnectionException(_resources.getString("OpenVpnManagementSocketFactory.connection_error"));
            }
		}
		return socket;
	}
}
