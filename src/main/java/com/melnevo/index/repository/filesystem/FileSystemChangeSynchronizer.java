/*
 * Supplies the synchronization step with a file system connection built by its connector. It hands
 * over this step's profiling monitor and task executor, and passes the step itself for
 * cancellation.
 */
package com.melnevo.index.repository.filesystem;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeSynchronizerRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;

import org.solmerio.engine.persistence.store.StorageException;

/** Synchronizer for the file system that synchronizes file states. */
public class FileSystemChangeSynchronizer extends RepositoryChangeSynchronizerBase {

	@StepParameterObject
	private final FileSystemRepositoryConnector connector = new FileSystemRepositoryConnector();

	@Override
	protected IChangeSynchronizerRepositoryConnection getRepositoryConnection()
			throws RepositoryException, StorageException {
		// A new connection, with its own timestamp, is created on every call rather than reused.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

}
