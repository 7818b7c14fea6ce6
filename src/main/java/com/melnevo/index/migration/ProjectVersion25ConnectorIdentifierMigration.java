/*
 * Adds an identifier option to every connector in a project configuration given as JSON. migrate
 * deserializes the JSON, replaces each entry of the connector list with the result of
 * migrateConnectorConfiguration and serializes the result back. That method asks getConnectorEnum
 * which connector kind the type name belongs to, picks the option name and default identifier for
 * that kind and rebuilds the configuration with the identifier set. An unknown type name makes the
 * whole migration fail with IllegalArgumentException.
 */
package com.melnevo.index.migration;

import com.melnevo.migration.project_configuration.ProjectConfigurationHolder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.IConnectorEnum;

import java.util.Optional;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * String-based migration adding an identifier option to all connector configurations.
 */
public class ProjectVersion25ConnectorIdentifierMigration {

	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder configuration = JsonUtils.deserializeFromJson(json,
				ProjectConfigurationHolder.class);
		configuration.connectors.replaceAll(ProjectVersion25ConnectorIdentifierMigration::migrateConnectorConfiguration);

		return JsonUtils.serializeToJSON(configuration);
	}

	private static ConnectorConfiguration migrateConnectorConfiguration(
			ConnectorConfiguration connectorConfiguration) {
		String newOptionName;
		String identifierValue;
		// The kind decides both the option name and the default identifier; a type name matching
		// no enum throws here, before any option is touched.
		IConnectorEnum<?> connectorEnum = getConnectorEnum(connectorConfiguration.getType());
		if (connectorEnum instanceof ERepositoryConnector) {
			newOptionName = "Repository identifier";
			identifierValue = "repository1";
		} else if (connectorEnum instanceof EIssueTracker) {
			newOptionName = "Issue Connector identifier";
			identifierValue = "issues1";
		} else if (connectorEnum instanceof ERequirementsManagementTool) {
			newOptionName = "Requirements Connector identifier";
			identifierValue = "requirements1";
		} else {
			throw new IllegalArgumentException(String.format("Unknown IConnectorEnum \"%s\"", connectorEnum.getClass()));
		}
		// An identifier already present is kept, so a second run leaves it unchanged: an issue
		// tracker with no identifier gets "issues1", one that already holds "issues2" keeps it.
		String identifier = Optional.ofNullable(connectorConfiguration.getOptionValue(newOptionName))
				.orElse(identifierValue);

		ConnectorConfiguration newConnectorConfiguration = new ConnectorConfiguration(connectorConfiguration.getType(),
				newOptionName);
		// Every old option is copied over before the identifier is written, so the identifier wins
		// if the old configuration carried the same option.
		for (String option : connectorConfiguration.getOptionNames()) {
			newConnectorConfiguration.setOptionValue(option, connectorConfiguration.getOptionValue(option));
		}
		newConnectorConfiguration.setOptionValue(newOptionName, identifier);
		return newConnectorConfiguration;
	}

	/**
	 * All three connector enum types have different constants, search among all of them.
	 */
	private static IConnectorEnum<?> getConnectorEnum(String connectorName) {
		// The lookup tries repository connectors, then requirements tools, then issue trackers,
		// and returns the first match; the issue tracker result is wrapped in ofNullable because
		// that lookup yields a possibly null value rather than an Optional.
		return Optional.<IConnectorEnum<?>>ofNullable(
				ERepositoryConnector.findByReadableName(connectorName).orElse(null))
				.or(() -> ERequirementsManagementTool.findByReadableName(connectorName))
				.or(() -> Optional.ofNullable(EIssueTracker.findByReadableName(connectorName)))
				.orElseThrow(() -> new IllegalArgumentException(String.format("Unknown connector type \"%s\"", connectorName)));
	}
}
