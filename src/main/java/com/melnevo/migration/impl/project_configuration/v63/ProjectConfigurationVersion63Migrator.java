/*
 * Removes four obsolete options from each connector whose raw type equals the readable name of
 * EIssueTracker.RADAR, and gives such connectors a Radar Query ID option when they have none.
 * getMigrator runs the rewrite eagerly through migrate, which deserializes the holder, edits
 * connectors in place and serializes it back; serialization errors surface as a
 * MigrationException.
 */
package com.melnevo.migration.impl.project_configuration.v63;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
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
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/**
 * Migrator, that removes non-used Radar options from the json and sets a default value for the new Radar Query ID option.
 */
public class ProjectConfigurationVersion63Migrator implements IJsonFileMigrator<Void> {

	private static final String RADAR_QUERY_ID_OPTION_IDENTIFIER = "Radar Query ID";

	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_63;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String serializedContent, Void context) throws MigrationException {
		try {
			return new JsonMigratorWithKnownResult(migrate(serializedContent));
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	private static String migrate(@Language("JSON") String serializedContent) throws JsonSerializationException {
		ProjectConfigurationHolder configurationHolder =
				JsonUtils.deserializeFromJson(serializedContent, ProjectConfigurationHolder.class);

		for (ConnectorConfiguration connector : configurationHolder.getConnectors()) {
			// The match depends on that enum's readable name, compared exactly. Connectors with
			// any other raw type, or a null one, are left entirely untouched.
			if (!EIssueTracker.RADAR.getReadableName().equals(connector.getRawType())) {
				continue;
			}

			connector.removeOptions(
					Set.of("Components", "Component Bundles", "Component Bundle Groups", "Keywords"));

			var currentValue = connector.getOptionValue(RADAR_QUERY_ID_OPTION_IDENTIFIER);
			// Only a missing option is filled in; a value that is already stored, even an empty
			// one, is kept, so an existing query ID is never overwritten.
			if (currentValue == null) {
				connector.setOptionValue(RADAR_QUERY_ID_OPTION_IDENTIFIER, "");
			}
		}

		return JsonUtils.serializeToJSON(configurationHolder);
	}
}
