package com.melnevo.migration.analysis_profile.finding;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;

import tools.jackson.databind.node.ObjectNode;

/** Renames a global option of analysis profiles, keeping its value. */
public class GlobalOptionReplacement implements IJsonMigration {

	/** The old name of the option. */
	private final String oldOptionName;

	/** The new name of the option. */
	private final String newOptionName;

	/** Constructor. */
	public GlobalOptionReplacement(String oldOptionName, String newOptionName) {
		this.oldOptionName = oldOptionName;
		this.newOptionName = newOptionName;
	}

	/** Returns the old name of the option. */
	public String getOldOptionName() {
		return oldOptionName;
	}

	/** Returns the new name of the option. */
	public String getNewOptionName() {
		return newOptionName;
	}

	@Override
	public void migrateJson(ObjectNode analysisProfile) {
		if (analysisProfile.get(AnalysisProfileMigrationUtils.OPTIONS_PROPERTY) instanceof ObjectNode options
				&& options.has(oldOptionName)) {
			options.set(newOptionName, options.remove(oldOptionName));
		}
	}
}
