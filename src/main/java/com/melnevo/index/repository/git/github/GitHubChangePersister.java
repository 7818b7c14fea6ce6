/*
 * Persists repository changes for GitHub by giving the base persister a connection and a
 * connection identifier, both taken from a GitHubRepositoryConnector held by each instance.
 */
package com.melnevo.index.repository.git.github;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Change persister for GitHub.
 */
public class GitHubChangePersister extends RepositoryChangePersisterBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@StepParameterObject
	private final GitHubRepositoryConnector connector = new GitHubRepositoryConnector(LOGGER);

	/**
	 * Asks the connector for a connection, handing over the base class's profiling monitor, this
	 * step and its parallel task executor.
	 */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	/**
	 * Taken from the connector's base parameters, so it names the same connector that creates the
	 * connection.
	 */
	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
