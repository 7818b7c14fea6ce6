/*
 * Lists the quality goals a project can have, each with a display name, a description and a
 * numeric rank used for sorting in the portfolio. Lookup by display name ignores case, and
 * toString gives the lower-cased constant name.
 */
package com.melnevo.index.portfolio;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.js_export.NotExported;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Quality goals of a project. The enums should be in ascending order of project
 * restrictions.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EQualityGoal {
	QG1("No Goal", "Project has no quality goal.", 1),
	QG2("Preserving", "No new findings.", 2),
	QG3("Improving", "No new findings and no findings in modified code.", 3),
	QG4("Perfective", "No findings in the codebase.", 4),
	/**
	 * NOT_SET is declared last but has rank 0, so sorting by getRank puts it before QG1, while
	 * ordinal order puts it after QG4.
	 */
	NOT_SET("Not Set", "Quality goal not set or undefined.", 0);

	private final String readableName;
	private final String description;
	/** Rank is used for sorting enums in the Portfolio. */
	@NotExported
	private final int rank;

	EQualityGoal(String readableName, String description, int rank) {
		this.readableName = readableName;
		this.description = description;
		this.rank = rank;
	}

	public String getReadableName() {
		return readableName;
	}

	public String getDescription() {
		return description;
	}

	public int getRank() {
		return rank;
	}

	/**
	 * Returns the first constant whose readable name matches ignoring case, e.g. "improving" gives
	 * QG3; an unmatched or null name yields null, because equalsIgnoreCase returns false for null.
	 */
	public static @Nullable EQualityGoal fromReadableName(String readableName) {
		for (EQualityGoal qualityGoal : values()) {
			if (qualityGoal.getReadableName().equalsIgnoreCase(readableName)) {
				return qualityGoal;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		// Gives for example "qg3" or "not_set", not the readable name such as "Improving".
		return name().toLowerCase();
	}
}
