/*
 * Fills in a default for the "Enable Coverage of Changes Badge" option on connectors whose raw
 * type is GitLab. getMigrator wraps the result of migrate, which deserializes the configuration
 * JSON into a ProjectConfigurationHolder, updates the connectors in place and serializes the
 * holder again. A JsonSerializationException is rethrown as MigrationException.
 */
package com.melnevo.migration.impl.project_configuration.v60;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.migration.version.EProjectConfigurationVersion;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/**
 * Migrates a v59 project config to a v60 project config.
 *
 * <p>
 * This migration changes the {@code Enable Coverage of Changes Badge} option to be set to false by default for Gitlab
 * connectors, if it was set to null.
 */
public class ProjectConfigurationVersion60Migrator implements IJsonFileMigrator<Void> {

	/**
	 * Package-private, so code in the same package can use the same option key.
	 */
	static final String ENABLE_COVERAGE_OPTION_NAME = "Enable Coverage of Changes Badge";

	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_60;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String json, Void context)
			throws MigrationException {
		try {
			return new JsonMigratorWithKnownResult(migrate(json));
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	private static @Language("JSON") String migrate(@Language("JSON") String json) throws JsonSerializationException {
		ProjectConfigurationHolder projectConfigurationHolder = JsonUtils.deserializeFromJson(json,
				ProjectConfigurationHolder.class);

		for (ConnectorConfiguration connector : projectConfigurationHolder.getConnectors()) {
			var option = connector.getOptionValue(ENABLE_COVERAGE_OPTION_NAME);
			// Only a missing value is replaced. A GitLab connector set to "true" keeps it, and one
			// without the option gets the string "false". The raw type comparison is exact and
			// case-sensitive, so "Gitlab" or "gitlab" would not match.
			if (connector.getRawType().equals("GitLab") && option == null) {
				connector.setOptionValue(ENABLE_COVERAGE_OPTION_NAME, "false");
			}
		}

		// The holder is serialized even when no connector changed, so the migrator returns a full
		// document in every case.
		return JsonUtils.serializeToJSON(projectConfigurationHolder);
	}

}
