/*
 * Supplies RepositoryChangeSynchronizerBase with an Azure DevOps git connection from the step's
 * own connector. Unlike the sibling steps, it overrides no connection identifier.
 */
package com.melnevo.index.repository.git.azure_devops;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeSynchronizerRepositoryConnection;
import com.melnevo.index.repository.RepositoryChangeSynchronizerBase;

/**
 * Synchronizes the content of a git repository hosted on Azure DevOps.
 */
public class AzureDevOpsGitChangeSynchronizer extends RepositoryChangeSynchronizerBase {

	@StepParameterObject
	private final AzureDevOpsGitRepositoryConnector connector = new AzureDevOpsGitRepositoryConnector();

	/**
	 * The getter name hides that each call goes to the connector's createConnection, passing the
	 * step, its profiling monitor and its executor.
	 */
	@Override
	protected IChangeSynchronizerRepositoryConnection getRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}
}
