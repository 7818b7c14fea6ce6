/*
 * Cleans up each connector's repository name option by trimming whitespace and then removing
 * slashes from both ends. The JSON is read into a holder, each connector in its list is rewritten,
 * and the holder is written back to JSON, as the other project configuration migrators do.
 * Connectors without the option are left unchanged.
 */
package com.melnevo.migration.impl.project_configuration.v47;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.migration.version.EProjectConfigurationVersion;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.jspecify.annotations.NonNull;

/**
 * Strips leading and trailing forward-slashes from all repository names and trims leading and trailing whitespace.
 */
public class ProjectConfigurationVersion47Migrator implements IJsonFileMigrator<Void> {

	private static final String REPOSITORY_NAME_OPTION_NAME = "Repository name";

	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_47;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String json, Void context) throws MigrationException {
		try {
			return new JsonMigratorWithKnownResult(ProjectConfigurationVersion47Migrator.migrate(json));
		} catch (JsonSerializationException e) {
			// A failure while reading or writing the JSON reaches the caller as a
			// MigrationException.
			throw new MigrationException(e);
		}
	}

	private static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		holder.getConnectors().replaceAll(ProjectConfigurationVersion47Migrator::normalizeRepositoryName);
		return JsonUtils.serializeToJSON(holder);
	}

	private static ConnectorConfiguration normalizeRepositoryName(ConnectorConfiguration connectorConfiguration) {
		String repositoryName = connectorConfiguration.getOptionValue(REPOSITORY_NAME_OPTION_NAME);
		// Null means the option is absent, and calling trim on it would throw.
		if (repositoryName != null) {
			// trim runs first, so " /org/repo/ " becomes "/org/repo/" and then "org/repo". strip
			// removes every leading and trailing slash, so "//a//" becomes "a" and "/" becomes an
			// empty string, not null. Spaces inside the slashes stay: " / a / " ends as " a ".
			connectorConfiguration.setOptionValue(REPOSITORY_NAME_OPTION_NAME, StringUtils.strip(repositoryName.trim(), "/"));
		}
		return connectorConfiguration;
	}
}
