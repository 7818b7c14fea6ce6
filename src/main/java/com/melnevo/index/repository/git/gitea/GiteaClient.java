package com.melnevo.index.repository.git.gitea;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.HttpPaginationUtils;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.gitea.data.GiteaChangedFile;
import com.melnevo.index.repository.git.gitea.data.GiteaCommitStatusCreate;
import com.melnevo.index.repository.git.gitea.data.GiteaIssueComment;
import com.melnevo.index.repository.git.gitea.data.GiteaIssueCommentCreate;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequest;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequestPatch;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequestReview;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequestReviewComment;
import com.melnevo.index.repository.git.gitea.data.GiteaPullRequestReviewCreate;
import com.melnevo.index.repository.git.gitea.data.GiteaRepository;
import com.melnevo.index.repository.git.gitea.data.GiteaWebhook;
import com.melnevo.index.repository.git.gitea.data.GiteaWebhookConfig;

/** Client for a Gitea server, authenticated with user name and password (or access token). */
public class GiteaClient {

	private final IGiteaApi gitea;

	public GiteaClient(String baseUrl, String username, String password, Logger interactionLogger) {
		gitea = Retrofit.builder(StringUtils.ensureEndsWith(baseUrl, "/"))
				.withBasicAuthentication(username, password, StandardCharsets.UTF_8)
				.withInteractionLogger(interactionLogger).create(IGiteaApi.class);
	}

	/** Returns the repository. */
	public GiteaRepository getRepository(PlatformRepositoryIdentifier repository) throws ServiceCallException {
		return gitea.getRepository(repository.getOwner(), repository.getRepo());
	}

	/** Returns the webhooks of the repository. */
	public List<GiteaWebhook> getRepositoryWebhooks(PlatformRepositoryIdentifier repository)
			throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitea.getWebhooks(repository.getOwner(), repository.getRepo()), gitea::getNextWebhooks);
	}

	/** Creates an active webhook of the repository that posts the given events as JSON to the URL. */
	public void createRepositoryWebhook(PlatformRepositoryIdentifier repository, String url, String[] events)
			throws ServiceCallException {
		gitea.createWebhook(repository.getOwner(), repository.getRepo(),
				new GiteaWebhook(true, events, "gitea", "*", new GiteaWebhookConfig(url, "json")));
	}

	/** Returns all open pull requests of the repository. */
	public List<GiteaPullRequest> getOpenPullRequests(PlatformRepositoryIdentifier repository)
			throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitea.getOpenPullRequests(repository.getOwner(), repository.getRepo()),
				gitea::getNextPullRequests);
	}

	/** Returns the pull request with the given number. */
	public GiteaPullRequest getPullRequest(PlatformRepositoryIdentifier repository, long number)
			throws ServiceCallException {
		return gitea.getPullRequest(repository.getOwner(), repository.getRepo(), number);
	}

	/** Replaces the description of the pull request. */
	public void updatePullRequestDescription(PlatformRepositoryIdentifier repository, long number, String body)
			throws ServiceCallException {
		gitea.patchPullRequest(repository.getOwner(), repository.getRepo(), number, new GiteaPullRequestPatch(body));
	}

	/** Returns the files the pull request changes. */
	public List<GiteaChangedFile> getPullRequestFiles(PlatformRepositoryIdentifier repository, long number)
			throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitea.getPullRequestFiles(repository.getOwner(), repository.getRepo(), number),
				gitea::getNextPullRequestFiles);
	}

	/** Returns the reviews of the pull request. */
	public List<GiteaPullRequestReview> getPullRequestReviews(PlatformRepositoryIdentifier repository, long number)
			throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitea.getPullRequestReviews(repository.getOwner(), repository.getRepo(), number),
				gitea::getNextPullRequestReviews);
	}

	/** Returns the comments of a review of the pull request. */
	public List<GiteaPullRequestReviewComment> getPullRequestReviewComments(PlatformRepositoryIdentifier repository,
			long number, long reviewId) throws ServiceCallException {
		return List.of(gitea.getPullRequestReviewComments(repository.getOwner(), repository.getRepo(), number,
				reviewId));
	}

	/** Adds a review to the pull request. */
	public void createPullRequestReview(PlatformRepositoryIdentifier repository, long number,
			GiteaPullRequestReviewCreate review) throws ServiceCallException {
		gitea.createPullRequestReview(repository.getOwner(), repository.getRepo(), number, review);
	}

	/** Deletes a review of the pull request. */
	public void deletePullRequestReview(PlatformRepositoryIdentifier repository, long number, long reviewId)
			throws ServiceCallException {
		gitea.deletePullRequestReview(repository.getOwner(), repository.getRepo(), number, reviewId);
	}

	/** Returns the (conversation) comments of the pull request. */
	public List<GiteaIssueComment> getPullRequestComments(PlatformRepositoryIdentifier repository, long number)
			throws ServiceCallException {
		return List.of(gitea.getIssueComments(repository.getOwner(), repository.getRepo(), number));
	}

	/** Adds a comment to the pull request. */
	public void createPullRequestComment(PlatformRepositoryIdentifier repository, long number, String body)
			throws ServiceCallException {
		gitea.createIssueComment(repository.getOwner(), repository.getRepo(), number,
				new GiteaIssueCommentCreate(body));
	}

	/** Deletes a comment of the pull request. */
	public void deletePullRequestComment(PlatformRepositoryIdentifier repository, long commentId)
			throws ServiceCallException {
		gitea.deleteIssueComment(repository.getOwner(), repository.getRepo(), commentId);
	}

	/** Sets a status of the commit. */
	public void createCommitStatus(PlatformRepositoryIdentifier repository, String sha,
			GiteaCommitStatusCreate status) throws ServiceCallException {
		gitea.createCommitStatus(repository.getOwner(), repository.getRepo(), sha, status);
	}
}
