/*
 * Binds RepositoryContentUpdaterBase to Azure DevOps git. The base class gets its repository
 * connection and its connection identifier from the two overrides, and both read the one connector
 * held by this step.
 */
package com.melnevo.index.repository.git.azure_devops;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;

/** Updates the content of a git repository hosted on Azure DevOps. */
public class AzureDevOpsGitContentUpdater extends RepositoryContentUpdaterBase {

	@StepParameterObject
	private final AzureDevOpsGitRepositoryConnector connector = new AzureDevOpsGitRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	/**
	 * The identifier is read from the connector's base parameters on each call rather than stored
	 * in the step.
	 */
	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
