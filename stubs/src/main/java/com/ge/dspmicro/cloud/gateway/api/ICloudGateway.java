package com.ge.dspmicro.cloud.gateway.api;

import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;

/**
 * Stands in for the device platform's API: the gateway that carries command statuses to the cloud.
 */
public interface ICloudGateway {

	void submitStatus(CommandStatus status);
}
