/*
 * Synchronizes repository changes for GitHub by supplying the base synchronizer with a connection
 * from a GitHubRepositoryConnector held by each instance.
 */
package com.melnevo.index.repository.git.github;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeSynchronizerRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Change synchronizer for GitHub.
 */
public class GitHubChangeSynchronizer extends RepositoryChangeSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameterObject
	private final GitHubRepositoryConnector connector = new GitHubRepositoryConnector(LOGGER);

	/**
	 * Despite the getter name, asks the connector for a connection on every call, passing this
	 * step, the profiling monitor and the parallel task executor.
	 */
	@Override
	protected IChangeSynchronizerRepositoryConnection getRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}
}
