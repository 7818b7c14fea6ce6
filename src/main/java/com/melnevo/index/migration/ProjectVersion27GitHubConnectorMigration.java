/*
 * Fills the "GitHub Server URL" option of GitHub repository and issue tracker connectors in two
 * phases. migrate works on the project configuration JSON, where server settings are not yet at
 * hand, and writes a placeholder into that option of every GitHub connector, replacing any
 * existing value. replacePlaceHolderWithURL has to be called afterwards with the server option
 * index and swaps the placeholder for a real server URL.
 */
package com.melnevo.index.migration;

import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.google.common.collect.Lists;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.util.List;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * String-based migration adding the "GitHub Server URL" option to all github connectors
 */
public class ProjectVersion27GitHubConnectorMigration {

	/**
	 * Marker value that replacePlaceHolderWithURL looks for; it stays in the configuration when no
	 * GitHub server option exists.
	 */
	private static final String URL_PLACEHOLDER = "github.url.backup";

	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder configuration = JsonUtils.deserializeFromJson(json,
				ProjectConfigurationHolder.class);

		for (ConnectorConfiguration config : configuration.connectors) {
			var githubTypeIds = Lists.newArrayList(ERepositoryConnector.GITHUB.getReadableName(),
					EIssueTracker.GITHUB_APP_BASED.getReadableName());
			// Connector types are matched by their readable names, the same names used to look
			// connectors up in replacePlaceHolderWithURL.
			if (githubTypeIds.contains(config.getType())) {
				config.setOptionValue("GitHub Server URL", URL_PLACEHOLDER);
			}
		}

		return JsonUtils.serializeToJSON(configuration);
	}

	/**
	 * Now that the server configuration is available. List all configured github server options and replace the
	 * {@link #URL_PLACEHOLDER} of all github connectors with the first server option. If there are none, leave
	 * the placeholder.
	 */
	public static void replacePlaceHolderWithURL(ServerOptionIndex serverOptionIndex,
			ProjectConfiguration configuration) throws StorageException {
		List<GitHubApplicationDescription> serverOptions =
				CollectionUtils.map(ServerOptionRegistry.getServerMultiOptionAll(ESsoAuthenticatorType
														 .GITHUB.getOptionId(), serverOptionIndex).values(),
						appDescription -> (GitHubApplicationDescription) appDescription);
		if (serverOptions.isEmpty()) {
			return;
		}
		// Only the first description, in the order the option map yields its values, is used, so
		// every matched GitHub connector receives the same server URL.
		GitHubApplicationDescription applicationDescription = serverOptions.get(0);

		List<ConnectorConfiguration> configurations =
				configuration.getConnectorsByName(EIssueTracker.GITHUB_APP_BASED.getReadableName());
		configurations.addAll(configuration.getConnectorsByName(ERepositoryConnector.GITHUB.getReadableName()));
		for (ConnectorConfiguration config : configurations) {
			// Only values still equal to the placeholder are replaced, so a URL already set to
			// something else is left alone.
			if (URL_PLACEHOLDER.equals(config.getOptionValue("GitHub Server URL"))) {
				config.setOptionValue("GitHub Server URL", applicationDescription.serverUrl);
			}
		}
	}

}
