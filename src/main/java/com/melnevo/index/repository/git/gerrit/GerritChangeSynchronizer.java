package com.melnevo.index.repository.git.gerrit;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeSynchronizerRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;

/**
 * Synchronizes the changes of a Gerrit repository.
 */
public class GerritChangeSynchronizer extends RepositoryChangeSynchronizerBase {

	/**
	 * Encapsulate the repository connector to keep the {@link RepositoryChangeSynchronizerBase} engine constructor
	 * parameters smaller.
	 */
	@StepParameterObject
	private final GerritRepositoryConnector connector = new GerritRepositoryConnector();

	@Override
	protected IChangeSynchronizerRepositoryConnection getRepositoryConnection() throws RepositoryException {
		// Builds a new connection on each call, using this synchronizer's profiling monitor and
		// parallel executor.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

}
