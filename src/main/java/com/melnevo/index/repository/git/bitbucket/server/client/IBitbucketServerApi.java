/*
 * Declares Bitbucket Server REST endpoints as a Retrofit interface. On each method, the
 * annotations give the HTTP verb, the URL template and the headers, and the parameters fill the
 * template placeholders, the query string and the JSON body. The string constants build those
 * templates from base paths for the core, insights, build-status and comment-likes APIs, plus
 * placeholder names shared between the templates and the @Path and @Query annotations. Paged
 * lookups take a limit and a nullable start. Retrofit leaves a null @Query value out of the URL,
 * so a null start sends only the limit.
 */
package com.melnevo.index.repository.git.bitbucket.server.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories;
import com.melnevo.index.repository.git.bitbucket.server.model.BitbucketVersionInformation;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatuses;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightAnnotations;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightReport;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightReports;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequestDescription;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequests;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.BitBucketServerPullRequestChanges;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff.BitbucketServerPullRequestDiffs;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerCodeStatus;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerInlinePullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestActivities;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestComment;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.comments.BitbucketServerPullRequestComments;
import com.melnevo.index.repository.git.bitbucket.server.model.web_hooks.BitbucketServerWebHook;
import com.melnevo.index.repository.git.bitbucket.server.model.web_hooks.BitbucketServerWebHooks;

import org.jspecify.annotations.Nullable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Interface which contains the endpoints of the Bitbucket Server API.
 */
public interface IBitbucketServerApi extends IRetrofitApi {

	/**
	 * No path here has a leading slash, so Retrofit resolves each one against the base URL's path
	 * instead of replacing that path. The base URL therefore needs to end in a slash.
	 */
	String REST_API_BASE_PATH = "rest/api/1.0";
	String SERVER_VERSION_API_ENDPOINT = REST_API_BASE_PATH + "/application-properties";
	String INSIGHTS_API_BASE_PATH = "rest/insights/1.0";
	String BUILD_STATUS_API_BASE_PATH = "rest/build-status/1.0";
	String COMMENT_LIKES_API_BASE_PATH = "rest/comment-likes/1.0";
	/**
	 * The legacy build-status path carries only the commit hash, with no project or repository,
	 * for example rest/build-status/1.0/commits/abc123.
	 */
	String LEGACY_COMMIT_STATUS_ENDPOINT = BUILD_STATUS_API_BASE_PATH + "/commits/{commit}";

	String PROJECT_KEY_PARAMETER_NAME = "projectKey";
	String REPO_SLUG_PARAMETER_NAME = "repoSlug";
	String PULL_REQUEST_ID_PARAMETER_NAME = "pullRequestId";
	String PAGE_LIMIT_PARAMETER_NAME = "limit";
	String PAGE_START_PARAMETER_NAME = "start";
	String COMMIT_PARAMETER_NAME = "commit";
	String REPORT_KEY_PARAMETER_NAME = "reportKey";
	
	/**
	 * With projectKey ABC and repoSlug my-repo, this expands to
	 * rest/api/1.0/projects/ABC/repos/my-repo.
	 */
	String REPOSITORY_API_ENDPOINT = REST_API_BASE_PATH + "/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{"
			+ REPO_SLUG_PARAMETER_NAME + "}";
	/**
	 * Same project and repository shape as the repository endpoint, but under the insights base
	 * path.
	 */
	String INSIGHTS_API_ENDPOINT = INSIGHTS_API_BASE_PATH + "/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{"
			+ REPO_SLUG_PARAMETER_NAME + "}";
	/**
	 * Extends the repository path with the pull request id, for example
	 * rest/api/1.0/projects/ABC/repos/my-repo/pull-requests/7. Methods below append /changes,
	 * /diff, /comments, /participants and /activities to it.
	 */
	String PULL_REQUEST_API_ENDPOINT = REST_API_BASE_PATH + "/projects/{" + PROJECT_KEY_PARAMETER_NAME
			+ "}/repos/{" + REPO_SLUG_PARAMETER_NAME + "}/pull-requests/{" + PULL_REQUEST_ID_PARAMETER_NAME + "}";
	String PULL_REQUEST_COMMENT_REACTION_ENDPOINT =
			COMMENT_LIKES_API_BASE_PATH + "/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{"
					+ REPO_SLUG_PARAMETER_NAME + "}/pull-requests/{" + PULL_REQUEST_ID_PARAMETER_NAME
					+ "}/comments/{commentId}/reactions/{emoticon}";

	/** Header sent with modifying requests to skip Bitbucket's token check. */
	String TOKEN_CHECK_HEADER = "X-Atlassian-Token: no-check";


	/**
	 * Returns the parsed body directly and declares ServiceCallException for failures, unlike the
	 * next method on the same URL.
	 */
	@GET(SERVER_VERSION_API_ENDPOINT)
	BitbucketVersionInformation getServerVersion() throws ServiceCallException;
	
	/**
	 * Same application-properties URL, but hands back an unexecuted Retrofit Call, so the caller
	 * decides whether to execute or enqueue it and inspects the response itself.
	 */
	@GET(SERVER_VERSION_API_ENDPOINT)
	Call<BitbucketVersionInformation> getApplicationProperties();

	/**
	 * Retrofit URL-encodes both arguments as path segments before substituting them into the
	 * repository template.
	 */
	@GET(REPOSITORY_API_ENDPOINT)
	BitbucketInstallationRepositories.InstallationRepository getRepository(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug
	) throws ServiceCallException;

	/**
	 * Returns a Call rather than the body, so no request is sent until the caller executes it.
	 */
	@GET(PULL_REQUEST_API_ENDPOINT)
	Call<BitbucketServerPullRequest> getPullRequest(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId
	);

	/**
	 * A PUT to the pull request URL itself, carrying a description body. The Void return means any
	 * response body is discarded.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@PUT(PULL_REQUEST_API_ENDPOINT)
	Void putPullRequestDescription(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Body BitbucketServerPullRequestDescription pullRequestDescription
	) throws ServiceCallException;

	/**
	 * pageSize becomes limit, a null nextPageStart leaves start out of the query, and direction
	 * and at are appended as given. The query order follows the parameter order, for example
	 * ?limit=50&direction=INCOMING&at=refs/heads/main.
	 */
	@GET(REST_API_BASE_PATH + "/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{" + REPO_SLUG_PARAMETER_NAME
			+ "}/pull-requests")
	BitbucketServerPullRequests getOpenPullRequests(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Query(PAGE_LIMIT_PARAMETER_NAME) int pageSize,
			@Query(PAGE_START_PARAMETER_NAME) @Nullable Long nextPageStart,
			@Query("direction") String direction,
			@Query("at") String refId
	) throws ServiceCallException;

	/**
	 * Paged like the other list calls: limit and start go on the changes URL of one pull request.
	 */
	@GET(PULL_REQUEST_API_ENDPOINT + "/changes")
	BitBucketServerPullRequestChanges getPullRequestChanges(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Query(PAGE_LIMIT_PARAMETER_NAME) int pageSize,
			@Query(PAGE_START_PARAMETER_NAME) @Nullable Long nextPageStart
	) throws ServiceCallException;

	/**
	 * Unlike the other pull-request lookups, this takes no limit or start, so one request returns
	 * the whole response.
	 */
	@GET(PULL_REQUEST_API_ENDPOINT + "/diff")
	BitbucketServerPullRequestDiffs getPullRequestDiff(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId
	) throws ServiceCallException;

	/**
	 * The path query narrows the comment listing to one file. With limit 25 and a null start, the
	 * URL ends in /comments?limit=25&path= followed by the encoded file path.
	 */
	@GET(PULL_REQUEST_API_ENDPOINT + "/comments")
	BitbucketServerPullRequestComments getPullRequestCommentsForPath(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Query(PAGE_LIMIT_PARAMETER_NAME) int pageSize,
			@Query(PAGE_START_PARAMETER_NAME) @Nullable Long nextPageStart,
			@Query("path") String path
	) throws ServiceCallException;

	/**
	 * Shares the URL and verb with postPullRequestComment. The two differ only in the body type
	 * serialized to JSON.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@POST(PULL_REQUEST_API_ENDPOINT + "/comments")
	BitbucketServerPullRequestComment postInlinePullRequestComment(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Body BitbucketServerInlinePullRequestComment pullRequestComment
	) throws ServiceCallException;

	/**
	 * Sends a BitbucketServerPullRequestComment body to the same comments URL, and the response is
	 * read back into that same type.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@POST(PULL_REQUEST_API_ENDPOINT + "/comments")
	BitbucketServerPullRequestComment postPullRequestComment(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Body BitbucketServerPullRequestComment pullRequestComment
	) throws ServiceCallException;

	/**
	 * Reads a single comment. commentId fills the {commentId} segment appended to the pull request
	 * path.
	 */
	@GET(PULL_REQUEST_API_ENDPOINT + "/comments/{commentId}")
	BitbucketServerPullRequestComment getPullRequestComment(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Path("commentId") long commentId
	) throws ServiceCallException;

	/**
	 * The comment id goes in the path and the updated comment in the JSON body. The Void return
	 * means the response body is ignored.
	 */
	@PUT(PULL_REQUEST_API_ENDPOINT + "/comments/{commentId}")
	Void putPullRequestComment(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Path("commentId") long commentId,
			@Body BitbucketServerPullRequestComment pullRequestComment
	) throws ServiceCallException;

	/**
	 * Deleting needs the comment's version as well as its id, sent as a query value, for example
	 * .../comments/42?version=3.
	 */
	@DELETE(PULL_REQUEST_API_ENDPOINT + "/comments/{commentId}")
	Void deletePullRequestComment(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Path("commentId") long commentId,
			@Query("version") long commentVersion
	) throws ServiceCallException;

	@Headers(TOKEN_CHECK_HEADER)
	@PUT(PULL_REQUEST_COMMENT_REACTION_ENDPOINT)
	Void putPullRequestCommentReaction(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Path("commentId") long commentId,
			@Path("emoticon") String emoticon
	) throws ServiceCallException;

	/**
	 * Uses the same URL template as the PUT above, so both reaction methods take identical
	 * arguments.
	 */
	@Headers(TOKEN_CHECK_HEADER)
	@DELETE(PULL_REQUEST_COMMENT_REACTION_ENDPOINT)
	Void deletePullRequestCommentReaction(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Path("commentId") long commentId,
			@Path("emoticon") String emoticon
	) throws ServiceCallException;

	/**
	 * Updates the participant named by userSlug with the code status body. Retrofit reads the verb
	 * and header annotations the same in either order.
	 */
	@PUT(PULL_REQUEST_API_ENDPOINT + "/participants/{userSlug}")
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	Void putPullRequestReviewStatus(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Path("userSlug") String userSlug,
			@Body BitbucketServerCodeStatus codeStatus
	) throws ServiceCallException;

	/**
	 * Creates a webhook. The path is written out literally rather than through
	 * REPOSITORY_API_ENDPOINT, but it expands to the same repository URL plus /webhooks.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@POST("rest/api/1.0/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{" + REPO_SLUG_PARAMETER_NAME
			+ "}/webhooks")
	Void postWebHook(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Body BitbucketServerWebHook webHook
	) throws ServiceCallException;

	/**
	 * The numeric webhookId fills the {webhookId} segment, and the body carries the new webhook
	 * settings.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@PUT("rest/api/1.0/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{" + REPO_SLUG_PARAMETER_NAME
			+ "}/webhooks/{webhookId}")
	Void putWebHook(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path("webhookId") int webhookId,
			@Body BitbucketServerWebHook webHook
	) throws ServiceCallException;

	/**
	 * Lists the repository's webhooks one page at a time, using limit and start.
	 */
	@GET("rest/api/1.0/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{" + REPO_SLUG_PARAMETER_NAME
			+ "}/webhooks")
	BitbucketServerWebHooks getWebhooks(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Query(PAGE_LIMIT_PARAMETER_NAME) int pageSize,
			@Query(PAGE_START_PARAMETER_NAME) @Nullable Long nextPageStart
	) throws ServiceCallException;

	/**
	 * Posts a build status under the core API. This URL names the project and repository as well
	 * as the commit, unlike postLegacyCommitStatus.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@POST("rest/api/1.0/projects/{" + PROJECT_KEY_PARAMETER_NAME + "}/repos/{" + REPO_SLUG_PARAMETER_NAME
			+ "}/commits/{" + COMMIT_PARAMETER_NAME + "}/builds")
	Void postCommitStatus(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(COMMIT_PARAMETER_NAME) String commit,
			@Body CommitStatus commitStatus
	)
			throws ServiceCallException;

	/**
	 * Posts the same CommitStatus body type to the build-status API, where the URL holds only the
	 * commit.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@POST(LEGACY_COMMIT_STATUS_ENDPOINT)
	Void postLegacyCommitStatus(
			@Path(COMMIT_PARAMETER_NAME) String commit,
			@Body CommitStatus commitStatus
	)
			throws ServiceCallException;

	/**
	 * GET on the same legacy template that the legacy POST uses, paged with limit and start.
	 */
	@GET(LEGACY_COMMIT_STATUS_ENDPOINT)
	CommitStatuses getCommitBuildStatuses(
			@Path(COMMIT_PARAMETER_NAME) String commit,
			@Query(PAGE_LIMIT_PARAMETER_NAME) int pageSize,
			@Query(PAGE_START_PARAMETER_NAME) @Nullable Long nextPageStart
	) throws ServiceCallException;

	/**
	 * Adds annotations under one report of a commit. The commit and the report key both become
	 * path segments under the insights repository path.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@POST(INSIGHTS_API_ENDPOINT + "/commits/{" + COMMIT_PARAMETER_NAME + "}/reports/{" + REPORT_KEY_PARAMETER_NAME
			+ "}/annotations")
	Void postCodeInsightAnnotation(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(COMMIT_PARAMETER_NAME) String commit,
			@Path(REPORT_KEY_PARAMETER_NAME) String reportKey,
			@Body BitbucketServerCodeInsightAnnotations annotations
	) throws ServiceCallException;

	/**
	 * Lists a commit's code insight reports, paged with limit and start.
	 */
	@GET(INSIGHTS_API_ENDPOINT + "/commits/{" + COMMIT_PARAMETER_NAME + "}/reports")
	BitbucketServerCodeInsightReports getCodeInsightReports(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(COMMIT_PARAMETER_NAME) String commit,
			@Query(PAGE_LIMIT_PARAMETER_NAME) int pageSize,
			@Query(PAGE_START_PARAMETER_NAME) @Nullable Long nextPageStart
	) throws ServiceCallException;

	@GET(INSIGHTS_API_ENDPOINT + "/commits/{" + COMMIT_PARAMETER_NAME + "}/reports/{" + REPORT_KEY_PARAMETER_NAME
			+ "}")
	@Nullable BitbucketServerCodeInsightReport getCodeInsightReport(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(COMMIT_PARAMETER_NAME) String commit,
			@Path(REPORT_KEY_PARAMETER_NAME) String reportKey
	) throws ServiceCallException;

	@GET(INSIGHTS_API_ENDPOINT + "/commits/{" + COMMIT_PARAMETER_NAME + "}/reports/{" + REPORT_KEY_PARAMETER_NAME
			+ "}/annotations")
	@Nullable BitbucketServerCodeInsightAnnotations getCodeInsightReportAnnotations(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(COMMIT_PARAMETER_NAME) String commit,
			@Path(REPORT_KEY_PARAMETER_NAME) String reportKey
	) throws ServiceCallException;

	/**
	 * Writes the report under reportKey with a PUT. The annotation, read and delete methods
	 * address the report by the same key.
	 */
	@Headers({TOKEN_CHECK_HEADER, "Content-Type: application/json"})
	@PUT(INSIGHTS_API_ENDPOINT + "/commits/{" + COMMIT_PARAMETER_NAME + "}/reports/{" + REPORT_KEY_PARAMETER_NAME
			+ "}")
	Void putCodeInsightReport(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(COMMIT_PARAMETER_NAME) String commit,
			@Path(REPORT_KEY_PARAMETER_NAME) String reportKey,
			@Body BitbucketServerCodeInsightReport codeInsightReport
	) throws ServiceCallException;

	/**
	 * Deletes the report at the same URL that the PUT and GET for a single report use, with no
	 * body.
	 */
	@DELETE(INSIGHTS_API_ENDPOINT + "/commits/{" + COMMIT_PARAMETER_NAME + "}/reports/{" + REPORT_KEY_PARAMETER_NAME
			+ "}")
	Void deleteCodeInsightReport(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(COMMIT_PARAMETER_NAME) String commit,
			@Path(REPORT_KEY_PARAMETER_NAME) String reportKey
	) throws ServiceCallException;

	/**
	 * Pages through the pull request's activities with limit and start, like the other list calls.
	 */
	@GET(PULL_REQUEST_API_ENDPOINT + "/activities")
	BitbucketServerPullRequestActivities getPullRequestActivities(
			@Path(PROJECT_KEY_PARAMETER_NAME) String projectKey,
			@Path(REPO_SLUG_PARAMETER_NAME) String repositorySlug,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Query(PAGE_LIMIT_PARAMETER_NAME) int pageSize,
			@Query(PAGE_START_PARAMETER_NAME) @Nullable Long nextPageStart
	) throws ServiceCallException;
}
