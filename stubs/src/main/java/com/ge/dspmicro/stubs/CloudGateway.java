package com.ge.dspmicro.stubs;

import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;

/**
 * Stands in for the device platform's cloud gateway: prints each submitted status.
 */
@Component
public class CloudGateway implements ICloudGateway {

	@Override
	public void submitStatus(CommandStatus status) {
		System.out.println("STATUS task=" + status.getTaskId() + " status=" + status.getStatus() + " message="
				+ status.getStatusMessage() + " detail=" + status.getStatusDetailedMessage().trim());
	}
}
