/*
 * Turns GitHub pull requests into cross-repository source branch records and decides whether a
 * pull request comes from a repository other than its target. The interface check delegates to a
 * static test comparing the generated IDs of the head and base repositories, while the source
 * branch combines the pull request's head ref with the head label's two parts.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepoMergeRequestSourceBranch;
import com.melnevo.index.repository.git.cross_repo_merge_requests.ICrossRepoMergeRequestHandler;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.PullRequest;
import org.eclipse.egit.github.core.Repository;

/** {@link ICrossRepoMergeRequestHandler} specific to GitHub. */
public class GitHubCrossRepoMergeRequestHandler implements ICrossRepoMergeRequestHandler<PullRequest> {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public CrossRepoMergeRequestSourceBranch getSourceBranch(PullRequest pullRequest) {
		// The head label's first part becomes the source identifier and the second the remote
		// source branch, split at the first colon.
		Pair<String, String> sourceIdentifierAndRemoteSourceBranch = StringUtils.splitAtFirst(getHeadLabel(pullRequest),
				':');
		return new CrossRepoMergeRequestSourceBranch(getRemoteRef(pullRequest),
				sourceIdentifierAndRemoteSourceBranch.getFirst(), sourceIdentifierAndRemoteSourceBranch.getSecond());
	}

	@Override
	public boolean isCrossRepositoryMergeRequest(PullRequest pullRequest) {
		return isCrossRepoMergeRequest(pullRequest);
	}

	/**
	 * Creates the full remote ref identifying the head of a pull request in a GitHub repository.
	 */
	private static String getRemoteRef(PullRequest pullRequest) {
		// GitHub serves each pull request's head under this ref in the target repository; pull
		// request 42 gives "refs/pull/42/head".
		return "refs/pull/" + pullRequest.getNumber() + "/head";
	}

	private static String getHeadLabel(PullRequest pullRequest) {
		return pullRequest.getHead().getLabel();
	}

	/**
	 * Detects cross repository pull requests by comparing the IDs of the source and target repositories.
	 */
	public static boolean isCrossRepoMergeRequest(PullRequest pullRequest) {
		Repository headRepo = pullRequest.getHead().getRepo();
		Repository baseRepo = pullRequest.getBase().getRepo();
		// A missing head or base repository makes the pull request count as same-repository
		// instead of failing; only a debug message records it.
		if (headRepo == null || baseRepo == null) {
			LOGGER.debug(
					"Source or target repository for pull request {} could not be found. Head ref is '{}', base ref is '{}'. "
							+ "This will not be handled as a cross-repository pull request.",
					pullRequest.getNumber(), pullRequest.getHead().getRef(), pullRequest.getBase().getRef());
			return false;
		}
		String headRepoId = headRepo.generateId();
		String baseRepoId = baseRepo.generateId();
		// Objects.equals treats two null IDs as equal, so that case also counts as
		// same-repository.
		return !Objects.equals(headRepoId, baseRepoId);
	}

}
