/*
 * Supplies the base synchronizer with an SCM-Manager provider, the repository path and the change
 * retriever class. The provider's client receives the whole external account named by the
 * account-identifier parameter, rather than a URI and password. No build patterns are passed,
 * unlike the GitLab counterpart.
 */
package com.melnevo.index.repository.git.scm_manager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequests.PullRequest;

/** An analysis step that fetches all open pull requests of an SCM-Manager repository with the connector's account. */
@AnalysisStep
public class ScmManagerMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<ScmManagerMergeRequestProvider, PullRequest> {

	/**
	 * Passed to every ScmManagerClient built here.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Shared by the provider and getRepositoryPath so both refer to one repository.
	 */
	@StepParameter("repository-path")
	private String repositoryPath;

	/**
	 * Resolved through getExternalAccount when the provider is created.
	 */
	@StepParameter("account-identifier")
	private String accountIdentifier;

	/**
	 * Builds a new provider and client on each call; a StorageException from the account lookup
	 * propagates.
	 */
	@Override
	protected ScmManagerMergeRequestProvider createMergeRequestProvider() throws StorageException {
		return new ScmManagerMergeRequestProvider(repositoryPath,
				new ScmManagerClient(getExternalAccount(accountIdentifier), LOGGER));
	}

	@Override
	protected String getRepositoryPath() {
		return repositoryPath;
	}

	/**
	 * Tells the base class which retriever class handles SCM-Manager changes.
	 */
	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		return ScmManagerChangeRetriever.class;
	}
}
