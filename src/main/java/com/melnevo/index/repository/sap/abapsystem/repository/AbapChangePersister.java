/*
 * Persists repository changes for the ABAP repository. The base class does the work, and this
 * class only supplies a connection and the connection identifier, both taken from the annotated
 * connector field.
 */
package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.index.repository.sap.abapsystem.AbapRepositoryConnector;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.solmerio.engine.persistence.store.StorageException;

/** {@link RepositoryChangePersisterBase} for the ABAP repository. */
public class AbapChangePersister extends RepositoryChangePersisterBase {

	/** Base parameters for the ABAP repository. */
	@StepParameterObject
	private final AbapRepositoryConnector connector = new AbapRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException, StorageException {
		// Passes this step, its profiling monitor and its parallel task executor to the connector
		// each time the base class asks for a connection.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
