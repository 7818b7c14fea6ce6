/*
 * Synchronizes repository changes for the ABAP repository. The only ABAP-specific part is that the
 * base class gets its connection from the annotated connector, which carries this step's
 * parameters.
 */
package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.index.repository.sap.abapsystem.AbapRepositoryConnector;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeSynchronizerRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;

import org.solmerio.engine.persistence.store.StorageException;

/** {@link RepositoryChangeSynchronizerBase} for the ABAP repository. */
public class AbapChangeSynchronizer extends RepositoryChangeSynchronizerBase {

	/** Base parameters for the ABAP repository. */
	@StepParameterObject
	private final AbapRepositoryConnector connector = new AbapRepositoryConnector();

	@Override
	protected IChangeSynchronizerRepositoryConnection getRepositoryConnection()
			throws RepositoryException, StorageException {
		// Calls the connector with this step, its profiling monitor and its parallel task executor
		// each time the base class requests a connection.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}
}
