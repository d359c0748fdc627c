package com.ge.dspmicro.device.api.clientidentity;

/**
 * Stands in for the device platform's API: the device's client identity.
 */
public interface IClientIdentity {

	boolean isEnrolled();
}
