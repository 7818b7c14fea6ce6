package com.melnevo.migration.analysis_profile.finding;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;

import tools.jackson.databind.node.ObjectNode;

/** Removes a global option of analysis profiles. */
public class GlobalOptionDeletion implements IJsonMigration {

	/** The name of the removed option. */
	private final String optionName;

	/** Constructor. */
	public GlobalOptionDeletion(String optionName) {
		this.optionName = optionName;
	}

	/** Returns the name of the removed option. */
	public String getOptionName() {
		return optionName;
	}

	@Override
	public void migrateJson(ObjectNode analysisProfile) {
		if (analysisProfile.get(AnalysisProfileMigrationUtils.OPTIONS_PROPERTY) instanceof ObjectNode options) {
			options.remove(optionName);
		}
	}
}
