/*
 * Adapts GitHub pull requests to the generic merge request model. A repository identifier and a
 * data fetch strategy supply pull requests, check runs and commit statuses, and this provider
 * shares both with its build job handler. The inner adapter classes translate a pull request's
 * fields. A StorageException from the strategy is rethrown wrapped in ServiceCallException, and
 * cross-repository detection goes through GitHubCrossRepositoryMergeRequestHandler, which is also
 * handed to the base class.
 */
package com.melnevo.index.repository.git.github;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.dto.GitHubUser;
import com.melnevo.index.merge_request.EMergeRequestBuildStatus;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestProvider;
import com.melnevo.index.merge_request.MergeRequestUser;
import com.melnevo.index.repository.git.common.MergeRequestBuildJobHandlerBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.CheckRunBuilder;
import com.melnevo.index.repository.git.github.data.GitHubBuildJob;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.GitHubDataFetchConfiguration;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.GitHubMergeRequestDataFetchStrategyFactory;
import com.melnevo.index.repository.git.github.merge_request_fetch_strategy.IGitHubMergeRequestDataFetchStrategy;

/**
 * Implementation of {@link MergeRequestProvider} for GitHub pull requests. Build jobs are the check runs and commit
 * statuses of a pull request's head commit, except the check runs Melnevo itself posts.
 */
public class GitHubMergeRequestProvider extends MergeRequestProvider<GitHubPullRequest, GitHubBuildJob> {

	/** The GitHub pull request state of open pull requests; merged and closed ones are "closed". */
	private static final String STATE_OPEN = "open";

	private final PlatformRepositoryIdentifier repositoryIdentifier;

	/**
	 * The factory picks it from the fetch configuration, and the same instance goes to the build
	 * job handler, so pull requests and build jobs are read the same way.
	 */
	private final IGitHubMergeRequestDataFetchStrategy dataFetchStrategy;

	public GitHubMergeRequestProvider(GitHubDataFetchConfiguration dataFetchConfiguration, String repositoryPath,
			IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport, String contextIdentifier) {
		// Parses the "owner/repository" path once, so the provider and its build job handler share
		// one identifier object.
		this(PlatformRepositoryIdentifier.fromRepositoryPath(repositoryPath),
				GitHubMergeRequestDataFetchStrategyFactory.create(dataFetchConfiguration),
				buildIncludeExcludeRegexSupport, contextIdentifier);
	}

	private GitHubMergeRequestProvider(PlatformRepositoryIdentifier repositoryIdentifier,
			IGitHubMergeRequestDataFetchStrategy dataFetchStrategy,
			IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport, String contextIdentifier) {
		// The handler must be built before super returns, so it takes the identifier and strategy
		// as arguments. This instance's fields are still unset at that point.
		super(new GitHubCrossRepositoryMergeRequestHandler(), new GitHubBuildJobHandler(repositoryIdentifier,
				dataFetchStrategy, buildIncludeExcludeRegexSupport, contextIdentifier));
		this.repositoryIdentifier = repositoryIdentifier;
		this.dataFetchStrategy = dataFetchStrategy;
	}

	@Override
	protected List<GitHubPullRequest> getAllOpenPlatformMergeRequests() throws ServiceCallException {
		return dataFetchStrategy.getAllOpenPlatformMergeRequests(repositoryIdentifier);
	}

	/**
	 * Returns whatever the strategy returns, which may be null as the annotation allows. A
	 * StorageException is rethrown wrapped, so callers handle a single exception type.
	 */
	@Override
	public @Nullable GitHubPullRequest getPlatformMergeRequest(long id) throws ServiceCallException {
		try {
			return dataFetchStrategy.getPlatformMergeRequest(repositoryIdentifier, id);
		} catch (StorageException e) {
			throw new ServiceCallException(e);
		}
	}

	@Override
	protected IMergeRequestAdapter createMergeRequestAdapter(GitHubPullRequest pullRequest) {
		return new GitHubMergeRequestAdapter(pullRequest);
	}

	@Override
	protected IMergeRequestBuildJobAdapter createMergeRequestBuildJobAdapter(GitHubBuildJob buildJob) {
		// A completed job maps to COMPLETED whatever its outcome, and every other job maps to
		// IN_PROGRESS.
		return new IMergeRequestBuildJobAdapter() {
			@Override
			public EMergeRequestBuildStatus getStatus() {
				if (buildJob.completed()) {
					return EMergeRequestBuildStatus.COMPLETED;
				}
				return EMergeRequestBuildStatus.IN_PROGRESS;
			}

			@Override
			public @NonNull String getName() {
				return buildJob.name();
			}
		};
	}

	/**
	 * Uses the same static check as the handler given to the base class, so both give the same
	 * answer.
	 */
	@Override
	protected boolean isCrossRepositoryMergeRequest(@NonNull GitHubPullRequest pullRequest) {
		return GitHubCrossRepositoryMergeRequestHandler.isCrossRepoMergeRequest(pullRequest);
	}

	@Override
	public String getRepositoryPath() {
		return repositoryIdentifier.asRepositoryPath();
	}

	/**
	 * MergeRequestUser takes its arguments in this order: e-mail, then login, then display name.
	 */
	private static MergeRequestUser mapUser(GitHubUser user) {
		return new MergeRequestUser(user.getEmail(), user.getLogin(), user.getName());
	}

	/** Adapts a GitHub pull request. */
	private class GitHubMergeRequestAdapter implements IMergeRequestAdapter {

		private final GitHubPullRequest pullRequest;

		private GitHubMergeRequestAdapter(GitHubPullRequest pullRequest) {
			this.pullRequest = pullRequest;
		}

		@Override
		public MergeRequestIdentifier getIdentifier() {
			// Pairs the repository path with the pull request number, e.g. "owner/repo" and 42.
			return new MergeRequestIdentifier(repositoryIdentifier.asRepositoryPath(), pullRequest.number());
		}

		@Override
		public EMergeRequestStatus getStatus() {
			// A merged pull request also has state "closed", so the merged flag is what tells
			// MERGED apart from other closed pull requests, which end up as OTHER.
			if (pullRequest.merged()) {
				return EMergeRequestStatus.MERGED;
			}
			if (STATE_OPEN.equals(pullRequest.state())) {
				return EMergeRequestStatus.OPEN;
			}
			return EMergeRequestStatus.OTHER;
		}

		@Override
		public String getTitle() {
			return pullRequest.title();
		}

		@Override
		public String getSourceBranch() {
			return pullRequest.head().branchName();
		}

		@Override
		public String getCommit() {
			return pullRequest.head().sha();
		}

		@Override
		public String getTargetBranch() {
			return pullRequest.base().branchName();
		}

		@Override
		public String getUrl() {
			return pullRequest.htmlUrl();
		}

		@Override
		public Long getCreatedAt() {
			// Instant.parse needs an ISO-8601 UTC timestamp ending in Z. A null or differently
			// formatted value throws instead of returning null.
			return Instant.parse(pullRequest.createdAt()).toEpochMilli();
		}

		@Override
		public Long getUpdatedAt() {
			return Instant.parse(pullRequest.updatedAt()).toEpochMilli();
		}

		@Override
		public MergeRequestUser getAuthor() {
			return mapUser(pullRequest.author());
		}

		@Override
		public List<MergeRequestUser> getReviewers() {
			// Each reviewer, like each assignee below, is mapped with mapUser, so the same field
			// order applies.
			return CollectionUtils.map(pullRequest.getReviewers(), GitHubMergeRequestProvider::mapUser);
		}

		@Override
		public List<MergeRequestUser> getAssignees() {
			return CollectionUtils.map(pullRequest.getAssignees(), GitHubMergeRequestProvider::mapUser);
		}
	}

	/**
	 * Collects the check runs and commit statuses of a commit as build jobs, leaving out those Melnevo posts under
	 * its context identifier.
	 */
	private static class GitHubBuildJobHandler extends MergeRequestBuildJobHandlerBase<GitHubBuildJob> {

		private final PlatformRepositoryIdentifier repositoryIdentifier;

		private final IGitHubMergeRequestDataFetchStrategy dataFetchStrategy;

		/** Names of Melnevo's own check runs; suffixed names start with one of them. */
		private final Set<String> melnevoCheckRunNamesAndPrefixes;

		private GitHubBuildJobHandler(PlatformRepositoryIdentifier repositoryIdentifier,
				IGitHubMergeRequestDataFetchStrategy dataFetchStrategy,
				IncludeExcludeRegexSupport buildIncludeExcludeRegexSupport, String contextIdentifier) {
			super(buildIncludeExcludeRegexSupport);
			this.repositoryIdentifier = repositoryIdentifier;
			this.dataFetchStrategy = dataFetchStrategy;
			// Computed once per handler from the context identifier, so filtering does not rebuild
			// the names for each build job.
			melnevoCheckRunNamesAndPrefixes = CheckRunBuilder.getMelnevoCheckRunNamesAndPrefixes(contextIdentifier);
		}

		@Override
		public List<GitHubBuildJob> getBuildJobs(String commit) throws ServiceCallException {
			List<GitHubBuildJob> buildJobs = new ArrayList<>();
			try {
				// Check runs are filtered by name and commit statuses by context, both through
				// isMelnevoJob, so results posted under Melnevo's own names are left out of the
				// pull request's builds.
				for (CheckRun checkRun : dataFetchStrategy.getCheckRuns(repositoryIdentifier, commit)) {
					if (!isMelnevoJob(checkRun.name())) {
						buildJobs.add(GitHubBuildJob.of(checkRun));
					}
				}
				for (GitHubCommitStatus commitStatus : dataFetchStrategy.getCommitStatuses(repositoryIdentifier,
						commit)) {
					if (!isMelnevoJob(commitStatus.context())) {
						buildJobs.add(GitHubBuildJob.of(commitStatus));
					}
				}
			} catch (StorageException e) {
				// Wrapping keeps the method's declared ServiceCallException contract, and any jobs
				// gathered before the failure are discarded.
				throw new ServiceCallException(e);
			}
			return buildJobs;
		}

		private boolean isMelnevoJob(String name) {
			// Matches by prefix, not equality: if the set held "Melnevo", a check run named
			// "Melnevo Findings" would be left out too.
			return melnevoCheckRunNamesAndPrefixes.stream().anyMatch(name::startsWith);
		}
	}
}
