package com.ge.dspmicro.stubs;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

import java.io.File;

import org.osgi.service.component.ComponentContext;

/**
 * Stands in for the device platform's client identity: the device counts as enrolled when the
 * keystore of the run's setting stubs.keystore.path is there.
 */
@Component
public class ClientIdentity implements IClientIdentity {

	private String keyStorePath;

	@Activate
	public void activate(ComponentContext ctx) {
		keyStorePath = ctx.getBundleContext().getProperty(SecurityUtils.KEYSTORE_PATH);
	}

	@Override
	public boolean isEnrolled() {
		return keyStorePath != null && new File(keyStorePath).isFile();
	}
}
