/*
 * Provides the Gitea connection for the change synchronizer base class. Unlike the persister,
 * retriever and updater, it overrides getRepositoryConnection rather than
 * createRepositoryConnection and supplies no connection identifier.
 */
package com.melnevo.index.repository.git.gitea;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeSynchronizerRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;

/**
 * Engine that synchronizes the local change storage with the Gitea
 * repository.
 */
public class GiteaChangeSynchronizer extends RepositoryChangeSynchronizerBase {

	@StepParameterObject
	private final GiteaRepositoryConnector connector = new GiteaRepositoryConnector();

	@Override
	protected IChangeSynchronizerRepositoryConnection getRepositoryConnection() throws RepositoryException {
		return this.connector.createConnection(this.getProfilingMonitor(), this, this.getParallelTaskExecutor());
	}

}
