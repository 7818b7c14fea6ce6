/*
 * Plugs an Azure DevOps git connector into RepositoryChangePersisterBase. The base class gets its
 * connection and its connection identifier from the two overrides, and both read the single
 * connector held by this step.
 */
package com.melnevo.index.repository.git.azure_devops;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangePersisterBase;

public class AzureDevOpsGitChangePersister extends RepositoryChangePersisterBase {

	@StepParameterObject
	private final AzureDevOpsGitRepositoryConnector connector = new AzureDevOpsGitRepositoryConnector();

	/**
	 * Hands the step itself, its profiling monitor and its parallel task executor to the
	 * connector.
	 */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
