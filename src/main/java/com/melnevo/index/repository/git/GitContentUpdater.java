/*
 * Adapts the generic repository content updater to git: the base class asks for a connection and a
 * connection identifier, and both come from the single connector field marked as a step parameter
 * object.
 */
package com.melnevo.index.repository.git;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

import com.melnevo.index.repository.IRepositoryConnection;

/** Git-specific subclass of {@link RepositoryContentUpdaterBase}. */
public class GitContentUpdater extends RepositoryContentUpdaterBase {

	/** The connector used to create the repository connection. */
	@StepParameterObject
	private final GitRepositoryConnector connector = new GitRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The new connection receives this updater's profiling monitor and parallel task executor,
		// along with the updater itself.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		// Taken from the base parameters of the same connector that creates the connection.
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
