/*
 * Connects the shared synchronization logic to SCM-Manager by opening the change synchronizer
 * connection through the embedded connector.
 */
package com.melnevo.index.repository.git.scm_manager;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeSynchronizerRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;

/**
 * Synchronizer for SCM Manager repositories. The synchronization itself is handled in
 * RepositoryChangeSynchronizerBase.
 */
public class ScmManagerChangeSynchronizer extends RepositoryChangeSynchronizerBase {

	/**
	 * Each synchronizer holds its own connector instance.
	 */
	@StepParameterObject
	private final ScmManagerRepositoryConnector connector =
			new ScmManagerRepositoryConnector();

	/**
	 * A new connection is created on each call, using this step's profiling monitor and parallel
	 * task executor.
	 */
	@Override
	protected IChangeSynchronizerRepositoryConnection getRepositoryConnection()
			throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

}
