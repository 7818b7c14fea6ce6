/*
 * Bitbucket Cloud variant of the content updater. It retrieves repository content over a
 * connection built by its own connector, authenticated with a token for the workspace's app
 * installation.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;

/**
 * Retrieves content from remote repositories.
 */
public class BitbucketCloudContentUpdater extends RepositoryContentUpdaterBase {

	@StepParameterObject
	private final BitbucketCloudRepositoryConnector connector = new BitbucketCloudRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Each call yields a new connection whose credentials are looked up again through the
		// installation index.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		// Taken from the connector's base parameters, matching the connection created above.
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
