package com.melnevo.core.analysis.configuration.model.connectors;

/**
 * Marks connector descriptors whose connectors build a commit tree of the connected repository.
 */
public interface ICommitTreeConnectorDescriptor {
	// marker
}
