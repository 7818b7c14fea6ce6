/*
 * Supplies the vote-supporting change retriever base with GitLab connections and a connection
 * identifier, both taken from a connector marked as a step parameter object.
 */
package com.melnevo.index.repository.git.gitlab;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.IChangeRetrieverRepositoryConnection;
import com.melnevo.index.repository.git.VoteSupportingRepositoryChangeRetrieverBase;

/**
 * Retrieves changes from a GitLab repository.
 */
public class GitLabChangeRetriever extends VoteSupportingRepositoryChangeRetrieverBase {

	/**
	 * Each retriever owns its own connector instance, created at field initialisation.
	 */
	@StepParameterObject
	private final GitLabRepositoryConnector connector = new GitLabRepositoryConnector();

	@Override
	protected IChangeRetrieverRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this, getParallelTaskExecutor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
