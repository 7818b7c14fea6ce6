package com.melnevo.index.repository.git.gerrit;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeRetrieverRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

/**
 * Retrieves the changes from a Gerrit repository.
 */
public class GerritChangeRetriever extends RepositoryChangeRetrieverBase {

	/**
	 * Encapsulate the repository connector to keep the {@link RepositoryChangeRetrieverBase} engine constructor
	 * parameters smaller.
	 */
	@StepParameterObject
	private final GerritRepositoryConnector connector = new GerritRepositoryConnector();

	@Override
	protected IChangeRetrieverRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Each call builds a new connection from the connector parameters with this step's monitor
		// and executor.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		// Identifier comes from the connector's base parameters, matching what the other Gerrit
		// steps report.
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
