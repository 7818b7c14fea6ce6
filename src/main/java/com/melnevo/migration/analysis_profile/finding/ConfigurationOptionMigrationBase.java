package com.melnevo.migration.analysis_profile.finding;

import java.util.List;

import org.jspecify.annotations.Nullable;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.analysis_profile.AnalysisProfileMigrationUtils;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Base class of the migrations of an option (e.g. the enablement of a check or a check option) of the analysis groups
 * of a given name in an analysis profile. The migration is applied to each such group that sets the option.
 */
public abstract class ConfigurationOptionMigrationBase implements IJsonMigration {

	/** How to handle an option that already has another value where a migration writes it. */
	public enum EConflictResolutionStrategy {

		/** The migration fails. */
		FAIL,

		/** The migrated value overwrites the existing one. */
		OVERWRITE
	}

	/** The name of the migrated option. */
	protected final String oldOptionName;

	/** The name of the analysis groups whose option is migrated. */
	protected final String oldGroupName;

	/** The options of the analysis group currently migrated (only set during {@link #doMigrateJson(ObjectNode)}). */
	protected @Nullable ObjectNode options;

	/** The quality indicator of the analysis group currently migrated (only set during the migration). */
	protected @Nullable ObjectNode qualityIndicator;

	/** Constructor. */
	protected ConfigurationOptionMigrationBase(String oldOptionName, String oldGroupName) {
		this.oldOptionName = oldOptionName;
		this.oldGroupName = oldGroupName;
	}

	/** Returns the name of the migrated option. */
	public String getOldOptionName() {
		return oldOptionName;
	}

	/** Returns the name of the analysis groups whose option is migrated. */
	public String getOldGroupName() {
		return oldGroupName;
	}

	@Override
	public void migrateJson(ObjectNode analysisProfile) throws MigrationException {
		for (JsonNode indicator : analysisProfile.path(AnalysisProfileMigrationUtils.QUALITY_INDICATORS_PROPERTY)) {
			for (JsonNode group : List.copyOf(indicator.path(AnalysisProfileMigrationUtils.GROUPS_PROPERTY).values())) {
				if (oldGroupName.equals(group.path(AnalysisProfileMigrationUtils.NAME_PROPERTY).asString())
						&& group.get(AnalysisProfileMigrationUtils.OPTIONS_PROPERTY) instanceof ObjectNode groupOptions
						&& groupOptions.has(oldOptionName)) {
					options = groupOptions;
					qualityIndicator = (ObjectNode) indicator;
					try {
						doMigrateJson(analysisProfile);
					} finally {
						options = null;
						qualityIndicator = null;
					}
				}
			}
		}
	}

	/**
	 * Migrates the option in the analysis group whose {@link #options} are set (and which sets the option) of the given
	 * profile.
	 */
	protected abstract void doMigrateJson(ObjectNode analysisProfile) throws MigrationException;

	/** Removes the given option from the analysis group currently migrated. */
	protected void removeOption(String optionName) {
		if (options != null) {
			options.remove(optionName);
		}
	}
}
