/*
 * Handles a pull-request-updated job for Bitbucket Server by reading a repository name, a pull
 * request id and a source branch ref from the job parameter. A real id updates that one pull
 * request. The sentinel Long.MIN_VALUE instead looks up every open pull request from the source
 * branch and reassociates each one with the merge request index. The overridden hooks let the
 * shared base read state, head commit and target branch from a fetched pull request and create a
 * fresh annotation trigger. Credentials come from global and project storage, keyed by the
 * sanitised repository name, and a new client is built for each lookup.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;

import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.common.PullRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.commons.service.client.ServiceCallException;

/** Contains the logic for 'pull request updated' webhooks when using a Bitbucket Server connector. */
public class BitbucketServerPullRequestUpdateTrigger
		extends PullRequestUpdateTriggerBase<BitbucketServerPullRequest.PullRequest> {

	/** Bitbucket Server uses uppercase letters to define the state of a pull request. */
	private static final String OPEN_STATE = "OPEN";

	@Override
	public void execute() throws StorageException {
		// The parameter holds up to three parts separated by "#:#". For example,
		// "proj/repos/app#:#42#:#refs/heads/feature" yields the name proj/repos/app and the id 42;
		// the third part is read only when the id is Long.MIN_VALUE.
		String[] parts = jobDescriptor.getParameter().split("#:#", 3);
		try {
			String repositoryName = parts[0];
			long pullRequestId = Long.parseLong(parts[1]);
			if (pullRequestId != Long.MIN_VALUE) {
				updatePullRequest(repositoryName, pullRequestId);
				return;
			}

			// No pull request id given: reassociate all open pull requests of the source branch
			String sourceBranchRefId = parts[2];
			// Storage, index and client are opened only on this branch path; the single-id path
			// returns above without opening them.
			SchemaAwareStorageSystem globalStorageSystem = storageLayer.openGlobalStorageSystem();
			SchemaAwareStorageSystem projectStorageSystem = storageLayer
					.openProjectStorageSystem(jobDescriptor.getProjectName());
			MergeRequestIndex mergeRequestIndex = projectStorageSystem
					.openProjectIndex(MergeRequestIndex.class, null);
			ExternalCredentials credentials = extractCredentials(repositoryName,
					globalStorageSystem, projectStorageSystem);
			BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username,
					credentials.password);

			List<BitbucketServerPullRequest.PullRequest> pullRequests = client
					.getOpenPullRequestsForSourceBranch(repositoryName, sourceBranchRefId);

			for (BitbucketServerPullRequest.PullRequest pullRequest : pullRequests) {
				reassociatePullRequest(repositoryName, pullRequest, pullRequest.getId(), mergeRequestIndex,
						projectStorageSystem);
			}
		} catch (NumberFormatException | ServiceCallException | IOException | URISyntaxException
				 | ProjectConfigurationException e) {
			// Parse, service, I/O, URI and configuration failures are logged and the job ends
			// normally; only StorageException leaves the method.
			getLogger().error(e.getMessage(), e);
		}
	}

	/**
	 * Fetch a pull request's metadata for a given repository and pull request ID.
	 */
	@Override
	protected BitbucketServerPullRequest.PullRequest fetchPullRequest(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, String repositoryName, long pullRequestId)
			throws StorageException, ServiceCallException {
		// A new client is built on every fetch, and nothing is cached between calls.
		ExternalCredentials credentials = extractCredentials(repositoryName, globalStorageSystem, projectStorageSystem);
		BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username,
				credentials.password);
		return client.getPullRequest(pullRequestId, repositoryName);
	}

	/**
	 * Extract the credentials for our project from a storage system.
	 */
	private static ExternalCredentials extractCredentials(String repositoryName,
			SchemaAwareStorageSystem globalStorageSystem, SchemaAwareStorageSystem projectStorageSystem)
			throws ServiceCallException, StorageException {
		// The credential lookup is keyed by the name as sanitised by MergeRequestIndex, not by the
		// raw parameter.
		String expectedRepositoryName = MergeRequestIndex.sanitizeRepositoryName(repositoryName);
		return GitLabMergeRequestUpdateTrigger.extractCredentials(globalStorageSystem, projectStorageSystem,
				expectedRepositoryName, ERepositoryConnector.BITBUCKET_SERVER);
	}

	@Override
	protected boolean isClosed(BitbucketServerPullRequest.PullRequest pullRequest) {
		// The comparison is case-sensitive: any state other than exactly "OPEN" counts as closed.
		return !OPEN_STATE.equals(pullRequest.getState());
	}

	@Override
	protected String getSourceHeadCommitSha1(BitbucketServerPullRequest.PullRequest pullRequest) {
		return pullRequest.getLatestSourceCommit();
	}

	@Override
	protected String getTargetBranch(BitbucketServerPullRequest.PullRequest pullRequest) {
		return pullRequest.getTargetBranchName();
	}

	@Override
	protected PullRequestAnnotationTriggerBase createPullRequestAnnotationTrigger() {
		// A new instance is returned each time, so its lazily created client starts out empty.
		return new BitbucketServerPullRequestAnnotationTrigger();
	}
}
