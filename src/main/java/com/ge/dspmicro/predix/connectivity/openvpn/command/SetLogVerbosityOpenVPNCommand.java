/*
 * Handles the cloud command that changes OpenVPN's log verbosity. It checks that the command name
 * matches its own type, reads the level parameter, forwards an in-range value to the bound
 * IOpenVpnManagement service and reports the outcome. Each path appends a line to the caller's
 * detailed-message buffer and submits a CommandStatus, and the status is SUCCESS only when the
 * level was passed to the service. OSGi injects and removes the management service through the set
 * and unset methods.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OSGi Component to set OpenVPN log verbosity
 * 
 */
@Component(immediate = true)
public class SetLogVerbosityOpenVPNCommand implements IMachineComm {
	private static final ConnectivityManagementResources _resources = ConnectivityManagementResources.getInstance();
	private static final Logger _logger = LoggerFactory.getLogger(SetLogVerbosityOpenVPNCommand.class);
	/**
	 * Accepted levels are 0 to 15 inclusive; for example, 15 is applied, while 16 or -1 is
	 * reported as out of range with FAILURE.
	 */
	private static final int MAX_VERBOSITY_LEVEL = 15;
	private static final int MIN_VERBOSITY_LEVEL = 0;
	private IOpenVpnManagement openVPNManagement;

	@Override
	public void doCommand(EdgeCommand edgeCommand, ICloudGateway cloudGateway, StringBuffer statusDetailedMessage) {
		long startTime = System.currentTimeMillis();
		// Both names are trimmed before comparing, so surrounding whitespace in the incoming
		// command does not cause a mismatch. A mismatch fails the command without touching
		// OpenVPN.
		if (edgeCommand.getCommand().trim().equals(getMachineCommandType().toString().trim()) == false) {
			String statusMessage = _resources.getString("SetLogVerbosityOpenVPNCommand.invalid.command",
					edgeCommand.getCommand());
			statusDetailedMessage
					.append(OpenVpnCommandStatusBuilder.addMsgDetails(this.getClass().toString(), statusMessage));
			// Submit status
			cloudGateway.submitStatus(
					OpenVpnCommandStatusBuilder.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE,
							statusMessage, statusDetailedMessage, startTime, System.currentTimeMillis()));
			return;
		}

		try {
			// getParamsOrThrow throws when the level key is absent, and Integer.valueOf throws on
			// text such as "high". Both land in the catch below and produce a FAILURE status.
			int newVerbosityLevel = Integer.valueOf(edgeCommand.getParamsOrThrow("level"));
			if ((newVerbosityLevel >= MIN_VERBOSITY_LEVEL) && (newVerbosityLevel <= MAX_VERBOSITY_LEVEL)) {
				openVPNManagement.setOpenVPNLogVerbosityLevel(newVerbosityLevel);
				String statusMessage = _resources.getString("SetLogVerbosityOpenVPNCommand.log_level.set",
						newVerbosityLevel);
				statusDetailedMessage
						.append(OpenVpnCommandStatusBuilder.addMsgDetails(this.getClass().toString(), statusMessage));
				// Submit status
				cloudGateway.submitStatus(
						OpenVpnCommandStatusBuilder.createCommandStatus(edgeCommand.getId(), TaskStatus.SUCCESS,
								statusMessage, statusDetailedMessage, startTime, System.currentTimeMillis()));
			} else {
				String statusMessage = _resources.getString("SetLogVerbosityOpenVPNCommand.log_level.outofrange",
						newVerbosityLevel);
				statusDetailedMessage
						.append(OpenVpnCommandStatusBuilder.addMsgDetails(this.getClass().toString(), statusMessage));
				// Submit status
				cloudGateway.submitStatus(
						OpenVpnCommandStatusBuilder.createCommandStatus(edgeCommand.getId(), TaskStatus.FAILURE,
								statusMessage, statusDetailedMessage, startTime, System.currentTimeMillis()));
			}
		} catch (Exception ex) {
			// Any exception in the try block, including one from the management service or the
			// gateway, is logged and reported as FAILURE with its localized message.
			String statusMessage = _resources.getString("SetLogVerbosityOpenVPNCommand.exception",
					ex.getLocalizedMessage());
			_logger.error(statusMessage);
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
		return MachineCommandType.SET_OPENVPN_LOG_VERBOSITY;
	}

	@Reference
	public void setOpenVPNManagement(IOpenVpnManagement openVPNManagement) {
		this.openVPNManagement = openVPNManagement;
	}

	/**
	 * Clears the reference only when the departing service is the one currently bound, so an
	 * unbind arriving after a newer bind does not drop the newer service.
	 */
	public void unsetOpenVPNManagement(IOpenVpnManagement openVPNMgmt) {
		if (openVPNManagement == openVPNMgmt) {
			openVPNManagement = null;
		}
	}

}
