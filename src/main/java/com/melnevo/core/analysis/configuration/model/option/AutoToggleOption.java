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

	/** Returns whether the switch is on; {@link #AUTOMATIC} decides by the given automatic decision. */
	public boolean isEnabled(boolean automaticDecision) {
		return switch (this) {
			case AUTOMATIC -> automaticDecision;
			case ENABLED -> true;
			case DISABLED -> false;
		};
	}
}
