/*
 * Builds the GitHub merge request provider that the base synchronizer uses to fetch open pull
 * requests. The client helper, context identifier and build include/exclude patterns are step
 * parameters, and the webhook payload index is opened with read-write access.
 * createMergeRequestProvider combines a fresh pull request client, that index and the repository
 * path into one fetch configuration for the provider. The repository path always comes from the
 * client helper, and the base class is pointed at GitHubChangeRetriever for changes.
 */
package com.melnevo.index.repository.git.github;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.base.IncludeExcludeStepParameter;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;
import com.melnevo.index.repository.git.github.index.GitHubWebhookPayloadIndex;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.EPayloadIndexAccessMode;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.GitHubDataFetchConfiguration;

/**
 * An analysis step that fetches all open pull requests of a GitHub repository, authenticated as the installation of
 * the GitHub App.
 */
@AnalysisStep
public class GitHubMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<GitHubMergeRequestProvider, GitHubPullRequest> {

	/**
	 * Passed to the client helper, so its logging goes to this class's logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Provides the repository path and the installation of the GitHub App. */
	@StepParameterObject
	private final GitHubClientHelper<StorageException> clientHelper = new GitHubClientHelper<>(
			StorageException::new, LOGGER);

	/**
	 * Passed unchanged to the provider; the update trigger reads the same value from the stored
	 * connector, so both build providers with one identifier.
	 */
	@StepParameter(GitHubRepositoryConnectorDescriptor.CONTEXT_IDENTIFIER_PARAMETER)
	private String contextIdentifier;

	/** Build include and exclude patterns decide which check runs and statuses are considered. */
	@StepParameterObject(namePrefix = "build-")
	private final IncludeExcludeStepParameter<IncludeExcludeRegexSupport> buildPatternSupport = new IncludeExcludeStepParameter<>(
			IncludeExcludeRegexSupport::new);

	/**
	 * READ_WRITE here matches EPayloadIndexAccessMode.READ_WRITE below; the fetch configuration
	 * still writes into the index only while the webhook-payload feature toggle is enabled.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private GitHubWebhookPayloadIndex webhookPayloadIndex;

	@Override
	protected GitHubMergeRequestProvider createMergeRequestProvider() throws StorageException, ServiceCallException {
		// A new pull request client is created on each call; failing to create it surfaces as
		// ServiceCallException or StorageException, as the signature declares.
		GitHubDataFetchConfiguration configuration = new GitHubDataFetchConfiguration(
				clientHelper.createPullRequestClient(), webhookPayloadIndex, EPayloadIndexAccessMode.READ_WRITE);
		// buildPatternSupport.get() turns the "build-" prefixed parameters into the
		// include/exclude support that decides which check runs and statuses count.
		return new GitHubMergeRequestProvider(configuration, getRepositoryPath(), buildPatternSupport.get(),
				contextIdentifier);
	}

	@Override
	protected String getRepositoryPath() {
		// Delegates to the client helper so the provider and the base class use one path.
		return clientHelper.getRepositoryPath();
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		// The base class gets only the class, not an instance.
		return GitHubChangeRetriever.class;
	}
}
