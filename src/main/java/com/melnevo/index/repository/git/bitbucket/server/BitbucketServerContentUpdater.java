/*
 * Adapts RepositoryContentUpdaterBase to Bitbucket Server by delegating to a connector whose
 * settings are filled in as step parameters; the base class asks it for connections and their
 * identifier.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;

/**
 * Updates repository content through a new Bitbucket Server connection for each call.
 */
public class BitbucketServerContentUpdater extends RepositoryContentUpdaterBase {

	@StepParameterObject
	private final BitbucketServerRepositoryConnector connector = new BitbucketServerRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The step itself is passed along with its profiling monitor and parallel executor.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
