package com.melnevo.index.repository.git.github;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

import com.melnevo.index.repository.IRepositoryConnection;

/** Repository content updater that fetches the content of a GitHub repository. */
public class GitHubContentUpdater extends RepositoryContentUpdaterBase {

	/** Logger handed to the connector for the GitHub interaction output. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Filled in from the step parameters. */
	@StepParameterObject
	private final GitHubRepositoryConnector connector = new GitHubRepositoryConnector(LOGGER);

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
