/*
 * Connects the generic merge request provider base class to one GitLab project. It lists open
 * merge requests and fetches single ones through the GitLab client, then wraps each GitLab merge
 * request and commit status in an adapter that the base class reads in a uniform way. The
 * constructor hands the base class a cross-repository handler and a build-job handler built from
 * the same client and repository path. A fetch that fails with GitLab's "404 Not found" message
 * counts as a deleted merge request and yields null. A merge request lacking a commit SHA or
 * target branch is reported as unsupported, with a warning.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.merge_request.EMergeRequestBuildStatus;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUser;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommitStatus;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabUser;

import java.time.Instant;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Implementation of {@link MergeRequestProvider} for GitLab Merge Requests.
 */
public class GitLabMergeRequestProvider extends MergeRequestProvider<GitLabMergeRequest, GitLabCommitStatus> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The GitLab merge request state that indicates that a merge request is "open". */
	private static final String STATUS_OPEN = "opened";
	/** The GitLab merge request state that indicates that a merge request is "merged". */
	private static final String STATUS_MERGED = "merged";

	/** The full path of the repository containing the merge requests, e.g. "group/subgroup/projectname". */
	private final String repositoryName;
	/**
	 * Shared by the provider and every adapter: used for listing and fetching merge requests and
	 * for building each merge request's web URL.
	 */
	private final GitLabClient client;

	public GitLabMergeRequestProvider(String repositoryName, GitLabClient client,
									  IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport) {
		// The build-job handler gets the same client and repository path as this provider, plus
		// the include/exclude regex support passed in by the caller.
		super(new GitLabCrossRepositoryMergeRequestHandler(),
				new GitLabMergeRequestBuildJobHandler(client, repositoryName, buildIncludeExcludeRegexSupport));
		this.repositoryName = repositoryName;
		this.client = client;
	}

	@Override
	protected List<GitLabMergeRequest> getAllOpenPlatformMergeRequests() throws ServiceCallException {
		// Returns the client's list unchanged; whether each entry is processed is decided later by
		// isMergeRequestSupported.
		return client.listOpenMergeRequests(repositoryName);
	}

	@Override
	public @Nullable GitLabMergeRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		// Callers read a null result as "this merge request no longer exists"; any other service
		// failure is rethrown unchanged.
		try {
			return client.getMergeRequest(repositoryName, id);
		} catch (ServiceCallException sce) {
			if (wasMergeRequestDeleted(sce)) {
				return null;
			}
			throw sce;
		}
	}

	/** Checks if the given exception indicates that the requested merge request was deleted. */
	private static boolean wasMergeRequestDeleted(ServiceCallException sce) {
		// When the MR was deleted, we get a 404 response
		return sce.getMessage().contains("{\"message\":\"404 Not found\"}");
	}

	@Override
	protected IMergeRequestAdapter createMergeRequestAdapter(GitLabMergeRequest mergeRequest) {
		return new GitLabMergeRequestAdapter(mergeRequest);
	}

	@Override
	protected IMergeRequestBuildJobAdapter createMergeRequestBuildJobAdapter(GitLabCommitStatus commitStatus) {
		return new GitLabBuildJobAdapter(commitStatus);
	}

	@Override
	public boolean isMergeRequestSupported(@NonNull GitLabMergeRequest gitLabMergeRequest) throws ServiceCallException {
		// The base check runs first, and because of short-circuit evaluation the completeness
		// check and its warning only run for merge requests the base class already accepts.
		return super.isMergeRequestSupported(gitLabMergeRequest) && !isIncompleteMergeRequest(gitLabMergeRequest);
	}

	/** Checks whether the merge request lacks its commit or target branch and logs a warning if so. */
	private static boolean isIncompleteMergeRequest(@NonNull GitLabMergeRequest gitLabMergeRequest) {
		// Either value being empty is enough, since the adapter's getCommit and getTargetBranch
		// would hand such empty values on to the base class.
		boolean incomplete = StringUtils.isEmpty(gitLabMergeRequest.sha()) || StringUtils.isEmpty(gitLabMergeRequest.targetBranch());
		if (incomplete) {
			LOGGER.warn("Skipping incomplete GitLab merge request !{} (sha={}, targetBranch={})",
					gitLabMergeRequest.id(), gitLabMergeRequest.sha(), gitLabMergeRequest.targetBranch());
		}
		return incomplete;
	}

	@Override
	public boolean isCrossRepositoryMergeRequest(@NonNull GitLabMergeRequest mergeRequest) {
		// Delegates to the handler's static check, so the result depends only on the merge request
		// and not on this provider's repository.
		return GitLabCrossRepositoryMergeRequestHandler.isCrossRepoMergeRequest(mergeRequest);
	}

	@Override
	public String getRepositoryPath() {
		return repositoryName;
	}

	/** Our implementation of {@link IMergeRequestAdapter} which adapts a GitLab merge request. */
	private class GitLabMergeRequestAdapter implements IMergeRequestAdapter {

		private final GitLabMergeRequest mergeRequest;

		private GitLabMergeRequestAdapter(GitLabMergeRequest mergeRequest) {
			this.mergeRequest = mergeRequest;
		}

		@Override
		public MergeRequestIdentifier getIdentifier() {
			// Pairs the repository path with GitLab's id, so merge requests with the same id in
			// different projects get distinct identifiers.
			return new MergeRequestIdentifier(repositoryName, mergeRequest.id());
		}

		@Override
		public EMergeRequestStatus getStatus() {
			// Only "opened" and "merged" map to specific statuses; every other GitLab state string
			// becomes OTHER.
			return switch (mergeRequest.state()) {
				case STATUS_OPEN -> EMergeRequestStatus.OPEN;
				case STATUS_MERGED -> EMergeRequestStatus.MERGED;
				default -> EMergeRequestStatus.OTHER;
			};
		}

		@Override
		public String getTitle() {
			return mergeRequest.title();
		}

		@Override
		public String getSourceBranch() {
			return mergeRequest.sourceBranch();
		}

		@Override
		public String getCommit() {
			return mergeRequest.sha();
		}

		@Override
		public String getTargetBranch() {
			return mergeRequest.targetBranch();
		}

		@Override
		public String getUrl() {
			return client.getMergeRequestUrl(repositoryName, mergeRequest.id());
		}

		@Override
		public Long getCreatedAt() {
			// Instant.parse requires an ISO-8601 instant and throws DateTimeParseException
			// otherwise; the result is milliseconds since the epoch.
			return Instant.parse(mergeRequest.createdAt()).toEpochMilli();
		}

		@Override
		public Long getUpdatedAt() {
			return Instant.parse(mergeRequest.updatedAt()).toEpochMilli();
		}

		@Override
		public MergeRequestUser getAuthor() {
			return mapUser(mergeRequest.author());
		}

		@Override
		public List<MergeRequestUser> getReviewers() {
			// Each GitLab reviewer is converted with the same mapUser as the author, so all three
			// user lists share one format.
			return CollectionUtils.map(mergeRequest.getReviewers(), GitLabMergeRequestProvider::mapUser);
		}

		@Override
		public List<MergeRequestUser> getAssignees() {
			return CollectionUtils.map(mergeRequest.getAssignees(), GitLabMergeRequestProvider::mapUser);
		}

	}

	/**
	 * Argument order follows the MergeRequestUser constructor: email first, then username, then
	 * display name.
	 */
	private static MergeRequestUser mapUser(GitLabUser user) {
		return new MergeRequestUser(user.email(), user.username(), user.name());
	}


	/** Our implementation of {@link IMergeRequestBuildJobAdapter} which adapts a GitLab commit status. */
	private record GitLabBuildJobAdapter(
			GitLabCommitStatus commitStatus) implements IMergeRequestBuildJobAdapter {


		@Override
		public EMergeRequestBuildStatus getStatus() {
			// COMPLETED covers every terminal job state, including failed and canceled, so it
			// means "finished" and not "succeeded". "manual" also counts as COMPLETED, so a job
			// awaiting a manual start is not treated as still running. Queued and running states
			// map to IN_PROGRESS, and any status string not listed becomes UNKNOWN.
			return switch (commitStatus.status()) {
				case "success", "failed", "warning", "canceled", "skipped" ->
						EMergeRequestBuildStatus.COMPLETED;
				case "manual" ->
						// should we consider this as completed? Or should we ignore these? Or some special case?
						EMergeRequestBuildStatus.COMPLETED;
				case "running", "pending", "created", "scheduled" ->
						EMergeRequestBuildStatus.IN_PROGRESS;
				default -> EMergeRequestBuildStatus.UNKNOWN;
			};
		}

		@Override
		public @NonNull String getName() {
			// The commit status name is what the base class and build-job handler see as the build
			// job's name.
			return commitStatus().name();
		}
	}

}
