/*
 * For connectors of the server type only, moves the two detailed line comment options to their new
 * names. Each new option takes the old option's value, or a default when the old option is absent,
 * and the old names are then removed. Connectors of other types pass through unchanged. The JSON
 * is read into a holder, the connector list is rewritten in place, and the holder is written back
 * to JSON. Errors from reading or writing the JSON are wrapped in MigrationException.
 */
package com.melnevo.migration.impl.project_configuration.v48;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.JsonMigratorWithKnownResult;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.migration.version.EProjectConfigurationVersion;

import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.jspecify.annotations.NonNull;

/**
 * Renames the detailed line comment options, keeping their values or falling back to the defaults.
 * These code insight options are specific to Bitbucket Server (On-Premise).
 */
public class ProjectConfigurationVersion48Migrator implements IJsonFileMigrator<Void> {

	private static final String OLD_PULL_REQUEST_COMMENTS_OPTION_NAME = "Add Detailed Line Comments For Findings as Pull Request Comments";
	private static final String OLD_CODE_INSIGHTS_REPORT_COMMENTS_OPTION_NAME = "Add Detailed Line Comments For Findings as Code Insights Report";

	private static final String NEW_PULL_REQUEST_COMMENTS_OPTION_NAME = "Add Detailed Line Comments For Findings and Test Gaps as Pull Request Comments";
	private static final String NEW_CODE_INSIGHTS_REPORT_COMMENTS_OPTION_NAME = "Add Detailed Line Comments For Findings and Test Gaps as Code Insights Report";

	/**
	 * These defaults are used only when the old option is missing, and they are stored as the
	 * strings "false" and "true".
	 */
	private static final boolean PULL_REQUEST_COMMENTS_DEFAULT = false;
	private static final boolean CODE_INSIGHTS_REPORT_COMMENTS_DEFAULT = true;
	private static final String BITBUCKET_SERVER_CONNECTOR_TYPE = "Bitbucket Server (On-Premise)";

	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_48;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String json, Void context) throws MigrationException {
		try {
			return new JsonMigratorWithKnownResult(migrate(json));
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	private static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		holder.getConnectors()
				.replaceAll(ProjectConfigurationVersion48Migrator::migrateConnectorConfiguration);
		return JsonUtils.serializeToJSON(holder);
	}

	private static ConnectorConfiguration migrateConnectorConfiguration(
			ConnectorConfiguration connectorConfiguration) {
		// The constant comes first in the comparison, so a connector with a null raw type simply
		// does not match and is skipped.
		if (BITBUCKET_SERVER_CONNECTOR_TYPE.equals(connectorConfiguration.getRawType())) {
			// If the old pull request option is absent, the new option is written as "false";
			// otherwise its old text is copied unchanged.
			connectorConfiguration.setOptionValue(NEW_PULL_REQUEST_COMMENTS_OPTION_NAME,
					Optional.ofNullable(connectorConfiguration.getOptionValue(OLD_PULL_REQUEST_COMMENTS_OPTION_NAME))
							.orElse(Boolean.toString(PULL_REQUEST_COMMENTS_DEFAULT)));

			// Likewise, a missing old code insights option becomes "true" under the new name.
			connectorConfiguration.setOptionValue(NEW_CODE_INSIGHTS_REPORT_COMMENTS_OPTION_NAME,
					Optional.ofNullable(
									connectorConfiguration.getOptionValue(OLD_CODE_INSIGHTS_REPORT_COMMENTS_OPTION_NAME))
							.orElse(Boolean.toString(CODE_INSIGHTS_REPORT_COMMENTS_DEFAULT)));

			// Both old values are read before this removal; removing them first would make both
			// lookups return null and replace the user's settings with the defaults.
			connectorConfiguration.removeOptions(Set.of(
					OLD_PULL_REQUEST_COMMENTS_OPTION_NAME,
					OLD_CODE_INSIGHTS_REPORT_COMMENTS_OPTION_NAME
			));
		}

		// Matching connectors are changed in place and returned as the same instance.
		return connectorConfiguration;
	}
}
