/*
 * Bitbucket Cloud variant of the change synchronizer. Unlike the persister, retriever and content
 * updater, it overrides only the connection getter and supplies no identifier.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeSynchronizerRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;

/**
 * Synchronizes changes from remote repositories.
 */
public class BitbucketCloudChangeSynchronizer extends RepositoryChangeSynchronizerBase {

	@StepParameterObject
	private final BitbucketCloudRepositoryConnector connector = new BitbucketCloudRepositoryConnector();

	@Override
	protected IChangeSynchronizerRepositoryConnection getRepositoryConnection() throws RepositoryException {
		// Despite the getter name, every call builds a new connection, because the connector
		// constructs a fresh GitRepositoryConnection each time.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}
}
