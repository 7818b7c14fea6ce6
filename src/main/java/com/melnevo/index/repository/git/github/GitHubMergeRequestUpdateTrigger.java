/*
 * Builds the GitHub merge request provider for the job that runs after a webhook event, using
 * stored configuration instead of step parameters. It looks up the project's GitHub connector for
 * the repository path and creates a pull request client through the GitHub App access helper. It
 * then opens the project's webhook payload index and passes the client, index, build patterns and
 * context identifier to the provider. The annotation trigger class it returns is what the base
 * class uses for the following annotation step.
 */
package com.melnevo.index.repository.git.github;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.data.GitHubBuildJob;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;
import com.melnevo.index.repository.git.github.index.GitHubWebhookPayloadIndex;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.EPayloadIndexAccessMode;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.GitHubDataFetchConfiguration;

/** The job that updates a GitHub pull request after a webhook event. */
public class GitHubMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<GitHubMergeRequestProvider, GitHubPullRequest, GitHubBuildJob> {

	/**
	 * Given to the access helper, which logs under this class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected GitHubMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem, String repositoryPath) throws StorageException {
		// Finds the GITHUB connector configured for this repository path in the project's storage.
		ConnectorConfiguration connector = extractConnectorConfiguration(projectStorageSystem, repositoryPath,
				ERepositoryConnector.GITHUB);
		GitHubPullRequestClient client;
		try {
			// StorageException::new lets the helper raise storage errors directly, while
			// ServiceCallException from creating the client is caught below.
			client = GitHubAppBasedRepositoryAccessHelper.createRepositoryAccessHelper(globalStorageSystem, connector,
					LOGGER, repositoryPath, StorageException::new).createGitHubPullRequestClient();
		} catch (ServiceCallException e) {
			// Wrapped so the method only declares StorageException; the original exception is kept
			// as the cause.
			throw new StorageException("Could not create GitHub pull request client: " + e.getMessage(), e);
		}
		// Opened from the project storage system here, whereas the synchronizer step receives the
		// same index type as an annotated field.
		GitHubWebhookPayloadIndex webhookPayloadIndex = projectStorageSystem.openProjectIndex(
				GitHubWebhookPayloadIndex.class, null);
		// Same READ_WRITE mode as the synchronizer, so data fetched after webhooks is also stored
		// when the feature toggle allows it; the context identifier comes from the annotation
		// trigger's helper so both jobs agree on it.
		return new GitHubMergeRequestProvider(
				new GitHubDataFetchConfiguration(client, webhookPayloadIndex, EPayloadIndexAccessMode.READ_WRITE),
				repositoryPath, VotingConnectorUtils.getBuildIncludeExcludePatterns(connector),
				GitHubMergeRequestAnnotationTrigger.getContextIdentifier(connector));
	}

	@Override
	protected Class<GitHubMergeRequestAnnotationTrigger> getMergeRequestAnnotationTriggerClass() {
		// The base class gets only the class, not an instance.
		return GitHubMergeRequestAnnotationTrigger.class;
	}
}
