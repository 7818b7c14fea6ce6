/*
 * Bitbucket Cloud variant of the change persister. It gives the base class connections and an
 * identifier, and takes both from its own connector instance.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

/**
 * Persists changes from Bitbucket Cloud repositories.
 */
public class BitbucketCloudChangePersister extends RepositoryChangePersisterBase {

	@StepParameterObject
	private final BitbucketCloudRepositoryConnector connector = new BitbucketCloudRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Each call asks the connector for a new connection, passing this step as its ICancelable
		// along with the step's profiling monitor and task executor.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
