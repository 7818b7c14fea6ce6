/*
 * Gives the shared change-retrieving step a Git connection. A connector held in a field creates
 * the connection on request, and the same connector's base parameters supply the identifier that
 * names it.
 */
package com.melnevo.index.repository.git;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeRetrieverRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

/** Git-specific subclass of {@link RepositoryChangeRetrieverBase}. */
public class GitChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The connector used to create the repository connection. */
	@StepParameterObject
	private final GitRepositoryConnector connector = new GitRepositoryConnector();

	@Override
	protected IChangeRetrieverRepositoryConnection createRepositoryConnection()
			throws RepositoryException {
		// Passes this step, its profiling monitor and its parallel task executor to the connector.
		return this.connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		// Read from the connector that also creates the connection, so both rely on one parameter
		// set.
		return this.connector.getBaseParameters().getConnectionIdentifier();
	}

}
