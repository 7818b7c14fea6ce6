/*
 * Gives the generic change synchronizer a GitLab connection built from the step's connector
 * parameters, the profiling monitor and the parallel task executor.
 */
package com.melnevo.index.repository.git.gitlab;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeSynchronizerRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;

/**
 * Synchronizes changes of a GitLab repository.
 */
public class GitLabChangeSynchronizer extends RepositoryChangeSynchronizerBase {

	@StepParameterObject
	private final GitLabRepositoryConnector connector = new GitLabRepositoryConnector();

	@Override
	protected IChangeSynchronizerRepositoryConnection getRepositoryConnection() throws RepositoryException {
		// A new connection is created each time the base class asks, since nothing is cached here.
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}
}
