package org.solmerio.lib.commons.system;

import java.util.concurrent.ExecutorService;

import org.jspecify.annotations.Nullable;

/** Access to the JVM's system properties. */
public final class SystemProperties {

	private SystemProperties() {
		// utility class
	}

	/** Returns the value of the system property or null if it is not set. */
	public static @Nullable String get(String key) {
		return System.getProperty(key);
	}

	/**
	 * Returns an executor service whose tasks see the same system properties as the submitting thread. As system
	 * properties are shared by all threads of the JVM, this is the given executor service.
	 */
	public static ExecutorService wrap(ExecutorService executorService) {
		return executorService;
	}
}
