/*
 * Supplies the content-update step with TFS connections: a connector filled from step parameters
 * builds a new connection on each request, and the connection identifier comes from that
 * connector's base parameters.
 */
package com.melnevo.index.repository.tfs;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link IndexingStep} for adding new files to an existing {@link TfsIndex} or
 * completely indexing a different branch.
 */
public class TfsContentUpdater extends RepositoryContentUpdaterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameterObject
	private final TfsRepositoryConnector connector = new TfsRepositoryConnector(LOGGER);

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Each call builds a new connection, with this step passed as its cancelable.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		// Taken from the same base parameters the connection is built from.
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
