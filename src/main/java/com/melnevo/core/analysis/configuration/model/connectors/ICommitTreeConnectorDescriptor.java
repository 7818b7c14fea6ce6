package com.melnevo.core.analysis.configuration.model.connectors;

import org.solmerio.engine.index.repository.base.CommitTreeConnectorDescriptor;

/**
 * Marks connector descriptors whose connectors build a commit tree of the connected repository (the commit tree's
 * name, default branch and branch transformation are those of {@link CommitTreeConnectorDescriptor}).
 */
public interface ICommitTreeConnectorDescriptor extends CommitTreeConnectorDescriptor {
	// marker
}
