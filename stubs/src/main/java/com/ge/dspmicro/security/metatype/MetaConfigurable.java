package com.ge.dspmicro.security.metatype;

import aQute.bnd.annotation.metatype.Configurable;

import java.util.Dictionary;

/**
 * Stands in for the device platform's API: typed access to a configuration, handed on to bnd's
 * Configurable.
 */
public class MetaConfigurable {

	public static <T> T createConfigurable(Class<T> c, Dictionary<?, ?> properties) {
		return Configurable.createConfigurable(c, properties);
	}
}
