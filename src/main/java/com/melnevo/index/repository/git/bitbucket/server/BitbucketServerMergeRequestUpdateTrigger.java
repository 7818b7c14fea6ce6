/*
 * Updates merge requests of a Bitbucket Server repository as a job, building a provider per
 * repository with a cache-first fetch strategy and build patterns taken from the connector
 * configuration. execute handles two kinds of identifier: an ordinary pull request id goes
 * straight to the base class, while Long.MIN_VALUE marks a source-branch job whose branch ref
 * arrives as the job's extra parameter. For such a job, nothing happens if the repository's
 * webhook event index already holds the source-branch-updated action. Otherwise it logs a warning,
 * waits the connector's update delay, asks the client for all open pull requests from that branch,
 * and hands each one to the base processing with its real id.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerRepositoryIdentifier;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.merge_request.webhook_health.WebhookEventIndex;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.index.BitbucketServerWebhookPayloadIndex;
import com.melnevo.index.repository.git.bitbucket.server.merge_request_fetch_strategy.BitbucketServerMergeRequestDataFetchStrategyFactory;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * The job that updates all pull requests that are currently open.
 */
public class BitbucketServerMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<BitbucketServerMergeRequestProvider, BitbucketServerPullRequest, CommitStatus> {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected BitbucketServerMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
																			 ProjectStorageSystem projectStorageSystem,
																			 String repositoryPath) throws StorageException {
		// Goes through the override below, so the repository path is sanitized before the
		// credentials lookup.
		ExternalAccount credentials = extractCredentials(globalStorageSystem, projectStorageSystem, repositoryPath,
				ERepositoryConnector.BITBUCKET_SERVER);
		BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username,
				credentials.password, LOGGER);

		// The webhook payload index is opened from the project storage and shared with the
		// cache-first strategy.
		BitbucketServerWebhookPayloadIndex webhookPayloadIndex = projectStorageSystem.openProjectIndex(
				BitbucketServerWebhookPayloadIndex.class, null);

		// The connector configuration supplies the build include/exclude patterns given to the
		// provider.
		ConnectorConfiguration connector = extractConnectorConfiguration(projectStorageSystem, repositoryPath,
				ERepositoryConnector.BITBUCKET_SERVER);
		return new BitbucketServerMergeRequestProvider(
				BitbucketServerRepositoryIdentifier.fromRepositoryPath(repositoryPath), client,
				BitbucketServerMergeRequestDataFetchStrategyFactory.createCacheFirstStrategy(client,
						webhookPayloadIndex), VotingConnectorUtils.getBuildIncludeExcludePatterns(connector));
	}

	@Override
	protected void execute(MergeRequestIdentifier identifier, BitbucketServerMergeRequestProvider provider)
			throws ServiceCallException, StorageException {
		// Long.MIN_VALUE is reserved as the marker for a branch-level job; every other id is
		// treated as one pull request and handled by the base class.
		if (identifier.id() != Long.MIN_VALUE) {
			super.execute(identifier, provider);
			return;
		}
		String repositoryPath = identifier.repositoryPath();
		// For branch-level jobs the extra parameter carries the source branch ref id used to find
		// matching pull requests.
		String sourceBranchRefId = getJobExtraParameter();

		// As the log message states, once the 'Source branch updated' event is seen for this
		// repository, the branch-wide fetch is not needed and the job ends here.
		if (repositoryReceivedSrcBranchUpdatedEvent(repositoryPath)) {
			LOGGER.debug(
					"Skipping fetching of all pull requests with source branch '{}', because the 'Source branch updated' event is enabled.",
					sourceBranchRefId);
			return;
		}

		LOGGER.warn(
				"Repository {} has not received a 'Source branch updated' webhook event from the Bitbucket Server instance yet. Please update the repository's webhook settings to include the 'Source branch updated' event, if it is not yet included.",
				repositoryPath);

		// Wait a little before fetching, to hopefully process the final state of the pull requests.
		ThreadUtils.sleep(BitbucketServerRepositoryConnectorDescriptor.MERGE_REQUEST_UPDATE_DELAY);

		// This queries the client directly through the provider, so the cache-first strategy's
		// cache is not consulted for this list.
		List<BitbucketServerPullRequest> pullRequests = fetchAllOpenPullRequestsWithSrcBranch(sourceBranchRefId,
				repositoryPath, provider);

		// Each pull request gets a fresh identifier with its real id, so the sentinel id never
		// reaches the base processing, which receives the already-fetched pull request.
		for (BitbucketServerPullRequest pullRequest : pullRequests) {
			MergeRequestIdentifier newIdentifier = new MergeRequestIdentifier(repositoryPath, pullRequest.id());
			super.processMergeRequest(newIdentifier, pullRequest, provider);
		}
	}

	@VisibleForTesting
	public List<BitbucketServerPullRequest> fetchAllOpenPullRequestsWithSrcBranch(String sourceBranchRefId,
																				  String repositoryPath,
																				  BitbucketServerMergeRequestProvider provider)
			throws ServiceCallException {
		List<BitbucketServerPullRequest> pullRequests = provider.getClient()
				.getOpenPullRequestsForSourceBranch(BitbucketServerRepositoryIdentifier.fromRepositoryPath(repositoryPath),
						sourceBranchRefId);

		// Both values are supplied lazily, so the JSON serialization of the list runs only when
		// debug logging is enabled.
		LOGGER.debug("Fetched all pull requests with source branch '{}': {}", () -> sourceBranchRefId,
				() -> JsonUtils.serializeToJSON(pullRequests));
		return pullRequests;
	}

	@VisibleForTesting
	public boolean repositoryReceivedSrcBranchUpdatedEvent(String repositoryPath) throws StorageException {
		// Opens the storage of the job's internal project and asks its webhook event index whether
		// the action "pr:from_ref_updated" is recorded for this repository path.
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());
		WebhookEventIndex webhookEventIndex = projectStorageSystem.openProjectIndex(WebhookEventIndex.class, null);
		return webhookEventIndex.containsWebhookEventAction(repositoryPath, "pr:from_ref_updated");
	}

	@Override
	protected ExternalAccount extractCredentials(GlobalStorageSystem globalStorageSystem,
												 ProjectStorageSystem projectStorageSystem, String repositoryPath,
												 ERepositoryConnector connector) throws StorageException {
		// The path is sanitized the same way the merge request index does before the base lookup
		// runs.
		repositoryPath = MergeRequestIndex.sanitizeRepositoryPath(repositoryPath);
		return super.extractCredentials(globalStorageSystem, projectStorageSystem, repositoryPath, connector);
	}

	/**
	 * Names the annotation trigger class the base class uses for Bitbucket Server merge requests.
	 */
	@Override
	protected Class<BitbucketServerMergeRequestAnnotationTrigger> getMergeRequestAnnotationTriggerClass() {
		return BitbucketServerMergeRequestAnnotationTrigger.class;
	}
}
