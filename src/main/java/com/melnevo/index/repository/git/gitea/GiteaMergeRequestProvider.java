/*
 * Adapts Gitea pull requests to the generic merge request model. The base class fetches pull
 * requests through the two fetch overrides, which share one GiteaClient and the repository
 * identifier parsed at construction. It then wraps each pull request in a
 * GiteaMergeRequestAdapter, which maps state, branches, head commit, timestamps and users when
 * asked. The adapter is an inner class because it reads the outer repository identifier.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUser;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequest;
import com.melnevo.index.repository.git.gitea.data.GiteaUser;

import java.time.Instant;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Connects to the Gitea REST API and fetches open merge requests.
 */
public class GiteaMergeRequestProvider extends MergeRequestProvider<GiteaPullRequest, MergeRequestBuildJob> {

	private final PlatformRepositoryIdentifier repositoryIdentifier;
	private final GiteaClient client;

	public GiteaMergeRequestProvider(String repositoryPath, GiteaClient client) {
		super(null, null);
		// The path is parsed once here, and getRepositoryPath and every merge request identifier
		// are rebuilt from this parsed form.
		this.repositoryIdentifier = PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath);
		this.client = client;
	}

	@Override
	public @Nullable GiteaPullRequest getPlatformMergeRequest(long mergeRequestIid) throws ServiceCallException {
		try {
			return this.client.getPullRequest(this.repositoryIdentifier, mergeRequestIid);
		} catch (ServiceCallException e) {
			// A 404 means no pull request has that number, so the method reports null; every other
			// failing status is rethrown.
			if (e.getStatusCode() == 404) {
				return null;
			}
			throw e;
		}
	}

	@Override
	protected List<GiteaPullRequest> getAllOpenPlatformMergeRequests() throws ServiceCallException {
		return this.client.getOpenPullRequests(this.repositoryIdentifier);
	}

	@Override
	protected IMergeRequestAdapter createMergeRequestAdapter(GiteaPullRequest pullRequest) {
		return new GiteaMergeRequestAdapter(pullRequest);
	}

	@Override
	protected boolean isCrossRepositoryMergeRequest(@NonNull GiteaPullRequest mergeRequest)
			throws ServiceCallException {
		// Compares the full names of the source and target repositories as strings,
		// case-sensitively. A pull request from owner-a/repo into owner-b/repo yields true.
		return !mergeRequest.sourceBranchInfo().repo().fullName()
				.equals(mergeRequest.targetBranchInfo().repo().fullName());
	}

	@Override
	public String getRepositoryPath() {
		return repositoryIdentifier.asRepositoryPath();
	}

	/**
	 * Builds the shared user record in the order email, username, full name; the author, reviewers
	 * and assignees are all mapped this way.
	 */
	private static MergeRequestUser mapUser(GiteaUser user) {
		return new MergeRequestUser(user.email(), user.username(), user.fullName());
	}

	private class GiteaMergeRequestAdapter implements IMergeRequestAdapter {
		private final GiteaPullRequest giteaPullRequest;

		private GiteaMergeRequestAdapter(GiteaPullRequest pullRequest) {
			this.giteaPullRequest = pullRequest;
		}

		@Override
		public MergeRequestIdentifier getIdentifier() {
			return new MergeRequestIdentifier(repositoryIdentifier.asRepositoryPath(), giteaPullRequest.number());
		}

		/** State value of an open pull request. */
		private static final String STATUS_OPEN = "open";

		@Override
		public EMergeRequestStatus getStatus() {
			// Open is tested first, so the merged flag matters only for non-open pull requests.
			// State closed with merged true gives MERGED, and closed with merged false gives
			// OTHER.
			if (giteaPullRequest.state().equals(STATUS_OPEN)) {
				return EMergeRequestStatus.OPEN;
			}
			if (giteaPullRequest.merged()) {
				return EMergeRequestStatus.MERGED;
			}
			return EMergeRequestStatus.OTHER;
		}

		@Override
		public String getTitle() {
			return giteaPullRequest.title();
		}

		@Override
		public String getSourceBranch() {
			return giteaPullRequest.sourceBranchInfo().ref();
		}

		@Override
		public String getCommit() {
			// The commit is the SHA at the tip of the source branch.
			return giteaPullRequest.sourceBranchInfo().sha();
		}

		@Override
		public String getTargetBranch() {
			return giteaPullRequest.targetBranchInfo().ref();
		}

		@Override
		public String getUrl() {
			return giteaPullRequest.url();
		}

		@Override
		public Long getCreatedAt() {
			// Instant.parse reads the ISO-8601 text, which becomes epoch milliseconds; an instant
			// one second after the epoch gives 1000. Text that does not parse throws
			// DateTimeParseException.
			return Instant.parse(giteaPullRequest.createdAt()).toEpochMilli();
		}

		@Override
		public Long getUpdatedAt() {
			return Instant.parse(giteaPullRequest.updatedAt()).toEpochMilli();
		}

		@Override
		public MergeRequestUser getAuthor() {
			return mapUser(giteaPullRequest.author());
		}

		@Override
		public List<MergeRequestUser> getReviewers() {
			return CollectionUtils.map(giteaPullRequest.getReviewers(), GiteaMergeRequestProvider::mapUser);
		}

		@Override
		public List<MergeRequestUser> getAssignees() {
			return CollectionUtils.map(giteaPullRequest.getAssignees(), GiteaMergeRequestProvider::mapUser);
		}
	}
}
