package com.melnevo.migration.analysis_profile.finding;

import tools.jackson.databind.node.ObjectNode;

/** Removes an option (e.g. of a check that no longer exists) from the analysis groups of a given name. */
public class ConfigurationOptionDeletion extends ConfigurationOptionMigrationBase {

	/** Constructor. */
	public ConfigurationOptionDeletion(String optionName, String groupName) {
		super(optionName, groupName);
	}

	@Override
	protected void doMigrateJson(ObjectNode analysisProfile) {
		removeOption(oldOptionName);
	}
}
