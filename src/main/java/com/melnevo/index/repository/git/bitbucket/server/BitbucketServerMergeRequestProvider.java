/*
 * Adapts Bitbucket Server pull requests and commit statuses to the generic merge request model
 * used by the base provider. Fetching goes to the injected data fetch strategy, always scoped to
 * the one repository identifier held by this provider. Each fetched pull request is wrapped in an
 * anonymous adapter whose getters read the pull request record when they are called, and each
 * commit status is wrapped in a small record adapter. The constructor hands the superclass a
 * cross-repository handler and a build job handler that shares this provider's client.
 * Cross-repository detection compares the project key and slug of the source and target
 * repositories.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.EMergeRequestBuildStatus;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUser;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerUser;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.common.webhook.IMergeRequestDataFetchStrategy;

import java.util.List;
import java.util.Objects;

import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Provides merge requests from BitBucket Server.
 */
public class BitbucketServerMergeRequestProvider
		extends MergeRequestProvider<BitbucketServerPullRequest, CommitStatus> {

	/**
	 * Pull request states matched in the adapter's getStatus; they are package-visible so tests
	 * can build pull requests with the same values.
	 */
	@VisibleForTesting
	/* package */ static final String OPEN_STATE = "OPEN";
	@VisibleForTesting
	/* package */ static final String MERGED_STATE = "MERGED";

	/**
	 * Fixed for the provider's lifetime and used for fetching, for building merge request
	 * identifiers and for building HTML URLs.
	 */
	private final PlatformRepositoryIdentifier repositoryIdentifier;
	private final BitbucketServerClient client;
	private final IMergeRequestDataFetchStrategy<BitbucketServerPullRequest> dataFetchStrategy;

	public BitbucketServerMergeRequestProvider(PlatformRepositoryIdentifier repositoryIdentifier,
											   BitbucketServerClient client,
											   IMergeRequestDataFetchStrategy<BitbucketServerPullRequest> dataFetchStrategy,
											   IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport) {
		// The build job handler gets the same client and the build include/exclude patterns, so
		// build job filtering happens there rather than in this class.
		super(new BitbucketServerCrossRepositoryMergeRequestHandler(),
				new BitbucketServerMergeRequestBuildJobHandler(client, buildIncludeExcludeRegexSupport));
		this.repositoryIdentifier = repositoryIdentifier;
		this.client = client;
		this.dataFetchStrategy = dataFetchStrategy;
	}

	@Override
	public List<BitbucketServerPullRequest> getAllOpenPlatformMergeRequests() throws ServiceCallException {
		return dataFetchStrategy.getAllOpenPlatformMergeRequests(repositoryIdentifier);
	}

	@Override
	public @Nullable BitbucketServerPullRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		// The strategy can raise StorageException, which is rewrapped as ServiceCallException so
		// callers only handle the exception this method declares.
		try {
			return dataFetchStrategy.getPlatformMergeRequest(repositoryIdentifier, id);
		} catch (StorageException e) {
			throw new ServiceCallException(e);
		}
	}

	@Override
	protected IMergeRequestAdapter createMergeRequestAdapter(BitbucketServerPullRequest pullRequest) {
		// The adapter keeps references to the pull request and to this provider's identifier and
		// client, so every getter reflects the record as it was passed in, with nothing copied up
		// front.
		return new IMergeRequestAdapter() {
			@Override
			public MergeRequestIdentifier getIdentifier() {
				// Pairs the repository path with the pull request id; the update trigger builds
				// identifiers the same way when it processes pull requests found by source branch.
				return new MergeRequestIdentifier(repositoryIdentifier.asRepositoryPath(), pullRequest.id());
			}

			@Override
			public EMergeRequestStatus getStatus() {
				EMergeRequestStatus status;
				// The comparison is exact and case-sensitive: "OPEN" maps to OPEN, while a
				// lower-case "open" or any state other than OPEN or MERGED falls to OTHER.
				switch (pullRequest.state()) {
					case OPEN_STATE -> status = EMergeRequestStatus.OPEN;
					case MERGED_STATE -> status = EMergeRequestStatus.MERGED;
					default ->
							// We do not handle all potential cases, therefore we do not want to fail the entire job when
							// one state we do not yet recognize is present
							status = EMergeRequestStatus.OTHER;
				}
				return status;
			}

			@Override
			public String getTitle() {
				return pullRequest.title();
			}

			@Override
			public String getSourceBranch() {
				return pullRequest.sourceBranch().displayId();
			}

			@Override
			public String getCommit() {
				// The commit is the latest commit on the source branch ref, meaning the head of
				// the pull request at fetch time.
				return pullRequest.sourceBranch().latestCommit();
			}

			@Override
			public String getTargetBranch() {
				return pullRequest.targetBranch().displayId();
			}

			@Override
			public String getUrl() {
				// The URL is derived by the client from the repository identifier and id, not read
				// from the pull request record.
				return client.getHtmlPullRequestUrl(repositoryIdentifier, pullRequest.id());
			}

			@Override
			public Long getCreatedAt() {
				return pullRequest.createdDate();
			}

			@Override
			public Long getUpdatedAt() {
				return pullRequest.updatedDate();
			}

			@Override
			public MergeRequestUser getAuthor() {
				return mapUser(pullRequest.author().user());
			}

			@Override
			public List<MergeRequestUser> getReviewers() {
				// Each reviewer entry wraps a user, which is mapped the same way as the author, in
				// the order the pull request returns them.
				return CollectionUtils.map(pullRequest.getReviewers(),
						reviewer -> mapUser(reviewer.user()));
			}

			@Override
			public List<MergeRequestUser> getAssignees() {
				// Bitbucket Server does not provide the concept of assignees.
				return CollectionUtils.emptyList();
			}
		};
	}

	/**
	 * Argument order is email, name, display name, as the MergeRequestUser constructor takes them.
	 */
	private static MergeRequestUser mapUser(BitbucketServerUser user) {
		return new MergeRequestUser(user.emailAddress(), user.name(), user.displayName());
	}

	@Override
	protected IMergeRequestBuildJobAdapter createMergeRequestBuildJobAdapter(CommitStatus commitStatus) {
		return new BitbucketServerMergeRequestBuildJobAdapter(commitStatus);
	}

	/**
	 * Either field differing makes it cross-repository: PROJ/repo against proj/REPO is not, while
	 * PROJ/repo-fork against PROJ/repo is.
	 */
	@Override
	protected boolean isCrossRepositoryMergeRequest(@NonNull BitbucketServerPullRequest pullRequest) {
		// The project and repository keys are case-insensitive, so we have to ignore the case.
		return !pullRequest.sourceBranch().repository().getProjectKey()
				.equalsIgnoreCase(pullRequest.targetBranch().repository().getProjectKey()) ||
				!pullRequest.sourceBranch().repository().getSlug()
						.equalsIgnoreCase(pullRequest.targetBranch().repository().getSlug());
	}

	/**
	 * Exposed so the update trigger can query open pull requests by source branch directly,
	 * without going through the fetch strategy.
	 */
	public BitbucketServerClient getClient() {
		return client;
	}

	@Override
	public String getRepositoryPath() {
		return repositoryIdentifier.asRepositoryPath();
	}

	private record BitbucketServerMergeRequestBuildJobAdapter(
			CommitStatus commitStatus) implements IMergeRequestBuildJobAdapter {

		@Override
		public EMergeRequestBuildStatus getStatus() {
			EMergeRequestBuildStatus status;
			// SUCCESSFUL and FAILED both count as completed, so the outcome is not carried by this
			// status; any other state string becomes UNKNOWN.
			switch (commitStatus.getState()) {
				case "SUCCESSFUL", "FAILED" -> status = EMergeRequestBuildStatus.COMPLETED;
				case "INPROGRESS" -> status = EMergeRequestBuildStatus.IN_PROGRESS;
				default -> status = EMergeRequestBuildStatus.UNKNOWN;
			}
			return status;
		}

		@Override
		public @NonNull String getName() {
			// The key is used as the name only when the name is null, and the supplier means the
			// key is read only in that case.
			return Objects.requireNonNullElseGet(commitStatus.getName(), commitStatus::getKey);
		}
	}
}
