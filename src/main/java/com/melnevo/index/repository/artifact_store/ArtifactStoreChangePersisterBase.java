/*
 * Opens repository connections for artifact-store persisters by delegating to a connector that
 * subclasses supply. The project's stored configuration is pushed into the connector's repository
 * info first, then the connection is created with this persister's profiling monitor, itself and
 * the parallel executor; the connection identifier is read from the connector's base parameters.
 */
package com.melnevo.index.repository.artifact_store;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.solmerio.engine.persistence.store.StorageException;

public abstract class ArtifactStoreChangePersisterBase extends RepositoryChangePersisterBase {

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException, StorageException {
		// This runs before createConnection, so the current configuration is already in the
		// repository info when the connection is built.
		getConnector().getRepositoryInfo()
				.setProjectConfiguration(projectMetaIndex.getValue(ProjectConfiguration.class));

		return getConnector().createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return getConnector().getBaseParameters().getConnectionIdentifier();
	}

	/** Returns the connector the persister will use to download the branch's artifacts from the artifact store. */
	protected abstract ArtifactStoreRepositoryConnectorBase<?, ?, ?> getConnector();

}
