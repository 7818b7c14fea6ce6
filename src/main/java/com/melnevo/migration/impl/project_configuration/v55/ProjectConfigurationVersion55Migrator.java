/*
 * Upgrades a project configuration to version 55 by giving any configuration without a
 * "branchingConfiguration" one that accepts every branch with no start date limit. Unlike the
 * eager migrators, this class is its own IJsonMigrator: getMigrator returns this, and the work
 * runs in migrate. That method works on a raw ObjectNode tree rather than a
 * ProjectConfigurationHolder.
 */
package com.melnevo.migration.impl.project_configuration.v55;

import com.melnevo.core.migration.CustomJsonMigrator;
import com.melnevo.core.migration.IJsonFileMigrator;
import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.IJsonMigrator;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.migration.version.EProjectConfigurationVersion;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.NonNull;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/** Migrates project configuration properties to version 55. */
public class ProjectConfigurationVersion55Migrator implements IJsonFileMigrator<Void>, CustomJsonMigrator {

	private static final String BRANCHING_CONFIGURATION_PROPERTY = "branchingConfiguration";

	private static final String BRANCH_CONFIGURATIONS_PROPERTY = "branchConfigurations";

	private static final String BRANCH_PATTERN_PROPERTY = "branchNamePattern";

	private static final String START_DATE_PROPERTY = "startDate";

	/** {@inheritDoc} */
	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_55;
	}

	/** {@inheritDoc} */
	@Override
	public @NonNull IJsonMigrator getMigrator(String existingConfig, Void context) {
		// The config argument is ignored here; parsing happens only when migrate is invoked on the
		// returned object.
		return this;
	}

	@Override
	public @NonNull @Language("JSON") String migrate(@Language("JSON") String existingConfig) throws MigrationException {
		try {
			ObjectNode projectConfiguration = JsonUtils.deserializeFromJson(existingConfig, ObjectNode.class);

			if (projectConfiguration.has(BRANCHING_CONFIGURATION_PROPERTY)) {
				// An existing branching setup is kept, and the input string is returned unchanged
				// rather than reformatted.
				return existingConfig;
			}

			ObjectNode migratedBranchingConfig = createBranchingConfigurationWithNoRestriction();
			projectConfiguration.set(BRANCHING_CONFIGURATION_PROPERTY, migratedBranchingConfig);

			return JsonUtils.serializeToJSON(projectConfiguration);
		} catch (JsonSerializationException e) {
			// Parse and write failures surface from migrate, not from getMigrator.
			throw new MigrationException(e);
		}
	}

	/**
	 * Builds {"branchConfigurations":[{"branchNamePattern":".*","startDate":"no restriction"}]}, a
	 * single entry whose regex .* matches any branch name.
	 */
	private static ObjectNode createBranchingConfigurationWithNoRestriction() {
		ObjectMapper mapper = JsonUtils.getJsonMapper();
		ObjectNode branchingConfig = mapper.createObjectNode();
		ArrayNode branchConfigurationsArray = mapper.createArrayNode();
		ObjectNode catchAllBranches = mapper.createObjectNode();
		// valueToTree turns the plain strings into text nodes that set can store.
		catchAllBranches.set(BRANCH_PATTERN_PROPERTY, mapper.valueToTree(".*"));
		catchAllBranches.set(START_DATE_PROPERTY, mapper.valueToTree("no restriction"));
		branchConfigurationsArray.add(catchAllBranches);
		branchingConfig.set(BRANCH_CONFIGURATIONS_PROPERTY, branchConfigurationsArray);
		return branchingConfig;
	}
}
