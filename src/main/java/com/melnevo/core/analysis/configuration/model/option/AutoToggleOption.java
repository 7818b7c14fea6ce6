package com.melnevo.core.analysis.configuration.model.option;

/**
 * A switch that can also be left to an automatic decision.
 */
public enum AutoToggleOption implements IReadableNameEnum {

	/** Decided automatically. */
	AUTOMATIC("Automatic"),

	/** Switched on. */
	ENABLED("Enabled"),

	/** Switched off. */
	DISABLED("Disabled");

	/** The name shown to users. */
	private final String readableName;

	AutoToggleOption(String readableName) {
		this.readableName = readableName;
	}

	@Override
	public String getReadableName() {
		return readableName;
	}
}
