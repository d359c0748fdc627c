package com.ge.dspmicro.commandhandler.machine.api.internal;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.MachineCommandType;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

/**
 * Stands in for the device platform's API: a handler of one cloud command.
 */
public interface IMachineComm {

	void doCommand(EdgeCommand edgeCommand, ICloudGateway cloudGateway, StringBuffer statusDetailedMessage);

	MachineCommandType getMachineCommandType();
}
