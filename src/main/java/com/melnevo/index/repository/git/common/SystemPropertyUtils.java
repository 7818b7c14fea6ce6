package com.melnevo.index.repository.git.common;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Reads system properties with a fallback for missing or invalid values. */
public final class SystemPropertyUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private SystemPropertyUtils() {
		// static utility
	}

	/** Returns the system property as long, or the default if it is not set or not a number. */
	public static long getSystemPropertyAsLong(String propertyName, long defaultValue) {
		String value = System.getProperty(propertyName);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			LOGGER.warn("Ignoring invalid value '{}' of system property '{}', using {}.", value, propertyName,
					defaultValue);
			return defaultValue;
		}
	}
}
