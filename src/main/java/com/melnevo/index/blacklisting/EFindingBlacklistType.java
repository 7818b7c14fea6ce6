package com.melnevo.index.blacklisting;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The kinds of finding exclusions (blacklisting) a user can apply to a finding. */
@ExportToTypeScript
public enum EFindingBlacklistType {

	/** The finding is valid but tolerated. */
	TOLERATION("Toleration", "Tolerated"),

	/** The finding is not a valid finding. */
	FALSE_POSITIVE("False Positive", "False positive");

	/** The readable name of the type. */
	private final String readableName;

	/** The prefix of the finding properties that describe an exclusion of this type. */
	private final String propertyPrefix;

	EFindingBlacklistType(String readableName, String propertyPrefix) {
		this.readableName = readableName;
		this.propertyPrefix = propertyPrefix;
	}

	/** Returns the readable name, e.g. "Toleration". */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the name of the finding property that holds the date of the exclusion. */
	public String getBlacklistDateFindingProperty() {
		return propertyPrefix + " date";
	}

	/** Returns the name of the finding property that holds the rationale of the exclusion. */
	public String getBlacklistRationaleFindingProperty() {
		return propertyPrefix + " rationale";
	}

	/** Returns the name of the finding property that holds the user who excluded the finding. */
	public String getTolerationUserFindingProperty() {
		return propertyPrefix + " by";
	}

	/** Returns the name of the finding property that holds the full name of the user who excluded the finding. */
	public String getTolerationUserFullNameFindingProperty() {
		return propertyPrefix + " by (full name)";
	}
}
