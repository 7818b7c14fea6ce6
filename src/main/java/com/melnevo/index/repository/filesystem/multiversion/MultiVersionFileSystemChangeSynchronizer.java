/*
 * Synchronizes repository changes for the multi-version file system repository by handing
 * connection setup to an embedded MultiVersionFileSystemRepositoryConnector, which is held as a
 * step parameter object.
 */
package com.melnevo.index.repository.filesystem.multiversion;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeSynchronizerRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;

import org.solmerio.engine.persistence.store.StorageException;

/** See {@link MultiVersionFileSystemRepositoryConnector}. */
public class MultiVersionFileSystemChangeSynchronizer extends RepositoryChangeSynchronizerBase {

	/** See {@link MultiVersionFileSystemRepositoryConnector}. */
	@StepParameterObject
	private final MultiVersionFileSystemRepositoryConnector connector = new MultiVersionFileSystemRepositoryConnector();

	@Override
	protected IChangeSynchronizerRepositoryConnection getRepositoryConnection()
			throws RepositoryException, StorageException {
		// The connector receives this step together with its profiling monitor and parallel task
		// executor. Unlike its siblings here, this step declares no connection identifier of its
		// own.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

}
