/*
 * Holds the fixed list of configuration option deletions for analysis profile version 196, each
 * pairing a rule key with its group. The list is a static constant read by
 * AnalysisProfileVersion196Migrator, so every migration run shares one instance.
 */
package com.melnevo.migration.impl.analysis_profile.v196;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionDeletion;

import java.util.List;

/**
 * Deleted analysis findings as part of a SonarLint update.
 */
public class V196SonarLintUpdate {
	/**
	 * Twenty-nine deletions in total. Twenty-three are Java entries, including the
	 * "excludedResourceTypes (java:S2095)" option next to java:S2095. The remaining six are the
	 * keys S6849, S6854 and S6855, listed once with the "javascript:" prefix and once with the
	 * "typescript:" prefix, all in "Accessibility". Within each prefix the keys are in ascending
	 * order. List.of makes the list unmodifiable, so callers cannot add or remove entries at run
	 * time, and any new deletion has to be added here.
	 */
	public static final List<IJsonMigration> MIGRATIONS = List.of(
			new ConfigurationOptionDeletion("java:S2095", "Resource Leaks"),
			new ConfigurationOptionDeletion("excludedResourceTypes (java:S2095)", "Resource Leaks"),
			new ConfigurationOptionDeletion("java:S2189", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S2222", "Concurrency"),
			new ConfigurationOptionDeletion("java:S2259", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S2583", "Unused Code"),
			new ConfigurationOptionDeletion("java:S2589", "Bad Practice"),
			new ConfigurationOptionDeletion("java:S2637", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S2689", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S2755", "External Entities"),
			new ConfigurationOptionDeletion("java:S3065", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S3516", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S3518", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S3655", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S3824", "Runtime Performance"),
			new ConfigurationOptionDeletion("java:S3958", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S3959", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S4165", "Bad Practice"),
			new ConfigurationOptionDeletion("java:S4449", "Possible Bugs"),
			new ConfigurationOptionDeletion("java:S6373", "External Entities"),
			new ConfigurationOptionDeletion("java:S6374", "External Entities"),
			new ConfigurationOptionDeletion("java:S6376", "External Entities"),
			new ConfigurationOptionDeletion("java:S6377", "External Entities"),
			new ConfigurationOptionDeletion("javascript:S6849", "Accessibility"),
			new ConfigurationOptionDeletion("javascript:S6854", "Accessibility"),
			new ConfigurationOptionDeletion("javascript:S6855", "Accessibility"),
			new ConfigurationOptionDeletion("typescript:S6849", "Accessibility"),
			new ConfigurationOptionDeletion("typescript:S6854", "Accessibility"),
			new ConfigurationOptionDeletion("typescript:S6855", "Accessibility")
	);
}
