/*
 * Declares Retrofit endpoints against Gitea's REST API for repositories, webhooks, pull requests,
 * reviews, issue comments and commit statuses. Each path is relative, with no leading slash, so
 * Retrofit resolves it against the client's base URL and keeps any path prefix that URL has. List
 * endpoints that may span pages return a Call, so the caller can read the response's Link header
 * and follow it with the matching getNext method. The other endpoints return the body type
 * directly and declare ServiceCallException, using Void where no body is used.
 */
package com.melnevo.index.repository.git.gitea;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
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

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/** The parts of Gitea's REST API Melnevo uses. */
public interface IGiteaApi extends IRetrofitApi {

	/** Path of a repository. */
	String REPOSITORY = "api/v1/repos/{owner}/{repo}";

	/** Path of a pull request. */
	String PULL_REQUEST = REPOSITORY + "/pulls/{index}";

	@GET(REPOSITORY)
	GiteaRepository getRepository(@Path("owner") String owner, @Path("repo") String repo) throws ServiceCallException;

	/**
	 * Returns a Call because the hooks list is paged; later pages come from getNextWebhooks with
	 * the URL taken from the Link header.
	 */
	@GET(REPOSITORY + "/hooks")
	Call<GiteaWebhook[]> getWebhooks(@Path("owner") String owner, @Path("repo") String repo);

	@POST(REPOSITORY + "/hooks")
	Void createWebhook(@Path("owner") String owner, @Path("repo") String repo, @Body GiteaWebhook webhook)
			throws ServiceCallException;

	/**
	 * The state=open filter is fixed in the path template, so this endpoint cannot list closed or
	 * merged pull requests; further pages come from getNextPullRequests.
	 */
	@GET(REPOSITORY + "/pulls?state=open")
	Call<GiteaPullRequest[]> getOpenPullRequests(@Path("owner") String owner, @Path("repo") String repo);

	/**
	 * index is the pull request's number within its repository, not an id that is unique across
	 * repositories.
	 */
	@GET(PULL_REQUEST)
	GiteaPullRequest getPullRequest(@Path("owner") String owner, @Path("repo") String repo,
			@Path("index") long index) throws ServiceCallException;

	@PATCH(PULL_REQUEST)
	Void patchPullRequest(@Path("owner") String owner, @Path("repo") String repo, @Path("index") long index,
			@Body GiteaPullRequestPatch patch) throws ServiceCallException;

	@GET(PULL_REQUEST + "/files")
	Call<GiteaChangedFile[]> getPullRequestFiles(@Path("owner") String owner, @Path("repo") String repo,
			@Path("index") long index);

	@GET(PULL_REQUEST + "/reviews")
	Call<GiteaPullRequestReview[]> getPullRequestReviews(@Path("owner") String owner, @Path("repo") String repo,
			@Path("index") long index);

	/**
	 * Unlike the review list, the comments of one review come back as a plain array with no
	 * next-page method.
	 */
	@GET(PULL_REQUEST + "/reviews/{id}/comments")
	GiteaPullRequestReviewComment[] getPullRequestReviewComments(@Path("owner") String owner,
			@Path("repo") String repo, @Path("index") long index, @Path("id") long reviewId)
			throws ServiceCallException;

	@POST(PULL_REQUEST + "/reviews")
	Void createPullRequestReview(@Path("owner") String owner, @Path("repo") String repo, @Path("index") long index,
			@Body GiteaPullRequestReviewCreate review) throws ServiceCallException;

	/**
	 * reviewId addresses one review under the pull request given by index.
	 */
	@DELETE(PULL_REQUEST + "/reviews/{id}")
	Void deletePullRequestReview(@Path("owner") String owner, @Path("repo") String repo, @Path("index") long index,
			@Path("id") long reviewId) throws ServiceCallException;

	/**
	 * Pull requests share Gitea's issue numbering, so a pull request's index addresses its
	 * conversation comments here.
	 */
	@GET(REPOSITORY + "/issues/{index}/comments")
	GiteaIssueComment[] getIssueComments(@Path("owner") String owner, @Path("repo") String repo,
			@Path("index") long index) throws ServiceCallException;

	@POST(REPOSITORY + "/issues/{index}/comments")
	Void createIssueComment(@Path("owner") String owner, @Path("repo") String repo, @Path("index") long index,
			@Body GiteaIssueCommentCreate comment) throws ServiceCallException;

	/**
	 * The path carries no issue index, so the comment id alone identifies the comment to delete.
	 */
	@DELETE(REPOSITORY + "/issues/comments/{id}")
	Void deleteIssueComment(@Path("owner") String owner, @Path("repo") String repo, @Path("id") long commentId)
			throws ServiceCallException;

	/**
	 * Sets a status on a commit addressed by its SHA, independent of any pull request.
	 */
	@POST(REPOSITORY + "/statuses/{sha}")
	Void createCommitStatus(@Path("owner") String owner, @Path("repo") String repo, @Path("sha") String sha,
			@Body GiteaCommitStatusCreate status) throws ServiceCallException;

	/** Fetches the next page given by a Link header. */
	@GET
	Call<GiteaPullRequest[]> getNextPullRequests(@Url String url);

	/** Fetches the next page given by a Link header. */
	@GET
	Call<GiteaWebhook[]> getNextWebhooks(@Url String url);

	/** Fetches the next page given by a Link header. */
	@GET
	Call<GiteaChangedFile[]> getNextPullRequestFiles(@Url String url);

	/** Fetches the next page given by a Link header. */
	@GET
	Call<GiteaPullRequestReview[]> getNextPullRequestReviews(@Url String url);
}
