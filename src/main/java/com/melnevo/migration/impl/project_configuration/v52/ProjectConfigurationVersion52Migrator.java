/*
 * Upgrades a project configuration to version 52 by adding a branch setting to each connector's
 * "Add to Jira issues" option, whose value is itself a JSON object stored as a string. Each such
 * option is parsed into a tree and given a "tgaBranchConfig" object with "autoSelectBranch" set to
 * true, then written back as a string. Finally the whole holder is reserialized, and the result is
 * computed when getMigrator is called.
 */
package com.melnevo.migration.impl.project_configuration.v52;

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

import tools.jackson.core.JacksonException;
import tools.jackson.databind.node.ObjectNode;

/** Migrates project configuration properties to version 52. */
public class ProjectConfigurationVersion52Migrator implements IJsonFileMigrator<Void> {

	private static final String ADD_TO_JIRA_ISSUES_OPTION = "Add to Jira issues";

	/** {@inheritDoc} */
	@Override
	public IJsonFileVersion<Void> getHandledVersion() {
		return EProjectConfigurationVersion.PROJECT_CONFIGURATION_VERSION_52;
	}

	/** {@inheritDoc} */
	@Override
	public @NonNull IJsonMigrator getMigrator(String existingConfig, Void context) throws MigrationException {
		try {
			return new JsonMigratorWithKnownResult(migrate(existingConfig));
		} catch (JsonSerializationException | JacksonException e) {
			throw new MigrationException(e);
		}
	}

	private static String migrate(@Language("JSON") String existingConfig)
			throws JsonSerializationException, JacksonException {
		ProjectConfigurationHolder jsonHolder = JsonUtils.deserializeFromJson(existingConfig,
				ProjectConfigurationHolder.class);

		for (ConnectorConfiguration connector : jsonHolder.getConnectors()) {
			String issueUpdateConfigJson = connector.getOptionValue(ADD_TO_JIRA_ISSUES_OPTION);
			// Connectors without this option are left untouched.
			if (issueUpdateConfigJson == null) {
				continue;
			}

			ObjectNode configNode = (ObjectNode) JsonUtils.deserializeFromJson(issueUpdateConfigJson);
			// If issue update configuration is already in new format
			if (configNode.has("tgaBranchConfig")) {
				continue;
			}

			ObjectNode branchConfigNode = JsonUtils.getJsonMapper().createObjectNode();
			branchConfigNode.put("autoSelectBranch", true);
			configNode.set("tgaBranchConfig", branchConfigNode);

			// For example, the value {"a":1} is stored back as
			// {"a":1,"tgaBranchConfig":{"autoSelectBranch":true}}.
			connector.setOptionValue(ADD_TO_JIRA_ISSUES_OPTION,
					JsonUtils.getJsonMapper().writeValueAsString(configNode));
		}

		// The holder is reserialized even when no connector changed.
		return JsonUtils.serializeToJSON(jsonHolder);
	}
}
