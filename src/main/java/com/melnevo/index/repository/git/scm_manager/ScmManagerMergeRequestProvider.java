/*
 * Adapts SCM-Manager pull requests of one repository, fetched through ScmManagerClient, to the
 * generic merge-request model. The provider loads single or open pull requests, and its inner
 * adapter exposes each one's id, status, branches, commit, timestamps and users. Ids arrive as
 * strings and are parsed to long, raw status strings map to OPEN, MERGED or OTHER, and ISO-8601
 * timestamps become epoch milliseconds.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUser;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequests.PullRequest;

import java.time.Instant;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ScmManagerMergeRequestProvider extends MergeRequestProvider<PullRequest, MergeRequestBuildJob> {

	private static final String STATUS_OPEN = "OPEN";

	private static final String STATUS_MERGED = "MERGED";

	private final PlatformRepositoryIdentifier repositoryIdentifier;

	private final ScmManagerClient client;

	public ScmManagerMergeRequestProvider(String repositoryPath, ScmManagerClient client) {
		// The superclass receives null for both arguments; repository data here comes from the
		// path and the client instead.
		super(null, null);
		this.repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath);
		this.client = client;
	}

	@Override
	public @Nullable PullRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		return client.getPullRequest(repositoryIdentifier, id);
	}

	@Override
	protected List<PullRequest> getAllOpenPlatformMergeRequests() throws ServiceCallException {
		return client.getOpenPullRequests(repositoryIdentifier);
	}

	@Override
	protected IMergeRequestAdapter createMergeRequestAdapter(PullRequest pullRequest) {
		return new ScmManagerMergeRequestAdapter(pullRequest);
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(@NonNull PullRequest pullRequest) {
		// Always false, so every pull request is treated as coming from the same repository.
		return false;
	}

	@Override
	public String getRepositoryPath() {
		return repositoryIdentifier.asRepositoryPath();
	}

	private class ScmManagerMergeRequestAdapter implements IMergeRequestAdapter {

		private final PullRequest pullRequest;

		private ScmManagerMergeRequestAdapter(PullRequest pullRequest) {
			this.pullRequest = pullRequest;
		}

		@Override
		public MergeRequestIdentifier getIdentifier() {
			// Long.parseLong throws NumberFormatException if the platform id is not a decimal
			// number.
			return new MergeRequestIdentifier(repositoryIdentifier.asRepositoryPath(), Long.parseLong(pullRequest.getId()));
		}

		@Override
		public EMergeRequestStatus getStatus() {
			EMergeRequestStatus status;
			// Matching is exact and case-sensitive: "OPEN" maps to OPEN, while "open" or any other
			// status falls through to OTHER.
			switch (pullRequest.getStatus()) {
			case ScmManagerMergeRequestProvider.STATUS_OPEN:
				status = EMergeRequestStatus.OPEN;
				break;
			case ScmManagerMergeRequestProvider.STATUS_MERGED:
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
			return pullRequest.getSourceBranch();
		}

		@Override
		public String getCommit() {
			// The commit reported for the merge request is the pull request's source revision.
			return pullRequest.getSourceRevision();
		}

		@Override
		public String getTargetBranch() {
			return pullRequest.getTargetBranch();
		}

		@Override
		public String getUrl() {
			return client.getPullRequestUrl(Long.parseLong(pullRequest.getId()), repositoryIdentifier.asRepositoryPath());
		}

		@Override
		public Long getCreatedAt() {
			// Instant.parse accepts only the ISO-8601 instant form ending in a zone marker such as
			// Z, and throws DateTimeParseException on anything else.
			return Instant.parse(pullRequest.getCreationDate()).toEpochMilli();
		}

		@Override
		public Long getUpdatedAt() {
			String lastModified = pullRequest.getLastModified();
			// A pull request that was never modified reports its creation time as its update time.
			if (lastModified != null) {
				return Instant.parse(lastModified).toEpochMilli();
			}
			return getCreatedAt();
		}

		@Override
		public MergeRequestUser getAuthor() {
			return mapUser(pullRequest.getAuthor());
		}

		@Override
		public List<MergeRequestUser> getReviewers() {
			return CollectionUtils.map(pullRequest.getReviewers(), ScmManagerMergeRequestAdapter::mapUser);
		}

		@Override
		public List<MergeRequestUser> getAssignees() {
			// Always empty; SCM-Manager pull requests are not mapped to assignees.
			return CollectionUtils.emptyList();
		}

		private static MergeRequestUser mapUser(PullRequest.ScmManagerUser user) {
			// Arguments are passed in the order mail, id, display name.
			return new MergeRequestUser(user.getMail(), user.getId(), user.getDisplayName());
		}
	}
}
