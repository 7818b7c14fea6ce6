/*
 * Persists repository changes for the multi-version file system repository by handing connection
 * setup to an embedded MultiVersionFileSystemRepositoryConnector, which is held as a step
 * parameter object.
 */
package com.melnevo.index.repository.filesystem.multiversion;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

/** See {@link IChangePersister}. */
public class MultiVersionFileSystemChangePersister extends RepositoryChangePersisterBase {

	/** See {@link MultiVersionFileSystemRepositoryConnector}. */
	@StepParameterObject
	private final MultiVersionFileSystemRepositoryConnector connector = new MultiVersionFileSystemRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The connector receives this step together with its profiling monitor and parallel task
		// executor.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		// The identifier comes from the connector's base parameters rather than from this step.
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
