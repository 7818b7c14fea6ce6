/*
 * Rewrites each connector's partition pattern option to a new pattern, but only when it still
 * holds one of two earlier default patterns, so a pattern a user changed is kept. getMigrator runs
 * migrate at once: the JSON is read into a ProjectConfigurationHolder, each connector is updated
 * in its place in the list, and the holder is written back to JSON. That finished text goes into a
 * JsonMigratorWithKnownResult, and a JsonSerializationException is turned into a
 * MigrationException.
 */
package com.melnevo.migration.impl.project_configuration.v46;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.migration.version.EProjectConfigurationVersion;

import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.jspecify.annotations.NonNull;

/**
 * Replaces the previous default configuration value of the Partition Pattern option in all
 * connectors with the new default value.
 */
public class ProjectConfigurationVersion46Migrator implements IJsonFileMigrator<Void> {

	private static final String PARTITION_PATTERN_OPTION_NAME = "Partition Pattern";
	/**
	 * Values are compared as exact strings, so a pattern that differs by even one space counts as
	 * changed by the user and is left alone.
	 */
	private static final Set<String> PREVIOUS_DEFAULT_PARTITION_PATTERN_VALUE = Set.of(
			"\\.(sci)$|^coverage/.*([$]).*\\.scov$|^coverage/.*\\.(scov)$",
			"\\.(sci)$|^coverage/.*\\.(scov)$"
	);

	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_46;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String json, Void context) throws MigrationException {
		try {
			// The migration runs here rather than later, so the returned migrator already holds
			// the final JSON.
			return new JsonMigratorWithKnownResult(ProjectConfigurationVersion46Migrator.migrate(json));
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	private static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		// replaceAll stores each returned connector back at its index; the helper returns the same
		// object it was given, after changing it.
		holder.getConnectors().replaceAll(ProjectConfigurationVersion46Migrator::replacePartitionPatternDefaultValue);
		return JsonUtils.serializeToJSON(holder);
	}

	private static ConnectorConfiguration replacePartitionPatternDefaultValue(ConnectorConfiguration connectorConfiguration) {
		String value = connectorConfiguration.getOptionValue(PARTITION_PATTERN_OPTION_NAME);
		// The null check is needed because the immutable Set.of throws NullPointerException on
		// contains(null), and a connector without the option returns null here.
		if (value != null && PREVIOUS_DEFAULT_PARTITION_PATTERN_VALUE.contains(value)) {
			// This differs from the first old default only in that the character class before
			// ".scov" accepts '%' as well as '$'; a connector holding the second, shorter old
			// default also ends up with this value.
			connectorConfiguration.setOptionValue(PARTITION_PATTERN_OPTION_NAME, "\\.(sci)$|^coverage/.*([%$]).*\\.scov$|^coverage/.*\\.(scov)$");
		}
		return connectorConfiguration;
	}
}
