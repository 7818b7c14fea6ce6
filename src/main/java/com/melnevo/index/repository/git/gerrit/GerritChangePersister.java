package com.melnevo.index.repository.git.gerrit;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

/**
 * Persists the repository changes of a specific Gerrit repository.
 */
public class GerritChangePersister extends RepositoryChangePersisterBase {

	/**
	 * Encapsulate the repository connector to keep the {@link RepositoryChangePersisterBase} engine constructor
	 * parameters smaller.
	 */
	@StepParameterObject
	private final GerritRepositoryConnector connector = new GerritRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The persister passes itself and its executor, so the connection uses this step's
		// profiling monitor and tasks.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		// Uses the identifier configured on the connector, which keeps persisted changes tied to
		// that connection.
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
