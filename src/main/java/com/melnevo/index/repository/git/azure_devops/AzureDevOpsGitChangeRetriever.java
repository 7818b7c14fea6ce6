/*
 * Connects VoteSupportingRepositoryChangeRetrieverBase to Azure DevOps git. The connection and its
 * identifier come from one connector instance, so both describe the same configured repository.
 */
package com.melnevo.index.repository.git.azure_devops;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeRetrieverRepositoryConnection;
import com.melnevo.index.repository.git.VoteSupportingRepositoryChangeRetrieverBase;

/** Retrieves the changes of a git repository hosted on Azure DevOps. */
public class AzureDevOpsGitChangeRetriever extends VoteSupportingRepositoryChangeRetrieverBase {

	@StepParameterObject
	private final AzureDevOpsGitRepositoryConnector connector = new AzureDevOpsGitRepositoryConnector();

	/**
	 * The persister, synchronizer and content updater make this same createConnection call. Its
	 * result must therefore fit the change-retriever connection type as well as theirs.
	 */
	@Override
	protected IChangeRetrieverRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
