/*
 * Supplies the vote-supporting retriever base class with a Gitea connection and its identifier.
 * Both come from a single GiteaRepositoryConnector whose parameters the step framework fills
 * through the @StepParameterObject field.
 */
package com.melnevo.index.repository.git.gitea;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeRetrieverRepositoryConnection;
import com.melnevo.index.repository.git.VoteSupportingRepositoryChangeRetrieverBase;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Fetches commit info and further commit metadata from Gitea.
 */
public class GiteaChangeRetriever extends VoteSupportingRepositoryChangeRetrieverBase {

	@StepParameterObject
	private final GiteaRepositoryConnector connector = new GiteaRepositoryConnector();

	@Override
	protected IChangeRetrieverRepositoryConnection createRepositoryConnection()
			throws RepositoryException, StorageException {
		// A new connection is built on each call from this step, its profiling monitor and its
		// parallel task executor.
		return this.connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return this.connector.getBaseParameters().getConnectionIdentifier();
	}
}
