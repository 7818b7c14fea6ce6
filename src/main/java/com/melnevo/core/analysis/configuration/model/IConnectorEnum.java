package com.melnevo.core.analysis.configuration.model;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Interface to collect descriptive attributes of connectors.
 *
 * @param <T> is the specific enum (e.g. `ERequirementsManagementTool`, `ESystemType`)
 */
@IndexValueClass(containedInBackup = true)
public interface IConnectorEnum<T extends Enum<T> & IConnectorEnum<T>> extends Comparable<T> {

	/** The name of the enum constant (implemented by the enum). */
	String name();

	/** The human-readable name of a connector. */
	String getReadableName();

	/** Link to an image representing this connector. */
	String getLogoUrl();

	/** Website of the external system/product behind this connector. */
	String getWebsiteUrl();

	/** Short description of the system behind this connector. */
	String getDescription();

	/** More detailed description for users, or null if there is none. */
	@Nullable
	String getLongDescription();

	/** Type of password required for the connector */
	EPasswordType getPasswordType();

	/** Whether the connector is still in beta; connectors are not unless they say so. */
	default Boolean isBeta() {
		return false;
	}
}
