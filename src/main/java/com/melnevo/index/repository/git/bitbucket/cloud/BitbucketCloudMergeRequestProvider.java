/*
 * Adapts Bitbucket Cloud pull requests to the generic merge request model. Pull requests are
 * fetched through the client helper, and each one is wrapped in an anonymous adapter that reads
 * its fields on demand. The adapter calls the helper again where a value needs it: commit hash,
 * URL and repository path. Cross-repository detection compares the configured repository path,
 * whose parts may be names or curly-brace UUIDs, against the pull request's source repository.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUser;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClientHelper;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudUser;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudWorkspace;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;

import java.time.Instant;
import java.util.List;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Retrieves merge requests from Bitbucket Cloud.
 */
public class BitbucketCloudMergeRequestProvider
		extends MergeRequestProvider<BitbucketCloudPullRequest, MergeRequestBuildJob> {

	/**
	 * Shared by every adapter this provider creates, so all of them resolve paths and URLs against
	 * the same repository.
	 */
	private final BitbucketCloudClientHelper clientHelper;

	public BitbucketCloudMergeRequestProvider(BitbucketCloudClientHelper clientHelper) {
		super(null, null);
		this.clientHelper = clientHelper;
	}

	@Override
	public List<BitbucketCloudPullRequest> getAllOpenPlatformMergeRequests() throws ServiceCallException {
		try {
			return clientHelper.getAllPullRequests();
		} catch (JsonSerializationException | StorageException e) {
			// Storage and JSON failures from the helper are rethrown as ServiceCallException, the
			// only checked exception this method declares.
			throw new ServiceCallException(e);
		}
	}

	@Override
	public @Nullable BitbucketCloudPullRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		return clientHelper.getPullRequest(id);
	}

	@Override
	protected IMergeRequestAdapter createMergeRequestAdapter(BitbucketCloudPullRequest pullRequest) {
		// Getters read the captured pull request on every call and nothing is cached, so repeated
		// calls repeat the helper requests and the Instant parsing.
		return new IMergeRequestAdapter() {
			@Override
			public MergeRequestIdentifier getIdentifier() {
				return new MergeRequestIdentifier(clientHelper.getRepositoryPath(), pullRequest.getId());
			}

			@Override
			public EMergeRequestStatus getStatus() {
				EMergeRequestStatus status;
				// Only OPEN and MERGED map to a matching status; every other state falls through
				// to OTHER.
				switch (pullRequest.getState()) {
				case OPEN:
					status = EMergeRequestStatus.OPEN;
					break;
				case MERGED:
					status = EMergeRequestStatus.MERGED;
					break;
				default:
					status = EMergeRequestStatus.OTHER;
					break;
				}
				return status;
			}

			@Override
			public String getTitle() {
				return pullRequest.getTitle();
			}

			@Override
			public String getSourceBranch() {
				return pullRequest.getSourceBranchName();
			}

			@Override
			public String getCommit() throws ServiceCallException {
				// The source hash goes through the helper, which may contact the service, hence
				// the declared ServiceCallException.
				return clientHelper.getFullCommitHash(pullRequest.getSourceCommitHash());
			}

			@Override
			public String getTargetBranch() {
				return pullRequest.getDestinationBranchName();
			}

			@Override
			public String getUrl() {
				return clientHelper.getPullRequestUrl(pullRequest.getId());
			}

			@Override
			public Long getCreatedAt() {
				// Instant.parse expects ISO-8601 instant text; any other text throws
				// DateTimeParseException, which is unchecked and not caught here.
				return Instant.parse(pullRequest.getCreatedOn()).toEpochMilli();
			}

			@Override
			public Long getUpdatedAt() {
				return Instant.parse(pullRequest.getUpdatedOn()).toEpochMilli();
			}

			@Override
			public MergeRequestUser getAuthor() {
				return mapUser(pullRequest.getAuthor());
			}

			@Override
			public List<MergeRequestUser> getReviewers() {
				return CollectionUtils.map(pullRequest.getReviewers(), BitbucketCloudMergeRequestProvider::mapUser);
			}

			@Override
			public List<MergeRequestUser> getAssignees() {
				// Assignees are always reported as an empty list for Bitbucket Cloud pull
				// requests.
				return CollectionUtils.emptyList();
			}
		};
	}

	private static MergeRequestUser mapUser(BitbucketCloudUser user) {
		return new MergeRequestUser("", user.getNickname(), user.getDisplayName());
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(@NonNull BitbucketCloudPullRequest pullRequest)
			throws ServiceCallException {
		// The split uses limit 2, so "acme/web" gives ["acme", "web"] and any further slashes stay
		// in the second part.
		String[] parts = clientHelper.getRepositoryPath().split("/", 2);

		// Workspace check. A UUID is compared to the source workspace's UUID, so "{a1}" against
		// "{b2}" marks the request as cross-repository. A name is compared to the first segment of
		// the source full name, so path "acme/web" against source "fork-owner/web" returns true.
		if (parts[0].startsWith("{")) { // UUIDs start with a curly brace
			BitbucketCloudWorkspace workspace = getOrFetchWorkspace(pullRequest.getSource().getRepository());
			if (!workspace.getUuid().equals(parts[0])) {
				return true;
			}
		} else { // No UUID, so check if user/workspace names don't match
			String[] pullRequestRepoParts = pullRequest.getSource().getRepository().getFullName().split("/", 2);
			if (!pullRequestRepoParts[0].equals(parts[0])) {
				return true;
			}
		}

		// The workspaces matched, so the result rests on the repository part alone, again compared
		// by UUID or by the second segment of the full name.
		if (parts[1].startsWith("{")) { // same as above, UUIDs start with a curly brace
			BitbucketCloudRepository repository = pullRequest.getSource().getRepository();
			return !repository.getUuid().equals(parts[1]);
		} else { // No UUID, so check if repository names don't match
			String[] pullRequestRepoParts = pullRequest.getSource().getRepository().getFullName().split("/", 2);
			return !pullRequestRepoParts[1].equals(parts[1]);
		}
	}

	private BitbucketCloudWorkspace getOrFetchWorkspace(BitbucketCloudRepository repository) throws ServiceCallException {
		// Uses the workspace embedded in the repository when present and asks the helper only
		// otherwise, which saves a service call.
		if (repository.getWorkspace() != null) {
			return repository.getWorkspace();
		}
		return clientHelper.getWorkspace(repository);
	}

	@Override
	public String getRepositoryPath() {
		return clientHelper.getRepositoryPath();
	}
}
