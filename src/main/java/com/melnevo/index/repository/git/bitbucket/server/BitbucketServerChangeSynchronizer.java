/*
 * Bitbucket Server variant of the change synchronizer: the base class runs synchronization and
 * only asks this subclass for a connection built from a connector configured through step
 * parameters.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeSynchronizerRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;

public class BitbucketServerChangeSynchronizer extends RepositoryChangeSynchronizerBase {

	@StepParameterObject
	private final BitbucketServerRepositoryConnector connector = new BitbucketServerRepositoryConnector();

	@Override
	protected IChangeSynchronizerRepositoryConnection getRepositoryConnection() throws RepositoryException {
		// Builds a new connection on each call, using the base class's profiling monitor and
		// parallel task executor.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

}
