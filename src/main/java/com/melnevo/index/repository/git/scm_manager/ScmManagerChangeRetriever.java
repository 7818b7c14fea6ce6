/*
 * Retrieves repository changes for SCM-Manager with vote support from the base class. The embedded
 * connector supplies both the change retriever connection and the connection identifier.
 */
package com.melnevo.index.repository.git.scm_manager;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeRetrieverRepositoryConnection;
import com.melnevo.index.repository.git.VoteSupportingRepositoryChangeRetrieverBase;

public class ScmManagerChangeRetriever extends VoteSupportingRepositoryChangeRetrieverBase {

	/**
	 * Each retriever creates its own connector.
	 */
	@StepParameterObject
	private final ScmManagerRepositoryConnector connector =
			new ScmManagerRepositoryConnector();

	/**
	 * Built with this step's profiling monitor and parallel executor; narrowed to the change
	 * retriever connection type the base class expects.
	 */
	@Override
	protected IChangeRetrieverRepositoryConnection createRepositoryConnection()
			throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	/**
	 * Taken from the connector's base parameters.
	 */
	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
