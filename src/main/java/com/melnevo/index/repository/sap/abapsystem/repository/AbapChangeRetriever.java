/*
 * Retrieves repository changes for the ABAP repository. The base class drives the retrieval, and
 * this class only provides a connection and the connection identifier, both taken from the
 * step-parameter connector.
 */
package com.melnevo.index.repository.sap.abapsystem.repository;

import com.melnevo.index.repository.sap.abapsystem.AbapRepositoryConnector;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeRetrieverRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;

/** {@link RepositoryChangeRetrieverBase} for the ABAP repository. */
public class AbapChangeRetriever extends RepositoryChangeRetrieverBase {

	/** Base parameters for the ABAP repository. */
	@StepParameterObject
	private final AbapRepositoryConnector connector = new AbapRepositoryConnector();

	@Override
	protected IChangeRetrieverRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Built from the connector whose parameters come from the annotated field, together with
		// this step's profiling monitor and parallel task executor.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
