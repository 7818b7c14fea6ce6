/*
 * Supplies the change-retrieval step with a file system connection and its identifier, both drawn
 * from one connector object held by the step.
 */
package com.melnevo.index.repository.filesystem;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeRetrieverRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

/** Step to construct the change set of a file system. */
public class FileSystemChangeRetriever extends RepositoryChangeRetrieverBase {

	/**
	 * Both methods go through this single connector, so they see the same base parameters.
	 */
	@StepParameterObject
	private final FileSystemRepositoryConnector connector = new FileSystemRepositoryConnector();

	@Override
	protected IChangeRetrieverRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Each call builds a new connection stamped with the current time, passing this step as
		// the cancelable.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
