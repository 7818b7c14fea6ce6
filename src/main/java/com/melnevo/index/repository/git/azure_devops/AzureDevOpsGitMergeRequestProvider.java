/*
 * Adapts Azure DevOps pull requests to the generic merge request model. The provider fetches pull
 * request DTOs through the client, either all active ones or one by id, and
 * createMergeRequestAdapter wraps a DTO in an adapter whose getters turn its fields into an
 * identifier, status, branch names, timestamps and users. The inner adapter is a non-static class,
 * so it reads the enclosing provider's repositoryName and client. A pull request counts as
 * cross-repository when its source ref lives under refs/pull/.
 */
package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUser;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsIdentityRefDto;

import java.time.Instant;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class AzureDevOpsGitMergeRequestProvider extends MergeRequestProvider<AzureDevOpsGitPullRequestDto, MergeRequestBuildJob> {

	/**
	 * A source ref starting with this prefix marks a pull request from another repository, for
	 * example "refs/pull/42/merge".
	 */
	private static final String SOURCE_REF_CROSS_REPO_PREFIX = "refs/pull/";
	/**
	 * Removed from source and target refs, so "refs/heads/feature/x" is reported as "feature/x".
	 */
	private static final String SOURCE_REF_HEADS_PREFIX = "refs/heads/";

	private final String repositoryName;
	private final AzureDevOpsGitClient client;

	public AzureDevOpsGitMergeRequestProvider(String repositoryName, AzureDevOpsGitClient client) {
		super(null, null);
		this.repositoryName = repositoryName;
		this.client = client;
	}

	@Override
	public List<AzureDevOpsGitPullRequestDto> getAllOpenPlatformMergeRequests() throws ServiceCallException {
		return client.getActivePullRequests();
	}

	@Override
	public @Nullable AzureDevOpsGitPullRequestDto getPlatformMergeRequest(long id) throws ServiceCallException {
		return client.getPullRequest(id);
	}

	@Override
	protected IMergeRequestAdapter createMergeRequestAdapter(AzureDevOpsGitPullRequestDto pullRequest) {
		return new AzureDevOpsMergeRequestAdapter(pullRequest);
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(@NonNull AzureDevOpsGitPullRequestDto pullRequest) {
		// "refs/pull/7/merge" is treated as cross-repository, while "refs/heads/feature" is not.
		return pullRequest.getSourceBranch().startsWith(SOURCE_REF_CROSS_REPO_PREFIX);
	}

	@Override
	public String getRepositoryPath() {
		return repositoryName;
	}

	private class AzureDevOpsMergeRequestAdapter implements IMergeRequestAdapter {

		private final AzureDevOpsGitPullRequestDto pullRequest;

		private AzureDevOpsMergeRequestAdapter(AzureDevOpsGitPullRequestDto pullRequest) {
			this.pullRequest = pullRequest;
		}

		@Override
		public MergeRequestIdentifier getIdentifier() {
			// The identifier pairs the provider's repository name with the pull request id, so
			// equal ids in different repositories stay distinct.
			return new MergeRequestIdentifier(repositoryName, pullRequest.getId());
		}

		@Override
		public EMergeRequestStatus getStatus() {
			// Active maps to OPEN and completed maps to MERGED; any other state falls through to
			// OTHER.
			if (pullRequest.isActive()) {
				return EMergeRequestStatus.OPEN;
			} else if (pullRequest.isCompleted()) {
				return EMergeRequestStatus.MERGED;
			}
			return EMergeRequestStatus.OTHER;
		}

		@Override
		public String getTitle() {
			return pullRequest.getTitle();
		}

		@Override
		public String getSourceBranch() {
			return sanitizeBranchName(pullRequest.getSourceBranch());
		}

		@Override
		public String getCommit() {
			return pullRequest.getLastMergeSourceCommitId();
		}

		@Override
		public String getTargetBranch() {
			return sanitizeBranchName(pullRequest.getTargetBranch());
		}

		private String sanitizeBranchName(String refName) {
			return StringUtils.stripPrefix(refName, SOURCE_REF_HEADS_PREFIX);
		}

		@Override
		public String getUrl() {
			// The link is built by the client from the pull request id alone.
			return client.getPullRequestUrl(pullRequest.getId());
		}

		@Override
		public Long getCreatedAt() {
			// The creation date must be an ISO-8601 instant string, or Instant.parse throws
			// DateTimeParseException.
			return Instant.parse(pullRequest.getCreationDate()).toEpochMilli();
		}

		@Override
		public Long getUpdatedAt() {
			// The update time is the later of the head commit date and the creation date. With
			// head commit 1000 ms and creation 2000 ms, the result is 2000. Without a head commit
			// date, the creation time is used.
			String headCommitDate = pullRequest.getHeadCommitDate();
			if (headCommitDate == null) {
				return getCreatedAt();
			}
			return Long.max(Instant.parse(headCommitDate).toEpochMilli(), getCreatedAt());
		}

		@Override
		public MergeRequestUser getAuthor() {
			AzureDevOpsIdentityRefDto author = pullRequest.getCreatedBy();
			// Author and reviewers are built the same way: an empty first field, then the
			// identity's unique name and display name.
			return new MergeRequestUser("", author.getUniqueName(), author.getDisplayName());
		}

		@Override
		public List<MergeRequestUser> getReviewers() {
			return CollectionUtils.map(pullRequest.getReviewers(),
					reviewer -> new MergeRequestUser("", reviewer.getUniqueName(), reviewer.getDisplayName()));
		}

		@Override
		public List<MergeRequestUser> getAssignees() {
			// Assignees are not read from the pull request, so this always returns an empty list.
			return CollectionUtils.emptyList();
		}
	}

}
