package com.melnevo.index.repository.git.gerrit;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;

/**
 * Updates the content of a Gerrit repository.
 */
public class GerritContentUpdater extends RepositoryContentUpdaterBase {

	/**
	 * Encapsulate the repository connector to keep the {@link RepositoryContentUpdaterBase} engine constructor
	 * parameters smaller.
	 */
	@StepParameterObject
	private final GerritRepositoryConnector connector = new GerritRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// A new connection is created from the shared connector parameters with this updater's
		// monitor and executor.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		// Same connection identifier as the other Gerrit steps built from this connector.
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
