package com.melnevo.index.repository.git.github.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.CheckRuns;
import com.melnevo.index.repository.git.github.data.CombinedCommitStatus;
import com.melnevo.index.repository.git.github.data.GitHubChangedFile;
import com.melnevo.index.repository.git.github.data.GitHubCommentReaction;
import com.melnevo.index.repository.git.github.data.GitHubPullRequest;
import com.melnevo.index.repository.git.github.data.GitHubPullRequestComment;
import com.melnevo.index.repository.git.github.data.MetaInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Methods for interacting with the Pull Request aspect of GitHub's REST API.
 */
public interface IGitHubPullRequestApi extends IRetrofitApi {

	String PULL_REQUEST_NUMBER_PARAM_NAME = "pullRequestNumber";
	String COMMENT_ID_PARAM_NAME = "commentId";
	String REACTION_ID_PARAM_NAME = "reactionId";
	String CHECK_RUN_ID_PARAM_NAME = "checkRunId";
	String REF_PARAM_NAME = "ref";
	String STATUS_PARAM_NAME = "status";
	/**
	 * Unlike the other names, this one is sent as a query parameter, not a path placeholder. It
	 * must keep GitHub's spelling with an underscore.
	 */
	String CHECK_NAME_PARAM_NAME = "check_name";

	/**
	 * Top-level pull request comments are served by GitHub's issue comment endpoints, so this path
	 * uses "issues" with the pull request number. A pull request's number is also its issue
	 * number.
	 */
	String PULL_REQUEST_COMMENTS_ENDPOINT = "repos/{owner}/{repo}/issues/{" + PULL_REQUEST_NUMBER_PARAM_NAME + "}/comments";
	/**
	 * Comment ids are unique across the repository, so deleting a single comment needs no pull
	 * request number.
	 */
	String PULL_REQUEST_SINGLE_COMMENT_ENDPOINT = "repos/{owner}/{repo}/issues/comments/{"
			+ COMMENT_ID_PARAM_NAME + "}";
	/**
	 * Reactions are created on an issue comment, so this endpoint and the delete endpoint below
	 * share the issue comment id.
	 */
	String PULL_REQUEST_COMMENT_REACTIONS_ENDPOINT = "repos/{owner}/{repo}/issues/comments/{"
			+ COMMENT_ID_PARAM_NAME + "}/reactions";
	/**
	 * Deleting a reaction needs both the comment id and the reaction id returned when the reaction
	 * was created.
	 */
	String PULL_REQUEST_COMMENT_SINGLE_REACTION_ENDPOINT = "repos/{owner}/{repo}/issues/comments/{"
			+ COMMENT_ID_PARAM_NAME + "}/reactions/{" + REACTION_ID_PARAM_NAME + "}";
	/**
	 * Only the open state is requested, through a fixed query in the method annotation. Retrofit
	 * appends per_page to that query.
	 */
	String PULL_REQUESTS_ENDPOINT = "repos/{owner}/{repo}/pulls";
	/**
	 * This is the same path as the list endpoint plus the number, and it returns one pull request
	 * without pagination.
	 */
	String SINGLE_PULL_REQUEST_ENDPOINT = "repos/{owner}/{repo}/pulls/{" + PULL_REQUEST_NUMBER_PARAM_NAME + "}";
	/**
	 * File lists are paginated. Later pages are fetched through the full URL from the Link header,
	 * so the path itself carries no page parameter.
	 */
	String PULL_REQUEST_FILES_ENDPOINT = "repos/{owner}/{repo}/pulls/{" + PULL_REQUEST_NUMBER_PARAM_NAME
			+ "}/files";
	/**
	 * Creation posts to the collection. Reading and updating use the id-based path below, which
	 * needs the id returned on creation.
	 */
	String CHECK_RUNS_ENDPOINT = "repos/{owner}/{repo}/check-runs";
	/**
	 * Both the GET and the PATCH use this path. Only the HTTP method tells a read from an update.
	 */
	String SINGLE_CHECK_RUN_ENDPOINT = "repos/{owner}/{repo}/check-runs/{" + CHECK_RUN_ID_PARAM_NAME +
			"}";
	String COMMIT_PATH = "repos/{owner}/{repo}/commits/{" + REF_PARAM_NAME + "}";
	String COMMIT_CHECK_RUNS_ENDPOINT = "repos/{owner}/{repo}/commits/{" + REF_PARAM_NAME + "}/check-runs";
	/**
	 * This returns one combined object that wraps the list of statuses. The client unwraps it page
	 * by page.
	 */
	String COMBINED_COMMIT_STATUS_ENDPOINT = "repos/{owner}/{repo}/commits/{" + REF_PARAM_NAME + "}/status";
	String COLLABORATORS_USER_ENDPOINT = "repos/{owner}/{repo}/collaborators/{username}";

	/**
	 * Retrieves a list of pull request comments
	 */
	@GET(PULL_REQUEST_COMMENTS_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubPullRequestComment[]> getPullRequestComments(
			@Path("owner") String owner,
			@Path("repo") String repo,
			@Path(PULL_REQUEST_NUMBER_PARAM_NAME) int pullRequestNumber,
			@Query("per_page") int perPage);

	/**
	 * Retrieves a list of pull request comments via a given page URL. The URL is provided in the 'Link' header field.
	 */
	@GET
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubPullRequestComment[]> getPullRequestCommentsFromNextPage(@Url String url);

	/**
	 * Deletes a pull request comment
	 */
	@DELETE(PULL_REQUEST_SINGLE_COMMENT_ENDPOINT)
	Void deletePullRequestComment(
			@Path("owner") String owner,
			@Path("repo") String repo,
			@Path(COMMENT_ID_PARAM_NAME) long commentId) throws ServiceCallException;

	/**
	 * Creates a pull request comment
	 */
	@POST(PULL_REQUEST_COMMENTS_ENDPOINT)
	Void createPullRequestComment(
			@Path("owner") String owner,
			@Path("repo") String repo,
			@Path(PULL_REQUEST_NUMBER_PARAM_NAME) int pullRequestNumber,
			@Body GitHubPullRequestComment comment) throws ServiceCallException;

	/**
	 * Creates a pull request comment reaction
	 */
	@POST(PULL_REQUEST_COMMENT_REACTIONS_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	GitHubCommentReaction createPullRequestCommentReaction(
			@Path("owner") String owner,
			@Path("repo") String repo,
			@Path(COMMENT_ID_PARAM_NAME) long commentNumber,
			@Body GitHubCommentReaction reaction) throws ServiceCallException;

	/**
	 * Deletes a pull request comment reaction
	 */
	@DELETE(PULL_REQUEST_COMMENT_SINGLE_REACTION_ENDPOINT)
	Void deletePullRequestCommentReaction(
			@Path("owner") String owner,
			@Path("repo") String repo,
			@Path(COMMENT_ID_PARAM_NAME) long commentId,
			@Path(REACTION_ID_PARAM_NAME) long reactionId) throws ServiceCallException;

	/**
	 * Retrieves list of open pull requests
	 */
	@GET(PULL_REQUESTS_ENDPOINT + "?state=open")
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubPullRequest[]> getOpenPullRequests(
			@Path("owner") String owner,
			@Path("repo") String repo,
			@Query("per_page") int perPage);

	/**
	 * Retrieves a list of open pull requests via a given page URL. The URL is provided in the 'Link' header field.
	 */
	@GET
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubPullRequest[]> getOpenPullRequestsFromNextPage(@Url String url);

	/**
	 * Retrieve data about a pull request
	 */
	@GET(SINGLE_PULL_REQUEST_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	GitHubPullRequest getPullRequest(
			@Path("owner") String owner,
			@Path("repo") String repo,
			@Path(PULL_REQUEST_NUMBER_PARAM_NAME) int pullRequestNumber) throws ServiceCallException;

	/**
	 * Retrieves a list of files affected in a pull request
	 */
	@GET(PULL_REQUEST_FILES_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubChangedFile[]> getPullRequestFiles(
			@Path("owner") String owner,
			@Path("repo") String repo,
			@Path(PULL_REQUEST_NUMBER_PARAM_NAME) int pullRequestNumber,
			@Query("per_page") int pageSize);

	/**
	 * Retrieves a list of files affected in a pull request via a given page URL. The URL is provided in the 'Link' header
	 * field.
	 */
	@GET
	@Headers("Accept: application/vnd.github+json")
	Call<GitHubChangedFile[]> getPullRequestFilesFromNextPage(@Url String url);

	/**
	 * Creates a new Check Run for a specific commit in a repository.
	 */
	@POST(CHECK_RUNS_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	CheckRun createCheckRun(@Path("owner") String owner,
			@Path("repo") String repo,
			@Body CheckRun checkRun) throws ServiceCallException;

	/**
	 * Get a Check Run.
	 */
	@GET(SINGLE_CHECK_RUN_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	CheckRun getCheckRunById(@Path("owner") String owner,
			@Path("repo") String repo,
			@Path(CHECK_RUN_ID_PARAM_NAME) long checkRunId) throws ServiceCallException;

	/**
	 * Update an existig Check Run.
	 */
	@PATCH(SINGLE_CHECK_RUN_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	Void updateCheckRun(@Path("owner") String owner,
			@Path("repo") String repo,
			@Path(CHECK_RUN_ID_PARAM_NAME) long checkRunId,
			@Body CheckRun checkRun) throws ServiceCallException;

	/**
	 * Retrieves the list of latest Check Runs for a commit.
	 */
	@GET(COMMIT_CHECK_RUNS_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	Call<CheckRuns> getCheckRunsForCommit(@Path("owner") String owner,
			@Path("repo") String repo,
			@Path(REF_PARAM_NAME) String ref,
			@Query("per_page") int perPage);

	/**
	 * Retrieves the list of Check Runs for a commit for a certain status.
	 */
	@GET(COMMIT_CHECK_RUNS_ENDPOINT + "?filter=all")
	@Headers("Accept: application/vnd.github+json")
	Call<CheckRuns> getCheckRunsForCommit(@Path("owner") String owner,
			@Path("repo") String repo,
			@Path(REF_PARAM_NAME) String ref,
			@Query("status") String status,
			@Query("per_page") int perPage);

	/**
	 * Retrieves the list of Check Runs for a commit with a certain name.
	 */
	@GET(COMMIT_CHECK_RUNS_ENDPOINT + "?filter=latest")
	@Headers("Accept: application/vnd.github+json")
	Call<CheckRuns> getCheckRunsForCommitByName(@Path("owner") String owner,
			@Path("repo") String repo,
			@Path(REF_PARAM_NAME) String ref,
			@Query(CHECK_NAME_PARAM_NAME) String checkName,
			@Query("per_page") int perPage);

	/**
	 * Retrieves a list of Check Runs for a commit via a given page URL. The URL is provided in the 'Link' header field.
	 */
	@GET
	@Headers("Accept: application/vnd.github+json")
	Call<CheckRuns> getCheckRunsForCommitFromNextPage(@Url String url);

	/**
	 * Retrieves the list of latest commit statuses for a commit.
	 */
	@GET(COMBINED_COMMIT_STATUS_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	Call<CombinedCommitStatus> getCombinedCommitStatus(@Path("owner") String owner,
			@Path("repo") String repo,
			@Path(REF_PARAM_NAME) String ref,
			@Query("per_page") int perPage);

	/**
	 * Retrieves a list of commit statuses for a commit via a given page URL. The URL is provided in the 'Link' header
	 * field.
	 */
	@GET
	@Headers("Accept: application/vnd.github+json")
	Call<CombinedCommitStatus> getCombinedCommitStatusFromNextPage(@Url String url);

	/**
	 * Checks if a user is a collaborator of a repository.
	 */
	@GET(COLLABORATORS_USER_ENDPOINT)
	@Headers("Accept: application/vnd.github+json")
	Void checkUserIsCollaborator(@Path("owner") String owner,
			@Path("repo") String repo,
			@Path("username") String username) throws ServiceCallException;

	/**
	 * Returns meta information for (GitHub Enterprise Server) instances.
	 */
	@GET("meta")
	MetaInfo getMetaInfoForEnterpriseInstance() throws ServiceCallException;

}
