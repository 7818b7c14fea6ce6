package com.melnevo.core.analysis.configuration.model.connectors;

/**
 * Marks issue tracker connector descriptors whose trackers support creating issues (e.g. from findings).
 */
public interface IIssueCreatingIssueTrackerConnectorDescriptor {
	// marker
}
