/*
 * Bitbucket Server variant of the vote-supporting change retriever: the base class does the
 * retrieval, and this subclass supplies the connection and its identifier from one connector
 * configured through step parameters.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeRetrieverRepositoryConnection;
import com.melnevo.index.repository.git.VoteSupportingRepositoryChangeRetrieverBase;

public class BitbucketServerChangeRetriever extends VoteSupportingRepositoryChangeRetrieverBase {

	/**
	 * Shared by both overrides, so the identifier always matches the connection the base class
	 * retrieves changes from.
	 */
	@StepParameterObject
	private final BitbucketServerRepositoryConnector connector = new BitbucketServerRepositoryConnector();

	@Override
	protected IChangeRetrieverRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
