package com.melnevo.core.analysis.configuration.model;

import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The connectors of a project configuration that changed and must therefore be validated, by connector identifier.
 *
 * @param changedConnectorIdentifiers the identifiers of the changed connectors, or null if all connectors changed
 */
public record ConnectorChangeSet(@Nullable Set<String> changedConnectorIdentifiers) {

	/** The change set in which all connectors changed. */
	public static final ConnectorChangeSet ALL_CONNECTORS_CHANGED = new ConnectorChangeSet(null);

	/** Returns whether the connector with the given identifier changed and must be validated. */
	public boolean requiresValidation(String connectorIdentifier) {
		return changedConnectorIdentifiers == null || changedConnectorIdentifiers.contains(connectorIdentifier);
	}
}
