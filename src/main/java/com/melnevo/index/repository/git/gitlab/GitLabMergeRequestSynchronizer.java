/*
 * Supplies the base merge request synchronizer with the GitLab-specific pieces it needs: a merge
 * request provider, the repository path and the change retriever class. The provider gets a new
 * GitLab client built from the external account named by the account-identifier parameter, whose
 * URI and password become the client's endpoint and credential. The provider also gets the build
 * include/exclude pattern support, and it uses the same repository path that getRepositoryPath
 * returns.
 */
package com.melnevo.index.repository.git.gitlab;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.base.IncludeExcludeStepParameter;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;

/** An analysis step that fetches all open merge requests of a GitLab project with the connector's account. */
@AnalysisStep
public class GitLabMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<GitLabMergeRequestProvider, GitLabMergeRequest> {

	/**
	 * Passed into every GitLabClient created here, so client messages are logged under this class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Used both to build the provider and as the value of getRepositoryPath, keeping the two
	 * consistent.
	 */
	@StepParameter("repository-path")
	private String repositoryPath;

	/**
	 * Resolved by getExternalAccount to the account whose URI and password configure the client.
	 */
	@StepParameter("account-identifier")
	private String accountIdentifier;

	/** Build include and exclude patterns decide which pipeline jobs are considered. */
	@StepParameterObject(namePrefix = "build-")
	private final IncludeExcludeStepParameter<IncludeExcludeRegexSupport> buildPatternSupport = new IncludeExcludeStepParameter<>(
			IncludeExcludeRegexSupport::new);

	/**
	 * Each call builds a fresh provider and client; nothing is cached between calls.
	 */
	@Override
	protected GitLabMergeRequestProvider createMergeRequestProvider() throws StorageException {
		// A StorageException from the account lookup propagates to the caller unchanged.
		ExternalAccount credentials = getExternalAccount(accountIdentifier);
		// buildPatternSupport.get() hands over the regex support created with
		// IncludeExcludeRegexSupport::new from the build- parameters.
		return new GitLabMergeRequestProvider(repositoryPath,
				new GitLabClient(credentials.uri, credentials.password, LOGGER), buildPatternSupport.get());
	}

	@Override
	protected String getRepositoryPath() {
		return repositoryPath;
	}

	/**
	 * Tells the base class which retriever class to use for GitLab repository changes.
	 */
	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		return GitLabChangeRetriever.class;
	}
}
