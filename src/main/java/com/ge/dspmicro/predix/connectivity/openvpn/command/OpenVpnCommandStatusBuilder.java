/*
 * Builds the protobuf CommandStatus that the OpenVPN commands submit to the cloud gateway, and
 * formats the timestamped lines they append to a shared detailed-message buffer.
 */
package com.ge.dspmicro.predix.connectivity.openvpn.command;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.google.protobuf.util.Timestamps;

import java.util.Date;

/**
 * The status for the open vpn command and some utility methods
 * 
 */
public class OpenVpnCommandStatusBuilder {
	public OpenVpnCommandStatusBuilder() {
	}

	public static CommandStatus createCommandStatus(String commandId, TaskStatus taskStatus, String statusMessage,
			StringBuffer statusDetailedMessage, long startTime, long endTime) {
		CommandStatus.Builder commandStatusBuilder = CommandStatus.newBuilder();
		commandStatusBuilder.setTaskId(commandId);
		commandStatusBuilder.setStatus(taskStatus);
		commandStatusBuilder.setStatusMessage(statusMessage);
		commandStatusBuilder.setStatusDetailedMessage(statusDetailedMessage.toString());
		// Start and end are epoch milliseconds, as taken from System.currentTimeMillis, and are
		// converted to protobuf Timestamps.
		commandStatusBuilder.setStartTime(Timestamps.fromMillis(startTime));
		commandStatusBuilder.setEndTime(Timestamps.fromMillis(endTime));
		return commandStatusBuilder.build();
	}

	public static String addMsgDetails(String className, String detailedMsg) {
		// Produces one newline-terminated line of the form date | class | message, with the date
		// rendered in the JVM default time zone.
		return (new Date().toString() + " | " + className + " | " + detailedMsg + "\n");
	}
}
