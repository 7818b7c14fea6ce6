package com.melnevo.index.merge_request;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.repository.git.common.MergeRequestBuildJobHandlerBase;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.ICrossRepositoryMergeRequestHandler;

/**
 * Reads the merge requests of one repository from a code collaboration platform and converts them into
 * {@link MergeRequest}s, including the state of the build jobs of their head commits.
 *
 * @param <M> the platform's merge request type
 * @param <B> the platform's build job type
 */
public abstract class MergeRequestProvider<M, B> {

	/** Handles merge requests from forks; {@code null} if the platform has none. */
	private final @Nullable ICrossRepositoryMergeRequestHandler<M> crossRepositoryMergeRequestHandler;

	/** Fetches the build jobs of head commits; {@code null} if build completeness is not supported. */
	private final @Nullable MergeRequestBuildJobHandlerBase<B> buildJobHandler;

	protected MergeRequestProvider(@Nullable ICrossRepositoryMergeRequestHandler<M> crossRepositoryMergeRequestHandler,
			@Nullable MergeRequestBuildJobHandlerBase<B> buildJobHandler) {
		this.crossRepositoryMergeRequestHandler = crossRepositoryMergeRequestHandler;
		this.buildJobHandler = buildJobHandler;
	}

	/** Returns all open merge requests of the repository as the platform reports them. */
	protected abstract List<M> getAllOpenPlatformMergeRequests() throws ServiceCallException;

	/** Returns the merge request with the given ID, or {@code null} if the platform does not know it (anymore). */
	public abstract @Nullable M getPlatformMergeRequest(long id) throws ServiceCallException;

	/** Adapts the platform's merge request to the platform-neutral view. */
	protected abstract IMergeRequestAdapter createMergeRequestAdapter(M mergeRequest);

	/**
	 * Adapts the platform's build job to the platform-neutral view. Providers whose build jobs are
	 * {@link MergeRequestBuildJob}s already need not override this.
	 */
	protected IMergeRequestBuildJobAdapter createMergeRequestBuildJobAdapter(B buildJob) {
		if (buildJob instanceof MergeRequestBuildJob job) {
			return new IMergeRequestBuildJobAdapter() {
				@Override
				public EMergeRequestBuildStatus getStatus() {
					return job.status();
				}

				@Override
				public @NonNull String getName() {
					return job.name();
				}
			};
		}
		throw new IllegalStateException("No build job adapter for " + buildJob.getClass().getName());
	}

	/** Returns whether the merge request's source branch lives in a repository other than the target repository. */
	protected abstract boolean isCrossRepositoryMergeRequest(@NonNull M mergeRequest) throws ServiceCallException;

	/** Returns the path of the repository on the platform. */
	public abstract String getRepositoryPath();

	/**
	 * Returns whether Melnevo handles the merge request. Merge requests from other repositories are only handled if the
	 * platform supports them.
	 */
	public boolean isMergeRequestSupported(@NonNull M mergeRequest) throws ServiceCallException {
		return crossRepositoryMergeRequestHandler != null || !isCrossRepositoryMergeRequest(mergeRequest);
	}

	/** Returns all open merge requests of the repository that are {@link #isMergeRequestSupported supported}. */
	public List<M> getPlatformMergeRequests() throws ServiceCallException {
		List<M> mergeRequests = new ArrayList<>();
		for (M mergeRequest : getAllOpenPlatformMergeRequests()) {
			if (isMergeRequestSupported(mergeRequest)) {
				mergeRequests.add(mergeRequest);
			}
		}
		return mergeRequests;
	}

	/** Returns all supported open merge requests, converted. */
	public List<MergeRequest> getAllSupportedOpenMergeRequests() throws ServiceCallException {
		return convertToMergeRequests(getPlatformMergeRequests());
	}

	/** Returns the converted merge request with the given ID, or {@code null} if the platform does not know it. */
	public @Nullable MergeRequest getMergeRequest(long id) throws ServiceCallException {
		M mergeRequest = getPlatformMergeRequest(id);
		if (mergeRequest == null) {
			return null;
		}
		return convertToMergeRequest(mergeRequest);
	}

	/** Converts the given merge requests, one result per merge request and in the same order. */
	public List<MergeRequest> convertToMergeRequests(List<M> mergeRequests) throws ServiceCallException {
		List<MergeRequest> result = new ArrayList<>();
		for (M mergeRequest : mergeRequests) {
			result.add(convertToMergeRequest(mergeRequest));
		}
		return result;
	}

	/**
	 * Converts the given merge request. The source branch of a merge request from another repository is the local
	 * branch its commits are fetched to.
	 */
	public MergeRequest convertToMergeRequest(M mergeRequest) throws ServiceCallException {
		IMergeRequestAdapter adapter = createMergeRequestAdapter(mergeRequest);
		String commit = adapter.getCommit();
		String sourceBranch = getCrossRepositorySourceBranch(mergeRequest)
				.map(CrossRepositoryMergeRequestSourceBranch::localBranchName).orElseGet(adapter::getSourceBranch);
		return new MergeRequest(adapter.getIdentifier(), adapter.getStatus(), adapter.getTitle(),
				new SourceBranchAndCommit(sourceBranch, commit), adapter.getTargetBranch(), adapter.getUrl(),
				adapter.getCreatedAt(), adapter.getUpdatedAt(), adapter.getAuthor(), adapter.getAssignees(),
				adapter.getReviewers(), createBuildPipelineInfo(commit));
	}

	/** Collects the build jobs of the given head commit that match the configured patterns. */
	private MergeRequestBuildPipelineInfo createBuildPipelineInfo(@Nullable String commit)
			throws ServiceCallException {
		if (buildJobHandler == null || !buildJobHandler.isBuildIncludeExcludePatternSet()) {
			return MergeRequestBuildPipelineInfo.empty();
		}
		IncludeExcludeRegexSupport patterns = buildJobHandler.getBuildIncludeExcludeRegexSupport();
		List<MergeRequestBuildJob> jobs = new ArrayList<>();
		if (commit != null) {
			for (B buildJob : buildJobHandler.getBuildJobs(commit)) {
				IMergeRequestBuildJobAdapter adapter = createMergeRequestBuildJobAdapter(buildJob);
				if (patterns.isIncluded(adapter.getName())) {
					jobs.add(new MergeRequestBuildJob(adapter.getName(), adapter.getStatus()));
				}
			}
		}
		return new MergeRequestBuildPipelineInfo(jobs, patterns.getIncludePatterns(), patterns.getExcludePatterns());
	}

	/** Returns the source branch of the merge request if it comes from another repository that is supported. */
	public Optional<CrossRepositoryMergeRequestSourceBranch> getCrossRepositorySourceBranch(M mergeRequest) {
		if (crossRepositoryMergeRequestHandler == null
				|| !crossRepositoryMergeRequestHandler.isCrossRepositoryMergeRequest(mergeRequest)) {
			return Optional.empty();
		}
		return Optional.of(crossRepositoryMergeRequestHandler.getSourceBranch(mergeRequest));
	}

	/** Returns the configured patterns of the build jobs that must be complete; empty if there are none. */
	public IncludeExcludeRegexSupport getConfiguredBuildJobIncludeExcludePatterns() {
		if (buildJobHandler == null) {
			return new IncludeExcludeRegexSupport();
		}
		return buildJobHandler.getBuildIncludeExcludeRegexSupport();
	}

	/** Returns whether votes wait for the build jobs of the head commit to complete. */
	public boolean requiresBuildCompletenessBeforeVoting() {
		return buildJobHandler != null && buildJobHandler.isBuildIncludeExcludePatternSet();
	}

	/**
	 * The branch to analyze for a merge request and its head commit.
	 *
	 * @param sourceBranchName the name of the (local) source branch
	 * @param sourceCommitHash the head commit, {@code null} if the source branch does not exist anymore
	 */
	public record SourceBranchAndCommit(String sourceBranchName, @Nullable String sourceCommitHash) {
	}

	/** The platform-neutral view of a platform's merge request. */
	public interface IMergeRequestAdapter {

		/** Returns the identifier (repository path and ID). */
		MergeRequestIdentifier getIdentifier();

		/** Returns the state. */
		EMergeRequestStatus getStatus();

		/** Returns the title. */
		String getTitle();

		/** Returns the name of the source branch. */
		String getSourceBranch();

		/** Returns the head commit of the source branch. */
		String getCommit() throws ServiceCallException;

		/** Returns the name of the target branch. */
		String getTargetBranch();

		/** Returns the URL of the merge request's web page. */
		String getUrl();

		/** Returns the creation time in milliseconds. */
		Long getCreatedAt();

		/** Returns the time of the last update in milliseconds. */
		Long getUpdatedAt();

		/** Returns the author. */
		MergeRequestUser getAuthor();

		/** Returns the reviewers. */
		List<MergeRequestUser> getReviewers();

		/** Returns the assignees. */
		List<MergeRequestUser> getAssignees();
	}

	/** The platform-neutral view of a platform's build job. */
	public interface IMergeRequestBuildJobAdapter {

		/** Returns the state of the job. */
		EMergeRequestBuildStatus getStatus();

		/** Returns the name of the job. */
		@NonNull
		String getName();
	}
}
