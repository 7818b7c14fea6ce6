/*
 * Pipeline step that persists TFS changes through the shared base class. It only supplies a
 * connection and a connection identifier, and both come from the same TfsRepositoryConnector, so
 * they refer to one configured repository.
 */
package com.melnevo.index.repository.tfs;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The step to persist changes in the {@link TfsIndex}. */
public class TfsChangePersister extends RepositoryChangePersisterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Built with this step's logger, which the connector passes on to each connection it creates.
	 */
	@StepParameterObject
	private final TfsRepositoryConnector connector = new TfsRepositoryConnector(LOGGER);

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The step passes itself as the cancelable argument.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
