package com.melnevo.index.merge_request.webhook_health;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

/**
 * Connectors that support CCP webhook health monitoring.
 */
public enum EWebhookMonitoredConnector {
	/**
	 * Every connector currently expects the same two event types; the set is kept per connector so
	 * they can diverge.
	 */
	ARTIFICIAL_MERGE_REQUEST(ERepositoryConnector.ARTIFICIAL_MERGE_REQUEST,
			EnumSet.of(ECcpWebhookEventType.PUSH_EVENT, ECcpWebhookEventType.MERGE_REQUEST_EVENT)),
	BITBUCKET_SERVER(ERepositoryConnector.BITBUCKET_SERVER,
			EnumSet.of(ECcpWebhookEventType.PUSH_EVENT, ECcpWebhookEventType.MERGE_REQUEST_EVENT)),
	SCM_MANAGER(ERepositoryConnector.SCM_MANAGER,
			EnumSet.of(ECcpWebhookEventType.PUSH_EVENT, ECcpWebhookEventType.MERGE_REQUEST_EVENT));

	private final ERepositoryConnector connectorType;
	private final EnumSet<ECcpWebhookEventType> expectedEventTypes;

	EWebhookMonitoredConnector(ERepositoryConnector connectorType, EnumSet<ECcpWebhookEventType> expectedEventTypes) {
		this.connectorType = connectorType;
		this.expectedEventTypes = expectedEventTypes;
	}

	/**
	 * Returns the monitored connector for the given connector type, or
	 * empty if the type is not monitored.
	 */
	public static Optional<EWebhookMonitoredConnector> fromConnectorType(ERepositoryConnector connectorType) {
		// Linear scan over the constants; the first match wins, so each repository connector
		// should appear only once.
		for (EWebhookMonitoredConnector monitored : values()) {
			if (monitored.connectorType == connectorType) {
				return Optional.of(monitored);
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the webhook event types expected for this connector.
	 */
	public Set<ECcpWebhookEventType> getExpectedEventTypes() {
		// Returns the enum's own mutable EnumSet, so a caller that modifies it changes the set for
		// all users.
		return expectedEventTypes;
	}
}
