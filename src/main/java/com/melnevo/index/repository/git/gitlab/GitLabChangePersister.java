/*
 * Plugs a GitLab connector into the generic change persister. The base class asks for a connection
 * and a connection identifier, and both come from the connector's step parameters.
 */
package com.melnevo.index.repository.git.gitlab;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

/**
 * Persists changes of a GitLab repository.
 */
public class GitLabChangePersister extends RepositoryChangePersisterBase {

	/** Parameters describing the Analysis Profile that have to be provided */
	@StepParameterObject
	private final GitLabRepositoryConnector connector = new GitLabRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Passes this step, together with the base class's profiling monitor and parallel task
		// executor, to the connector to build a connection.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}


}
