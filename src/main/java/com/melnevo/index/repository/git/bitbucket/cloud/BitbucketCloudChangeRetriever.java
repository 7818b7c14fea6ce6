/*
 * Bitbucket Cloud variant of the vote-supporting change retriever. It plugs a connection built by
 * its connector, and that connector's identifier, into the base retriever.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeRetrieverRepositoryConnection;
import com.melnevo.index.repository.git.VoteSupportingRepositoryChangeRetrieverBase;

/**
 * Retrieves changes from remote repositories.
 */
public class BitbucketCloudChangeRetriever extends VoteSupportingRepositoryChangeRetrieverBase {

	@StepParameterObject
	private final BitbucketCloudRepositoryConnector connector = new BitbucketCloudRepositoryConnector();

	@Override
	protected IChangeRetrieverRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The connection comes from the same connector that the identifier below reads, so both
		// describe one configured repository.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		// Read from the connector's base parameters instead of being stored here, so it always
		// follows what those parameters hold.
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
