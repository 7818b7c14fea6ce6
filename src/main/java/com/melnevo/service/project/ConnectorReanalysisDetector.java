package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;

/**
 * Decides whether a change of the connectors of a project requires a re-analysis: connectors were added, removed or
 * replaced by another type, or an option declared with {@code changeRequiresReAnalysis} changed its value.
 */
public final class ConnectorReanalysisDetector {

	private ConnectorReanalysisDetector() {
		// utility class
	}

	/** Returns whether going from the old to the new connectors requires a re-analysis of the project. */
	public static boolean connectorsRequireReAnalysis(List<ConnectorDescriptorBase> newConnectors,
			List<ConnectorDescriptorBase> oldConnectors) {
		if (newConnectors.size() != oldConnectors.size()) {
			return true;
		}
		Map<String, ConnectorDescriptorBase> oldConnectorsByIdentifier = new HashMap<>();
		for (ConnectorDescriptorBase oldConnector : oldConnectors) {
			oldConnectorsByIdentifier.put(identifier(oldConnector), oldConnector);
		}
		for (ConnectorDescriptorBase newConnector : newConnectors) {
			ConnectorDescriptorBase oldConnector = oldConnectorsByIdentifier.get(identifier(newConnector));
			if (oldConnector == null || oldConnector.getClass() != newConnector.getClass()
					|| optionsRequireReAnalysis(newConnector, oldConnector)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether an option that requires a re-analysis differs between the two connectors (of one type). */
	private static boolean optionsRequireReAnalysis(ConnectorDescriptorBase newConnector,
			ConnectorDescriptorBase oldConnector) {
		Map<String, ConfigOptionDescriptorBase> oldOptionsByName = new HashMap<>();
		for (ConfigOptionDescriptorBase oldOption : oldConnector.getAllOptions()) {
			oldOptionsByName.put(oldOption.getName(), oldOption);
		}
		for (ConfigOptionDescriptorBase newOption : newConnector.getAllOptions()) {
			if (!newOption.isChangeRequiresReAnalysis()) {
				continue;
			}
			ConfigOptionDescriptorBase oldOption = oldOptionsByName.get(newOption.getName());
			if (oldOption == null
					|| !Objects.equals(newOption.retrieveValueAsString(), oldOption.retrieveValueAsString())) {
				return true;
			}
		}
		return false;
	}

	/** The identifier of the connector, made unique by its type. */
	private static String identifier(ConnectorDescriptorBase connector) {
		return connector.getClass().getName() + ":" + connector.getConnectorIdentifier();
	}
}
