/*
 * Looks up localized messages from the ConnectivityManagementResources resource bundle through one
 * lazily created shared instance. When the bundle or a key is missing, the lookup logs the problem
 * and returns the key itself, so callers still get a usable string. The varargs form then uses
 * that text as a MessageFormat pattern.
 */
package com.ge.dspmicro.predix.connectivity;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectivityManagementResources {
	
	private static final String BUNDLE = "ConnectivityManagementResources";
	private static Logger _logger = LoggerFactory.getLogger(ConnectivityManagementResources.class);
	private static ConnectivityManagementResources _resource;

	protected ConnectivityManagementResources() {
		try {
			resources = ResourceBundle.getBundle(BUNDLE);
		} catch (MissingResourceException ee) {
			_logger.error("Missing Resource Bundle " + BUNDLE, ee);
		}
	}

	public static ConnectivityManagementResources getInstance() {
		if (_resource == null) {
			_resource = new ConnectivityManagementResources();
		}
		return _resource;
	}

	public ResourceBundle getResourceBundle() {
		return resources;
	}

	public String getString(String key) {
		if (resources == null) {
			_logger.error("Missing Resource Bundle " + BUNDLE);
			// Falling back to the key keeps log calls working even when the bundle failed to load
			// in the constructor.
			return key;
		}
		try {
			return resources.getString(key);
		} catch (MissingResourceException ee) {
			_logger.warn("Missing resource key=" + key);
			return key;
		}
	}

	public String getString(String key, Object... args) {
		MessageFormat formatter = new MessageFormat(getString(key));
		return formatter.format(args);
	}
	
	private ResourceBundle resources;
	

}
