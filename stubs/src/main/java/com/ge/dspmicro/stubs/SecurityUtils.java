package com.ge.dspmicro.stubs;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

/**
 * Stands in for the device platform's security service. The device key and certificate are the
 * first key entry of a PKCS12 keystore, whose path and password are the run's settings
 * stubs.keystore.path and stubs.keystore.password. The keystore is read at each call, so a
 * replaced keystore counts at once.
 */
@Component
public class SecurityUtils implements ISecurityUtils {

	static final String KEYSTORE_PATH = "stubs.keystore.path";
	static final String KEYSTORE_PASSWORD = "stubs.keystore.password";

	private ConfigurationAdmin configAdmin;
	private BundleContext bundleContext;

	@Activate
	public void activate(ComponentContext ctx) {
		bundleContext = ctx.getBundleContext();
	}

	@Override
	public void bindConfigurationToBundle(String pid, String location) {
		try {
			configAdmin.getConfiguration(pid, null).setBundleLocation(location);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public X509Certificate getCertificate() {
		KeyStore keyStore = loadKeyStore();
		try {
			return keyStore == null ? null : (X509Certificate) keyStore.getCertificate(keyAlias(keyStore));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public byte[] signDigest(byte[] data) {
		KeyStore keyStore = loadKeyStore();
		if (keyStore == null) {
			throw new IllegalStateException("No keystore at " + bundleContext.getProperty(KEYSTORE_PATH));
		}
		try {
			PrivateKey key = (PrivateKey) keyStore.getKey(keyAlias(keyStore), password());
			Signature signature = Signature.getInstance("NONEwithRSA");
			signature.initSign(key);
			signature.update(data);
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private char[] password() {
		String password = bundleContext.getProperty(KEYSTORE_PASSWORD);
		return password == null ? new char[0] : password.toCharArray();
	}

	private KeyStore loadKeyStore() {
		String path = bundleContext.getProperty(KEYSTORE_PATH);
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(path)) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, password());
			return keyStore;
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String keyAlias(KeyStore keyStore) throws GeneralSecurityException {
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias)) {
				return alias;
			}
		}
		throw new GeneralSecurityException("No key entry in the keystore");
	}

	@Reference
	public void setConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	public void unsetConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = null;
	}
}
