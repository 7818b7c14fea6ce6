package org.solmerio.engine.commons.architecture;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Which findings an architecture assessment creates. */
@ExportToTypeScript
public enum EFindingCreationType {

	/** No findings. */
	NONE("None"),

	/** Findings for violating dependencies. */
	VIOLATIONS("Violations"),

	/** Findings for violating dependencies and for code not mapped to any component. */
	VIOLATIONS_AND_ORPHANS("Violations and orphans");

	/** The readable name. */
	private final String readableName;

	EFindingCreationType(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the readable name. */
	public String getReadableName() {
		return readableName;
	}

	/** Whether findings for violating dependencies are created. */
	public boolean createsViolationFindings() {
		return this != NONE;
	}

	/** Whether findings for code not mapped to any component are created. */
	public boolean createsOrphanFindings() {
		return this == VIOLATIONS_AND_ORPHANS;
	}
}
