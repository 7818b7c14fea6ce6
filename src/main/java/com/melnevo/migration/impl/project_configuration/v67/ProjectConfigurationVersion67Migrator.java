/*
 * Prepares the version 67 project configuration by deleting three metric badge options from
 * connectors whose raw type is in a fixed set. getMigrator computes the migrated JSON immediately
 * and wraps it in a JsonMigratorWithKnownResult, reporting serialization errors as a
 * MigrationException. migrate deserializes the file into a ProjectConfigurationHolder, changes the
 * matching connectors in place and serializes it again.
 */
package com.melnevo.migration.impl.project_configuration.v67;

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
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

/**
 * Removes the metric badge options from connectors that do not support them.
 */
public class ProjectConfigurationVersion67Migrator implements IJsonFileMigrator<Void> {

	/**
	 * The concatenation yields the single entry "Azure DevOps Git". Entries are compared with
	 * Set.contains, so a raw type must match one of them exactly, including case.
	 */
	private static final Set<String> UNSUPPORTED_CONNECTORS = Set.of("Gerrit", "SCM-Manager", "Gitea", "Azure DevOps "
			+ "Git", "Bitbucket Cloud");
	private static final String ADD_METRIC_BADGES_OPTION_NAME = "Add Metric Badges to merge requests";
	private static final String METRIC_THRESHOLD_BADGES_OPTION_NAME = "Badges for Metrics";
	private static final String METRIC_THRESHOLD_GROUP_BADGES_OPTION_NAME = "Badges for Metric Groups";

	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_67;
	}

	@Override
	public @NonNull IJsonMigrator getMigrator(String json, Void context) throws MigrationException {
		try {
			String migratedJson = migrate(json);
			return new JsonMigratorWithKnownResult(migratedJson);
		} catch (JsonSerializationException e) {
			throw new MigrationException(e);
		}
	}

	/**
	 * Performs the actual migration of {@link ProjectConfigurationHolder}
	 */
	private static String migrate(@Language("JSON") String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);

		for (ConnectorConfiguration connector : holder.getConnectors()) {
			// The raw type is checked, and connectors of any other type keep their badge options
			// unchanged.
			if (UNSUPPORTED_CONNECTORS.contains(connector.getRawType())) {
				// All three option names are removed in one call, whether or not each one is
				// present.
				connector.removeOptions(Set.of(ADD_METRIC_BADGES_OPTION_NAME, METRIC_THRESHOLD_BADGES_OPTION_NAME,
						METRIC_THRESHOLD_GROUP_BADGES_OPTION_NAME));
			}
		}

		return JsonUtils.serializeToJSON(holder);
	}
}
