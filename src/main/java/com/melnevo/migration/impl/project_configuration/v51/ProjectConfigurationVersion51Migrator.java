/*
 * Upgrades a stored project configuration to version 51 by deleting connector options that no
 * longer apply to certain connector types. getMigrator parses the JSON into a
 * ProjectConfigurationHolder and checks each connector's raw type against three type sets,
 * removing the matching options. It then reserializes the whole holder and hands the finished
 * string to a JsonMigratorWithKnownResult, so all the work happens at the moment the migrator is
 * requested.
 */
package com.melnevo.migration.impl.project_configuration.v51;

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

/** Migrates project configuration properties to version 51. */
public class ProjectConfigurationVersion51Migrator implements IJsonFileMigrator<Void> {

	/**
	 * Connector types that lose "Path suffix"; GitLab appears only in this set, so a GitLab
	 * connector keeps its SSH key and build job options.
	 */
	private static final Set<String> CONNECTOR_TYPES_WITHOUT_PATH_SUFFIX = Set.of("GitHub", "Bitbucket Cloud", "GitLab",
			"Azure DevOps Git", "Gitea", "Bitbucket Data Center (On-Premise)", "SCM-Manager",
			"Artificial Merge Request Connector");

	private static final Set<String> CONNECTOR_TYPES_WITHOUT_SSH_KEY = Set.of("Artificial Merge Request Connector",
			"SCM-Manager", "Bitbucket Data Center (On-Premise)", "Gitea", "Azure DevOps Git", "GitHub",
			"Bitbucket Cloud");

	/**
	 * This is the smallest of the three sets: GitHub, GitLab and Bitbucket Data Center keep their
	 * build job and polling options. A Gitea connector is in all three sets, so it loses all five
	 * options.
	 */
	private static final Set<String> CONNECTOR_TYPES_WITHOUT_BUILD_COMPLETENESS = Set
			.of("Artificial Merge Request Connector", "SCM-Manager", "Gitea", "Azure DevOps Git", "Bitbucket Cloud");

	/** {@inheritDoc} */
	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_51;
	}

	/** {@inheritDoc} */
	@Override
	public @NonNull IJsonMigrator getMigrator(String existingConfig, Void context) throws MigrationException {
		try {
			return new JsonMigratorWithKnownResult(migrate(existingConfig));
		} catch (JsonSerializationException e) {
			// Parse or write errors reach the caller as MigrationException.
			throw new MigrationException(e);
		}
	}

	private static String migrate(@Language("JSON") String existingConfig) throws JsonSerializationException {
		ProjectConfigurationHolder jsonHolder = JsonUtils.deserializeFromJson(existingConfig,
				ProjectConfigurationHolder.class);

		for (ConnectorConfiguration connector : jsonHolder.getConnectors()) {
			// The three checks are independent, so one connector can lose options from several
			// groups in a single pass.
			if (CONNECTOR_TYPES_WITHOUT_PATH_SUFFIX.contains(connector.getRawType())) {
				connector.removeOption("Path suffix");
			}
			if (CONNECTOR_TYPES_WITHOUT_SSH_KEY.contains(connector.getRawType())) {
				connector.removeOption("SSH Private Key ID");
			}
			if (CONNECTOR_TYPES_WITHOUT_BUILD_COMPLETENESS.contains(connector.getRawType())) {
				connector.removeOption("Included build jobs");
				connector.removeOption("Excluded build jobs");
				connector.removeOption("Build polling interval");
			}
		}
		return JsonUtils.serializeToJSON(jsonHolder);
	}
}
