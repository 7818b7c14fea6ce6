/*
 * Gives the shared change-synchronizing step a Git connection, which a connector held in a field
 * creates on request. No connection identifier is supplied here.
 */
package com.melnevo.index.repository.git;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeSynchronizerRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;

/** Git-specific subclass of {@link RepositoryChangeSynchronizerBase}. */
public class GitChangeSynchronizer extends RepositoryChangeSynchronizerBase {

	/** The connector used to create the repository connection. */
	@StepParameterObject
	private final GitRepositoryConnector connector = new GitRepositoryConnector();

	@Override
	protected IChangeSynchronizerRepositoryConnection getRepositoryConnection()
			throws RepositoryException {
		// Passes this step, its profiling monitor and its parallel task executor to the connector,
		// which builds the connection.
		return this.connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

}
