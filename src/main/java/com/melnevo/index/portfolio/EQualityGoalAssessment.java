package com.melnevo.index.portfolio;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The assessment of a quality goal state.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EQualityGoalAssessment {

	/** The criteria is met. */
	CRITERIA_MET("Criteria is met", "Quality goal has been met", "check"),

	/** The criteria is not met. */
	CRITERIA_NOT_MET("Criteria not met", "Quality goal hasn't been met", "remove"),

	/** The criteria state is not unambiguous and requires a manual pass. */
	CUSTOM("Custom", "Quality goal assessment isn't clear or lack information", "exclamation"),

	/** No assessment could be made. */
	UNKNOWN("Unknown", "Quality goal is not set, or project is not live.", "question");

	/**
	 * Each constant carries a readable name, a description and an icon name.
	 */
	public final String readableName;
	private final String description;
	private final String iconName;

	/**
	 * The stored data is part of backups, so renaming constants affects restoring older backups.
	 */
	EQualityGoalAssessment(String readableName, String description, String iconName) {
		this.readableName = readableName;
		this.description = description;
		this.iconName = iconName;
	}

	public String getDescription() {
		return description;
	}

	public String getReadableName() {
		return readableName;
	}

	public String getIconName() {
		return iconName;
	}
}
