package com.ge.dspmicro.security.admin.api;

import java.security.cert.X509Certificate;

/**
 * Stands in for the device platform's API: its security service (the members this bundle calls).
 */
public interface ISecurityUtils {

	/**
	 * Binds the configuration of the given PID to the given bundle location.
	 */
	void bindConfigurationToBundle(String pid, String location);

	/**
	 * The device certificate, or null when there is none.
	 */
	X509Certificate getCertificate();

	/**
	 * Raw RSA PKCS#1 v1.5 signature of the given data with the device key.
	 */
	byte[] signDigest(byte[] data);
}
