/*
 * Handles the cloud command that stops OpenVPN management. When the command name matches this
 * component's own STOP_OPENVPN type, it calls stopOpenVPNManagement on the bound service and
 * submits SUCCESS; otherwise it submits FAILURE and leaves OpenVPN alone. Either way, a
 * timestamped line is appended to the caller's detailed-message buffer, and the accumulated text
 * is sent with the status.
 */
package com.ge.dspmicro.predix.connectivity.openvpn.command;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.predix.connectivity.ConnectivityManagementResources;
import com.ge.dspmicro.predix.connectivity.openvpn.IOpenVpnManagement;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;

/**
 * OSGi Component to stop OpenVPN
 * 
 */
@Component(immediate = true)
public class StopOpenVPNCommand implements IMachineComm {
	private static final ConnectivityManagementResources _resources = ConnectivityManagementResources.getInstance();
	private IOpenVpnManagement openVPNManagement;

	@Override
	public void doCommand(EdgeCommand edgeCommand, ICloudGateway cloudGateway, StringBuffer statusDetailedMessage) {
		long startTime = System.currentTimeMillis();
		// Trimming both names means a command padded with whitespace still matches. A different
		// command, such as START_OPENVPN routed here, takes the failure branch.
		if (edgeCommand.getCommand().trim().equals(getMachineCommandType().toString().trim())) {
			// The start time is taken before this call, so the submitted start and end times
			// bracket the stop request.
			openVPNManagement.stopOpenVPNManagement();
			String statusMessage = _resources.getString("StopOpenVPNCommand.executed");
			statusDetailedMessage
					.append(OpenVpnCommandStatusBuilder.addMsgDetails(this.getClass().toString(), statusMessage));
			// Submit status
			cloudGateway.submitStatus(
					OpenVpnCommandStatusBuilder.createCommandStatus(edgeCommand.getId(), TaskStatus.SUCCESS,
							statusMessage, statusDetailedMessage, startTime, System.currentTimeMillis()));

		} else {
			String statusMessage = _resources.getString("StopOpenVPNCommand.invalid.command",
					edgeCommand.getCommand());
			statusDetailedMessage
					.append(OpenVpnCommandStatusBuilder.addMsgDetails(this.getClass().toString(), statusMessage));
			// Submit status
			cloudGateway.submitStatus(
					OpenVpnCommandStatusBuilder.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE,
							statusMessage, statusDetailedMessage, startTime, System.currentTimeMillis()));
		}
	}

	@Override
	public MachineCommandType getMachineCommandType() {
		return MachineCommandType.STOP_OPENVPN;
	}

	@Reference
	public void setOpenVPNManagement(IOpenVpnManagement openVPNManagement) {
		this.openVPNManagement = openVPNManagement;
	}

	/**
	 * Identity comparison keeps a newer binding when an older service is unbound after it.
	 */
	public void unsetOpenVPNManagement(IOpenVpnManagement openVPNMgmt) {
		if (openVPNManagement == openVPNMgmt) {
			openVPNManagement = null;
		}
	}

}
