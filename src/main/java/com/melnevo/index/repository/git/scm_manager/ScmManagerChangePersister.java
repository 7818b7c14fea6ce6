/*
 * Persists repository changes for SCM-Manager by supplying the shared base class with a connection
 * and an identifier, both taken from the embedded connector.
 */
package com.melnevo.index.repository.git.scm_manager;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

public class ScmManagerChangePersister extends RepositoryChangePersisterBase {

	/**
	 * Each persister owns its own connector instance.
	 */
	@StepParameterObject
	private final ScmManagerRepositoryConnector connector =
			new ScmManagerRepositoryConnector();

	/**
	 * Passes this step's profiling monitor, the step itself and its parallel executor, so the
	 * connection reports into this step.
	 */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	/**
	 * Comes from the connector's base parameters.
	 */
	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
