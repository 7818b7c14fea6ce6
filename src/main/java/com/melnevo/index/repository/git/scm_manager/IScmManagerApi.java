/*
 * Declares the SCM-Manager REST calls as a Retrofit interface: reading repositories, open pull
 * requests and parsed branch diffs, writing CI status, the findings badge and the plugin
 * configuration, and reading, posting, updating and deleting pull request comments. Every URL is
 * assembled from the string constants, so each "{name}" placeholder matches the name in the
 * corresponding @Path annotation. Pull request and comment reads, comment posting and deletion use
 * the Melnevo plugin paths under "api/v2/melnevo/". Pull request and comment updates use the
 * standard "api/v2/pull-requests/" paths. Paths have no leading slash, so Retrofit resolves them
 * relative to the base URL of the client.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.git.scm_manager.data.ScmFindingsBadge;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerCiStatus;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerDiff;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequestComments;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequests;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerRepository;
import com.melnevo.index.repository.git.scm_manager.data.ScmMelnevoPluginUrl;

import org.jetbrains.annotations.TestOnly;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Every method throws ServiceCallException; calls that return no body are typed Void.
 */
public interface IScmManagerApi extends IRetrofitApi {

	/**
	 * The media type of the SCM Melnevo plugin's pull request endpoints.
	 */
	String MELNEVO_PULL_REQUEST_CONTENT_TYPE = "application/vnd.scmm-melnevoPullRequest+json;v=2";

	/**
	 * Used both as an Accept header and, through the content type constant, as the Content-Type
	 * for posting comments.
	 */
	String ACCEPT_MELNEVO_PULL_REQUEST_HEADER = "Accept: " + MELNEVO_PULL_REQUEST_CONTENT_TYPE;

	/**
	 * Relative path with a trailing slash, so the endpoint constants below can append segments
	 * directly.
	 */
	String REST_API_BASE_PATH = "api/v2/";
	String MELNEVO_PLUGIN_API_BASE_PATH = REST_API_BASE_PATH + "melnevo/";

	String REPOSITORY_NAMESPACE_PARAMETER_NAME = "namespace";
	String REPOSITORY_PATH_PARAMETER_NAME = "repositoryPath";
	String PULL_REQUEST_ID_PARAMETER_NAME = "pullRequestId";
	String CI_STATUS_TYPE_PARAMETER_NAME = "ciStatusType";
	String CI_STATUS_NAME_PARAMETER_NAME = "ciStatusName";

	/**
	 * The source and target branch are both filled into the diff path.
	 */
	String SOURCE_BRANCH_PARAMETER_NAME = "sourceBranch";
	String TARGET_BRANCH_PARAMETER_NAME = "targetBranch";
	String COMMENT_ID_PARAMETER_NAME = "commentId";

	/** Identifier segment of URLs that address repositories. */
	String REPOSITORY_IDENTIFIER_PATH_SEGMENT = "{" + REPOSITORY_NAMESPACE_PARAMETER_NAME + "}/{"
			+ REPOSITORY_PATH_PARAMETER_NAME + "}";

	/**
	 * The endpoint to retrieve repository information.
	 */
	String REPOSITORY_API_ENDPOINT = REST_API_BASE_PATH + "repositories/" + REPOSITORY_IDENTIFIER_PATH_SEGMENT;

	/**
	 * Plugin endpoint, for example "api/v2/melnevo/pull-request/ns/repo". It differs from the
	 * standard "api/v2/pull-requests/..." endpoint below.
	 */
	String PULL_REQUESTS_API_ENDPOINT =
			MELNEVO_PLUGIN_API_BASE_PATH + "pull-request/" + REPOSITORY_IDENTIFIER_PATH_SEGMENT;

	/**
	 * For example "api/v2/melnevo/pull-request/ns/repo/7"; the findings badge endpoint extends it.
	 */
	String SINGLE_PULL_REQUEST_API_ENDPOINT =
			PULL_REQUESTS_API_ENDPOINT + "/{" + PULL_REQUEST_ID_PARAMETER_NAME + "}";

	/**
	 * For example "api/v2/pull-requests/ns/repo/7", used only by the test-only pull request
	 * update.
	 */
	String STANDARD_PULL_REQUEST_API_ENDPOINT =
			REST_API_BASE_PATH + "pull-requests/" + REPOSITORY_IDENTIFIER_PATH_SEGMENT +
					"/{" + PULL_REQUEST_ID_PARAMETER_NAME + "}";

	/**
	 * For example "api/v2/pull-requests/ns/repo/7/comments/c1"; comments are updated here, but
	 * deleted through the plugin path.
	 */
	String STANDARD_PULL_REQUEST_COMMENT_API_ENDPOINT =
			STANDARD_PULL_REQUEST_API_ENDPOINT + "/comments/{" + COMMENT_ID_PARAMETER_NAME + "}";

	/**
	 * For example, "api/v2/melnevo/pull-request/ns/repo/7/findings".
	 */
	String PULL_REQUEST_FINDINGS_BADGE_API_ENDPOINT = SINGLE_PULL_REQUEST_API_ENDPOINT + "/findings";

	/**
	 * Here "comments/" comes before the repository segment, for example
	 * "api/v2/melnevo/pull-request/comments/ns/repo/7".
	 */
	String PULL_REQUEST_COMMENTS_API_ENDPOINT =
			MELNEVO_PLUGIN_API_BASE_PATH + "pull-request/comments/" +
					REPOSITORY_IDENTIFIER_PATH_SEGMENT + "/{" + PULL_REQUEST_ID_PARAMETER_NAME + "}";

	/**
	 * For example "api/v2/melnevo/pull-request/comments/ns/repo/7/c1", used for deleting a
	 * comment.
	 */
	String SINGLE_PULL_REQUEST_COMMENT_API_ENDPOINT =
			PULL_REQUEST_COMMENTS_API_ENDPOINT + "/{" + COMMENT_ID_PARAMETER_NAME + "}";

	/**
	 * For example "api/v2/ci/ns/repo/pullrequest/7/type/name"; the status type and name are path
	 * segments, so each pair addresses its own CI status entry.
	 */
	String PULL_REQUEST_CI_STATUS_API_ENDPOINT =
			REST_API_BASE_PATH + "ci/" + REPOSITORY_IDENTIFIER_PATH_SEGMENT + "/pullrequest/{" +
					PULL_REQUEST_ID_PARAMETER_NAME + "}/{" + CI_STATUS_TYPE_PARAMETER_NAME + "}/{" +
					CI_STATUS_NAME_PARAMETER_NAME + "}";

	/**
	 * For example "api/v2/melnevo/configuration/ns/repo"; the same URL is used by both the GET and
	 * the PUT of the instance URL.
	 */
	String MELNEVO_PLUGIN_CONFIGURATION_API_ENDPOINT =
			MELNEVO_PLUGIN_API_BASE_PATH + "configuration/" +
					REPOSITORY_IDENTIFIER_PATH_SEGMENT;

	String DIFF_API_ENDPOINT = REST_API_BASE_PATH + "repositories/" + REPOSITORY_IDENTIFIER_PATH_SEGMENT + "/incoming" +
			"/{" + SOURCE_BRANCH_PARAMETER_NAME + "}" + "/" + "{" + TARGET_BRANCH_PARAMETER_NAME + "}" + "/diff" +
			"/parsed";

	/**
	 * 'Get' information about one repository.
	 */
	@Headers("Accept: application/vnd.scmm-repository+json;v=2")
	@GET(REPOSITORY_API_ENDPOINT)
	ScmManagerRepository getRepository(@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String repositoryNamespace,
									   @Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryName)
			throws ServiceCallException;

	/**
	 * 'Get' the information about one pull request.
	 */
	@Headers(ACCEPT_MELNEVO_PULL_REQUEST_HEADER)
	@GET(SINGLE_PULL_REQUEST_API_ENDPOINT)
	ScmManagerPullRequests.PullRequest getPullRequest(
			@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String repositoryNamespace,
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryName,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId)
			throws ServiceCallException;

	/**
	 * 'Update' the information about one pull request.
	 */
	@Headers("Content-Type: application/vnd.scmm-pullRequest+json;v=2")
	@PUT(STANDARD_PULL_REQUEST_API_ENDPOINT)
	@TestOnly
	Void updatePullRequest(@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String repositoryNamespace,
						   @Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryName,
						   @Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
						   @Body ScmManagerPullRequests.PullRequest pullRequest)
			throws ServiceCallException;

	/**
	 * 'Update' the PR Status
	 */
	@Headers("Content-Type: application/vnd.scmm-cistatus+json;v=2")
	@PUT(PULL_REQUEST_CI_STATUS_API_ENDPOINT)
	Void putCiStatus(@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String repositoryNamespace,
					 @Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryName,
					 @Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
					 @Path(CI_STATUS_TYPE_PARAMETER_NAME) String ciStatusType,
					 @Path(CI_STATUS_NAME_PARAMETER_NAME) String ciStatusName,
					 @Body ScmManagerCiStatus.CiStatus changeSet)
			throws ServiceCallException;

	/**
	 * Put the configuration for one repository so that the SCM Melnevo plugin knows where to find the corresponding
	 * Melnevo instance.
	 */
	@Headers("Content-Type: application/json")
	@PUT(MELNEVO_PLUGIN_CONFIGURATION_API_ENDPOINT)
	Void putMelnevoInstanceUrl(@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String repositoryNamespace,
								 @Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryName,
								 @Body ScmMelnevoPluginUrl melnevoUrl)
			throws ServiceCallException;

	/**
	 * 'Get' the Melnevo URL that is set for one repository.
	 */
	@GET(MELNEVO_PLUGIN_CONFIGURATION_API_ENDPOINT)
	ScmMelnevoPluginUrl getMelnevoInstanceUrl(@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String repositoryNamespace,
												  @Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryName)
			throws ServiceCallException;

	/**
	 * 'Put' a badge containing a list of changed findings to the pull request.
	 */
	@Headers("Content-Type: application/vnd.scmm-melnevoFindings+json;v=2")
	@PUT(PULL_REQUEST_FINDINGS_BADGE_API_ENDPOINT)
	Void putFindingsBadge(@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String repositoryNamespace,
						  @Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryName,
						  @Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
						  @Body ScmFindingsBadge badge)
			throws ServiceCallException;

	/**
	 * 'Get' findings badge
	 */
	@GET(PULL_REQUEST_FINDINGS_BADGE_API_ENDPOINT)
	ScmFindingsBadge getFindingsBadge(@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String repositoryNamespace,
									  @Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryName,
									  @Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId)
			throws ServiceCallException;

	/**
	 * 'Get' a list of all open pull requests.
	 */
	@Headers(ACCEPT_MELNEVO_PULL_REQUEST_HEADER)
	@GET(PULL_REQUESTS_API_ENDPOINT + "?status=OPEN")
	ScmManagerPullRequests.PullRequests getOpenPullRequests(
			@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String repositoryNamespace,
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryName)
			throws ServiceCallException;

	/**
	 * 'Get' a parsed diff between the source and the target branch.
	 */
	@Headers("Accept: application/vnd.scmm-diffParsed+json;v=2")
	@GET(DIFF_API_ENDPOINT)
	ScmManagerDiff.Diff getPullRequestDiff(@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String repositoryNamespace,
										   @Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryName,
										   @Path(SOURCE_BRANCH_PARAMETER_NAME) String sourceBranch,
										   @Path(TARGET_BRANCH_PARAMETER_NAME) String targetBranch)
			throws ServiceCallException;

	/**
	 * 'Get' all the existing comments associated to the pull request.
	 */
	@Headers(ACCEPT_MELNEVO_PULL_REQUEST_HEADER)
	@GET(PULL_REQUEST_COMMENTS_API_ENDPOINT)
	ScmManagerPullRequestComments.PullRequestComments getPullRequestComments(
			@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String repositoryNamespace,
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryName,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId)
			throws ServiceCallException;

	/**
	 * 'POST' a new comment to an existing pull request
	 */
	@Headers("Content-Type: " + MELNEVO_PULL_REQUEST_CONTENT_TYPE)
	@POST(PULL_REQUEST_COMMENTS_API_ENDPOINT)
	Void postPullRequestComment(
			@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String repositoryNamespace,
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryName,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Body ScmManagerPullRequestComments.PullRequestComment comment)
			throws ServiceCallException;

	/**
	 * 'DELETE' an existing comment
	 */
	@DELETE(SINGLE_PULL_REQUEST_COMMENT_API_ENDPOINT)
	Void deletePullRequestComment(
			@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String repositoryNamespace,
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryName,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Path(COMMENT_ID_PARAMETER_NAME) String commentId)
			throws ServiceCallException;

	/**
	 * 'Put' comment
	 */
	@Headers("Content-Type: application/json")
	@PUT(STANDARD_PULL_REQUEST_COMMENT_API_ENDPOINT)
	Void updatePullRequestComment(
			@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String repositoryNamespace,
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryName,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Path(COMMENT_ID_PARAMETER_NAME) String commentId,
			@Body ScmManagerPullRequestComments.PullRequestComment comment)
			throws ServiceCallException;

}
