package com.melnevo.migration.analysis_profile.finding;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;

import tools.jackson.databind.node.ObjectNode;

/** Adds a (new) global boolean option with the given value to analysis profiles. */
public class GlobalBooleanOptionAddition implements IJsonMigration {

	/** The name of the option. */
	private final String optionName;

	/** The value of the option. */
	private final boolean value;

	/** Constructor. */
	public GlobalBooleanOptionAddition(String optionName, boolean value) {
		this.optionName = optionName;
		this.value = value;
	}

	@Override
	public void migrateJson(ObjectNode analysisProfile) {
		analysisProfile.withObjectProperty(AnalysisProfileMigrationUtils.OPTIONS_PROPERTY).put(optionName,
				Boolean.toString(value));
	}
}
