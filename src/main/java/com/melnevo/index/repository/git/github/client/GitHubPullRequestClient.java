/*
 * Wraps GitHub's REST endpoints for pull request comments and reactions, pull requests and their
 * files, check runs, commit statuses, collaborators and instance meta data, turning each
 * PlatformRepositoryIdentifier into the owner and repo path parts. Calls for a single object
 * forward straight to the Retrofit proxy gitHubApi inherited from GitHubClientBase. List calls go
 * through HttpPaginationUtils, given the first request with a page size of 100 and the matching
 * FromNextPage method, which takes a full page URL from the 'Link' header. A few methods turn a
 * ServiceCallException into Optional.empty(), false or true instead of throwing.
 */
package com.melnevo.index.repository.git.github.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.client.GitHubClientBase;
import com.melnevo.core.rest.HttpPaginationUtils;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.CheckRuns;
import com.melnevo.index.repository.git.github.data.CombinedCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubChangedFile;
import com.melnevo.index.repository.git.github.data.GitHubCommentReaction;
import com.melnevo.index.repository.git.github.data.GitHubCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;
import com.melnevo.index.repository.git.github.data.GitHubPullRequestComment;
import com.melnevo.index.repository.git.github.data.MetaInfo;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

/**
 * Client for the pull request parts of GitHub's API.
 */
public class GitHubPullRequestClient extends GitHubClientBase<IGitHubPullRequestApi> {

	public GitHubPullRequestClient(GitHubApplicationDescription applicationDescription, String accessToken,
			@Nullable Logger interactionLogger) {
		// The API server of the application description becomes the base that the relative
		// endpoint paths of IGitHubPullRequestApi resolve against; the interaction logger may be
		// null.
		super(applicationDescription.getApiServer(), accessToken, interactionLogger, IGitHubPullRequestApi.class);
	}

	/**
	 * @see IGitHubPullRequestApi#getPullRequestComments(String, String, int, int)
	 */
	public List<GitHubPullRequestComment> getPullRequestComments(
			PlatformRepositoryIdentifier repositoryIdentifier, int pullRequestNumber) throws ServiceCallException {
		// Comments are read from the issue comments endpoint with 100 per page, so a pull request
		// with 250 comments takes three requests, of 100, 100 and 50.
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(() ->
				gitHubApi.getPullRequestComments(
						repositoryIdentifier.getOwner(),
						repositoryIdentifier.getRepo(),
						pullRequestNumber,
						100), gitHubApi::getPullRequestCommentsFromNextPage);
	}

	/**
	 * @see IGitHubPullRequestApi#deletePullRequestComment(String, String, long)
	 */
	public void deletePullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long commentId)
			throws ServiceCallException {
		gitHubApi.deletePullRequestComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), commentId);
	}

	/**
	 * @see IGitHubPullRequestApi#createPullRequestComment(String, String, int, GitHubPullRequestComment)
	 */
	public void createPullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier,
			int pullRequestNumber, GitHubPullRequestComment comment) throws ServiceCallException {
		gitHubApi.createPullRequestComment(repositoryIdentifier.getOwner(),
				repositoryIdentifier.getRepo(), pullRequestNumber, comment);
	}

	/**
	 * @see IGitHubPullRequestApi#createPullRequestCommentReaction(String, String, long, GitHubCommentReaction)
	 * @return the reaction id
	 */
	public long createPullRequestCommentReaction(PlatformRepositoryIdentifier repositoryIdentifier, long commentId,
			GitHubCommentReaction.EReactionType reactionType) throws ServiceCallException {
		// Only the reaction type is sent; the id is left null because the server assigns it and
		// returns it in the response.
		GitHubCommentReaction reaction = gitHubApi.createPullRequestCommentReaction(repositoryIdentifier.getOwner(),
				repositoryIdentifier.getRepo(),
				commentId, new GitHubCommentReaction(reactionType, null));
		// If the response has no id, this throws a NullPointerException with this message rather
		// than returning a value.
		return Objects.requireNonNull(reaction.id(), "GitHub returned a reaction without an id.");
	}

	/**
	 * @see IGitHubPullRequestApi#deletePullRequestCommentReaction(String, String, long, long)
	 */
	public void deletePullRequestCommentReaction(PlatformRepositoryIdentifier repositoryIdentifier,
			long commentId, long reactionId) throws ServiceCallException {
		gitHubApi.deletePullRequestCommentReaction(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
				commentId, reactionId);
	}

	/**
	 * @see IGitHubPullRequestApi#getOpenPullRequests(String, String, int)
	 */
	public List<GitHubPullRequest> getOpenPullRequests(PlatformRepositoryIdentifier repositoryIdentifier)
			throws ServiceCallException {
		// The 'state=open' filter is fixed in the endpoint path, so this never lists closed pull
		// requests.
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(() ->
				gitHubApi.getOpenPullRequests(
						repositoryIdentifier.getOwner(),
						repositoryIdentifier.getRepo(),
						100), gitHubApi::getOpenPullRequestsFromNextPage);
	}

	/**
	 * @see IGitHubPullRequestApi#getPullRequest(String, String, int)
	 */
	public GitHubPullRequest getPullRequest(PlatformRepositoryIdentifier repositoryIdentifier,
			int pullRequestNumber) throws ServiceCallException {
		return gitHubApi.getPullRequest(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestNumber);
	}

	/**
	 * @see IGitHubPullRequestApi#getPullRequestFiles(String, String, int, int)
	 */
	public List<GitHubChangedFile> getPullRequestFiles(PlatformRepositoryIdentifier repositoryIdentifier,
			int pullRequestNumber) throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(() ->
				gitHubApi.getPullRequestFiles(
						repositoryIdentifier.getOwner(),
						repositoryIdentifier.getRepo(),
						pullRequestNumber,
						100),
				gitHubApi::getPullRequestFilesFromNextPage);
	}

	/**
	 * @see IGitHubPullRequestApi#createCheckRun(String, String, CheckRun)
	 * @return the ID of the Check Run to be able to update it
	 */
	public long createCheckRun(PlatformRepositoryIdentifier repositoryIdentifier, CheckRun checkRun)
			throws ServiceCallException {
		// Only the id of the check run the server returns is kept; callers pass it to
		// updateCheckRun or getCheckRunById later.
		return
				gitHubApi.createCheckRun(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), checkRun).id();
	}

	/**
	 * @see IGitHubPullRequestApi#getCheckRunById(String, String, long)
	 */
	public Optional<CheckRun> getCheckRunById(PlatformRepositoryIdentifier repositoryIdentifier, long checkRunId) {
		try {
			// Any ServiceCallException is caught, not just a missing run, so an empty result can
			// also mean a network or permission failure.
			return Optional.of(gitHubApi.getCheckRunById(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), checkRunId));
		} catch (ServiceCallException e) {
			// The warning keeps the exception and the id, since the caller sees only an empty
			// Optional.
			logger.atWarn().withThrowable(e)
					.log("Failed to fetch check run for id '{}'. This might happen when a user force pushed on a branch.",
							checkRunId);
			return Optional.empty();
		}
	}

	/**
	 * @see IGitHubPullRequestApi#updateCheckRun(String, String, long, CheckRun)
	 */
	public void updateCheckRun(PlatformRepositoryIdentifier repositoryIdentifier, long checkRunId,
			CheckRun checkRun) throws ServiceCallException {
		gitHubApi.updateCheckRun(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), checkRunId, checkRun);
	}

	/**
	 * @see IGitHubPullRequestApi#updateCheckRun(String, String, long, CheckRun)
	 */
	public boolean closeCheckRun(CheckRun checkRun, PlatformRepositoryIdentifier repositoryIdentifier, String reason,
			String explanation) {
		// A run that is already completed is left as it is and counts as closed, with no request
		// made.
		if (checkRun.status() == CheckRun.Status.COMPLETED) {
			return true;
		}
		try {
			logger.info("Setting check run '{}' at revision '{}' to 'skipped'.", checkRun.id(), checkRun.headSha());
			// The update body is a copy of the given run with a new output title and text and the
			// conclusion SKIPPED, sent to the run's own id.
			updateCheckRun(repositoryIdentifier, checkRun.id(),
					CheckRun.builder(checkRun).withOutputTitle(reason).withOutputText(explanation)
							.withConclusion(CheckRun.Conclusion.SKIPPED).build());
			// Returns true on success and false after logging on failure, so no
			// ServiceCallException reaches the caller.
			return true;
		} catch (ServiceCallException e) {
			logger.atError().withThrowable(e).log("Failed to close outdated check run '{}'.",
					checkRun.id());
			return false;
		}
	}

	/**
	 * @see IGitHubPullRequestApi#getCheckRunsForCommit(String, String, String, int)
	 */
	public List<CheckRun> getCheckRuns(PlatformRepositoryIdentifier repositoryIdentifier, String sha)
			throws ServiceCallException {
		// Each page is a CheckRuns wrapper, so CheckRuns::getCheckRuns pulls the list out of every
		// page before the lists are joined.
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(() ->
				gitHubApi.getCheckRunsForCommit(
						repositoryIdentifier.getOwner(),
						repositoryIdentifier.getRepo(),
						sha,
						100), gitHubApi::getCheckRunsForCommitFromNextPage, CheckRuns::getCheckRuns);
	}

	/**
	 * @see IGitHubPullRequestApi#getCheckRunsForCommit(String, String, String, String, int)
	 */
	public List<CheckRun> getCheckRuns(PlatformRepositoryIdentifier repositoryIdentifier, String sha, String status)
			throws ServiceCallException {
		// The endpoint adds 'filter=all', so runs are filtered by the given status but not limited
		// to the latest run of each name.
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(() ->
				gitHubApi.getCheckRunsForCommit(
						repositoryIdentifier.getOwner(),
						repositoryIdentifier.getRepo(),
						sha,
						status,
						100), gitHubApi::getCheckRunsForCommitFromNextPage, CheckRuns::getCheckRuns);
	}

	/**
	 * @see IGitHubPullRequestApi#getCheckRunsForCommitByName(String, String, String, String, int)
	 */
	public List<CheckRun> getCheckRunsByName(PlatformRepositoryIdentifier repositoryIdentifier, String sha,
			String checkName) throws ServiceCallException {
		// The endpoint adds 'filter=latest' and the check name; all three check run lists share
		// one next-page method because it takes the full URL.
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(() ->
				gitHubApi.getCheckRunsForCommitByName(
						repositoryIdentifier.getOwner(),
						repositoryIdentifier.getRepo(),
						sha,
						checkName,
						100), gitHubApi::getCheckRunsForCommitFromNextPage, CheckRuns::getCheckRuns);
	}

	/**
	 * @see IGitHubPullRequestApi#getCombinedCommitStatus(String, String, String, int)
	 */
	public List<GitHubCommitStatus> getCommitStatuses(PlatformRepositoryIdentifier repositoryIdentifier,
			String sha) throws ServiceCallException {
		// Statuses come from the combined status of the ref, one CombinedCommitStatus per page,
		// unwrapped by getCommitStatuses.
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(() ->
				gitHubApi.getCombinedCommitStatus(
						repositoryIdentifier.getOwner(),
						repositoryIdentifier.getRepo(),
						sha,
						100),
				gitHubApi::getCombinedCommitStatusFromNextPage, CombinedCommitStatus::getCommitStatuses);
	}
	/**
	 * @see IGitHubPullRequestApi#checkUserIsCollaborator(String, String, String)
	 */
	public boolean isUserCollaborator(PlatformRepositoryIdentifier repositoryIdentifier, String username)
			throws ServiceCallException {
		try {
			// The response body is ignored; returning without an exception is what marks the user
			// as a collaborator.
			gitHubApi.checkUserIsCollaborator(repositoryIdentifier.getOwner(),
					repositoryIdentifier.getRepo(), username);
			return true;
		} catch (ServiceCallException e) {
			// A 404 means the user is not a collaborator and gives false; any other failure is
			// thrown again to the caller.
			if (e.isHttp404()) {
				return false;
			}
			throw e;
		}
	}

	/**
	 * @see IGitHubPullRequestApi#getMetaInfoForEnterpriseInstance()
	 */
	public MetaInfo getMetaInfoForEnterpriseInstance() throws ServiceCallException {
		// The relative path 'meta' is resolved against the API server passed in the constructor.
		return gitHubApi.getMetaInfoForEnterpriseInstance();
	}
}
