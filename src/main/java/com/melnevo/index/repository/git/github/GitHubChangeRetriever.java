/*
 * Retrieves repository changes for GitHub, with the vote support of its base class, by supplying a
 * connection and a connection identifier from a GitHubRepositoryConnector held by each instance.
 */
package com.melnevo.index.repository.git.github;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeRetrieverRepositoryConnection;
import com.melnevo.index.repository.git.VoteSupportingRepositoryChangeRetrieverBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Change retriever for GitHub.
 */
public class GitHubChangeRetriever extends VoteSupportingRepositoryChangeRetrieverBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameterObject
	private final GitHubRepositoryConnector connector = new GitHubRepositoryConnector(LOGGER);

	/**
	 * Asks the connector for a connection, passing this step together with the profiling monitor
	 * and parallel task executor from the base class.
	 */
	@Override
	protected IChangeRetrieverRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	/**
	 * Read from the connector's base parameters, matching the connector that creates the
	 * connection.
	 */
	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
