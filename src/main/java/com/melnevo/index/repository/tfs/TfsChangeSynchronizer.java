/*
 * Pipeline step that synchronizes TFS change information through the shared base class. It only
 * has to supply the connection, which a TfsRepositoryConnector configured for this step creates.
 */
package com.melnevo.index.repository.tfs;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeSynchronizerRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/** The step to synchronize change information from TFS. */
public class TfsChangeSynchronizer extends RepositoryChangeSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Built with this step's logger, which the connector passes on to each connection it creates.
	 */
	@StepParameterObject
	private final TfsRepositoryConnector connector = new TfsRepositoryConnector(LOGGER);

	@Override
	protected IChangeSynchronizerRepositoryConnection getRepositoryConnection()
			throws RepositoryException, StorageException {
		// A new connection is created on each call, with the step itself as the cancelable
		// argument.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}
}
