package com.melnevo.core;

import java.util.Arrays;
import java.util.Locale;

/**
 * The components a server process can start. All are started unless the system property
 * {@value #COMPONENTS_PROPERTY} lists the components to start (comma-separated, e.g. {@code worker}).
 */
public enum EStartableComponent {

	/** The REST service server. */
	SERVICE_SERVER,

	/** The workers executing analysis jobs. */
	WORKER;

	/** System property listing the components to start. */
	public static final String COMPONENTS_PROPERTY = "com.melnevo.components";

	/** Returns whether this component is started by this process. */
	public boolean isEnabled() {
		String components = System.getProperty(COMPONENTS_PROPERTY);
		if (components == null || components.isBlank()) {
			return true;
		}
		return Arrays.stream(components.split(",")).map(component -> component.trim().toUpperCase(Locale.ROOT)
				.replace('-', '_')).anyMatch(name()::equals);
	}
}
