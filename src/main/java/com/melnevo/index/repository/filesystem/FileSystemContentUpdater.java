/*
 * Gives the content-update step a file system connection and its connection identifier, both drawn
 * from the one connector held in a field.
 */
package com.melnevo.index.repository.filesystem;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;

/** Updater for the filesystem which updates the content of previously created revisions. */
public class FileSystemContentUpdater extends RepositoryContentUpdaterBase {

	@StepParameterObject
	private final FileSystemRepositoryConnector connector = new FileSystemRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Every call yields a fresh connection stamped with the current time, passing this step as
		// the cancelable handle.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
