package com.melnevo.index.repository.filesystem;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

/** Step to construct the change set of a file system and persist it to create a filesystem revision. */
public class FileSystemChangePersister extends RepositoryChangePersisterBase {

	@StepParameterObject
	private final FileSystemRepositoryConnector connector = new FileSystemRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// A new connection is made on every call, each stamped with the current time, so two calls
		// yield connections with different revision timestamps.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		// The identifier comes from the connector's base parameters, so it matches the one the
		// other filesystem steps report for the same connector.
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
