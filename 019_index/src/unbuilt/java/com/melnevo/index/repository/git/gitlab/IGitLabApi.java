/*
 * Declares the GitLab REST calls used by the index as a Retrofit interface. Each method's
 * annotation gives the HTTP verb and a URL template built from the string constants below.
 * Retrofit fills the {name} placeholders from parameters marked @Path with the same constant.
 * Methods that return a Call are paged listings: the first call fixes per_page, and its companion
 * taking @Url fetches a later page from a complete URL the caller supplies. The other methods
 * declare the decoded response type, or Void when only success matters, and declare
 * ServiceCallException.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.git.gitlab.data.GitLabBranch;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommitStatus;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabHook;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;
import com.melnevo.index.repository.git.gitlab.data.GitLabProjectUser;
import com.melnevo.index.issues.gitlab.client.model.GitLabUser;
import com.melnevo.index.repository.git.gitlab.data.GitLabVersion;
import com.melnevo.index.repository.git.gitlab.data.GitlabProjectLanguages;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The interface for the GitLab REST API. For now, only a subset of the overall
 * API is supported. If other features are needed, the methods can simply be
 * added to this interface.
 */
public interface IGitLabApi extends IRetrofitApi {

	/**
	 * Has no leading slash, so Retrofit resolves every endpoint relative to the client's base URL
	 * instead of replacing its path; with a base URL ending in a slash, VERSION_ENDPOINT becomes
	 * that base plus api/v4/version.
	 */
	String REST_API_BASE_PATH = "api/v4/";

	/**
	 * Query parameter name sent by each paged first-page call to set how many items one page
	 * holds.
	 */
	String PER_PAGE_PARAMETER_NAME = "per_page";

	String REPOSITORY_PATH_PARAMETER_NAME = "repositoryPath";
	String USER_ID_PARAMETER_NAME = "userId";
	String HOOK_ID_PARAMETER_NAME = "hookId";
	String MERGE_REQUEST_ID_PARAMETER_NAME = "mergeRequestId";
	String DISCUSSION_ID_PARAMETER_NAME = "discussionId";
	String NOTE_ID_PARAMETER_NAME = "noteId";
	String BODY_PARAMETER_NAME = "body";
	/**
	 * Query parameter name for the minimum access level filter of the project listing.
	 */
	String MIN_ACCESS_LEVEL_PARAMETER_NAME = "min_access_level";

	/**
	 * Placeholder name for the commit segment of the commit status path.
	 */
	String COMMIT_PARAMETER_NAME = "commit";

	/** The endpoint for the GitLab version. */
	String VERSION_ENDPOINT = REST_API_BASE_PATH + "version";

	/** The endpoint for the project. */
	String PROJECT_ENDPOINT = REST_API_BASE_PATH + "projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}";

	/** The endpoint for a project member. */
	String PROJECT_USER_ENDPOINT = REST_API_BASE_PATH + "projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}/members/all/{"
			+ USER_ID_PARAMETER_NAME + "}";

	/** The endpoint for hooks. */
	String PROJECT_HOOKS_ENDPOINT = REST_API_BASE_PATH + "projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}/hooks";

	/** The endpoint for a single hook. */
	String PROJECT_SINGLE_HOOK_ENDPOINT = REST_API_BASE_PATH + "projects/{" + REPOSITORY_PATH_PARAMETER_NAME
			+ "}/hooks/{" + HOOK_ID_PARAMETER_NAME + "}";

	/** The endpoint for merge requests. */
	String MERGE_REQUESTS_ENDPOINT = REST_API_BASE_PATH + "projects/{" + REPOSITORY_PATH_PARAMETER_NAME
			+ "}/merge_requests";

	/** The endpoint for a single merge request. */
	String SINGLE_MERGE_REQUEST_ENDPOINT = REST_API_BASE_PATH + "projects/{" + REPOSITORY_PATH_PARAMETER_NAME
			+ "}/merge_requests/{" + MERGE_REQUEST_ID_PARAMETER_NAME + "}";

	/** The endpoint for merge request discussions. */
	String MERGE_REQUEST_DISCUSSIONS_ENDPOINT = REST_API_BASE_PATH + "projects/{" + REPOSITORY_PATH_PARAMETER_NAME
			+ "}/merge_requests/{" + MERGE_REQUEST_ID_PARAMETER_NAME + "}/discussions";

	/** The endpoint for a single merge request with changes */
	String SINGLE_MERGE_REQUEST_WITH_CHANGES_ENDPOINT = REST_API_BASE_PATH + "projects/{" + REPOSITORY_PATH_PARAMETER_NAME
		+ "}/merge_requests/{" + MERGE_REQUEST_ID_PARAMETER_NAME + "}/changes";

	/** The endpoint for a single merge request discussion. */
	String MERGE_REQUEST_SINGLE_DISCUSSION_ENDPOINT = REST_API_BASE_PATH + "projects/{" + REPOSITORY_PATH_PARAMETER_NAME
			+ "}/merge_requests/{" + MERGE_REQUEST_ID_PARAMETER_NAME + "}/discussions/{" + DISCUSSION_ID_PARAMETER_NAME
			+ "}";

	/** The endpoint for notes of a merge request discussion. */
	String MERGE_REQUEST_DISCUSSION_NOTES_ENDPOINT = REST_API_BASE_PATH + "projects/{" + REPOSITORY_PATH_PARAMETER_NAME
			+ "}/merge_requests/{" + MERGE_REQUEST_ID_PARAMETER_NAME + "}/discussions/{" + DISCUSSION_ID_PARAMETER_NAME
			+ "}/notes";

	/** The endpoint for a single note of a merge request discussion. */
	String MERGE_REQUEST_DISCUSSION_SINGLE_NOTE_ENDPOINT = REST_API_BASE_PATH + "projects/{"
			+ REPOSITORY_PATH_PARAMETER_NAME + "}/merge_requests/{" + MERGE_REQUEST_ID_PARAMETER_NAME + "}/discussions/{"
			+ DISCUSSION_ID_PARAMETER_NAME + "}/notes/{" + NOTE_ID_PARAMETER_NAME + "}";

	/** The endpoint for a single note of a merge request. */
	String MERGE_REQUEST_SINGLE_NOTE_ENDPOINT = REST_API_BASE_PATH + "projects/{" + REPOSITORY_PATH_PARAMETER_NAME
			+ "}/merge_requests/{" + MERGE_REQUEST_ID_PARAMETER_NAME + "}/notes/{" + NOTE_ID_PARAMETER_NAME + "}";

	/** The endpoint for projects. */
	String PROJECTS_ENDPOINT = REST_API_BASE_PATH + "projects";

	/** The endpoint for project languages. */
	String PROJECT_LANGUAGES_ENDPOINT = REST_API_BASE_PATH + "projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}/languages";

	/** The endpoint for branches */
	String BRANCHES_ENDPOINT = REST_API_BASE_PATH + "projects/{" + REPOSITORY_PATH_PARAMETER_NAME
			+ "}/repository/branches";

	/** The endpoint for the commit statuses */
	String COMMIT_STATUSES_ENDPOINT = REST_API_BASE_PATH + "projects/{" + REPOSITORY_PATH_PARAMETER_NAME
			+ "}/repository/commits/{" + COMMIT_PARAMETER_NAME + "}/statuses";

	/** Fetches the version of the GitLab API */
	@GET(VERSION_ENDPOINT)
	GitLabVersion getVersion() throws ServiceCallException;

	/**
	 * Loads one project; the repository path is substituted into the {repositoryPath} segment of
	 * PROJECT_ENDPOINT.
	 */
	@GET(PROJECT_ENDPOINT)
	GitLabProject getProject(@Path(REPOSITORY_PATH_PARAMETER_NAME) String encodedRepositoryPath)
			throws ServiceCallException;

	/**
	 * Lists the project's hooks as an array in a single request, without paging.
	 */
	@GET(PROJECT_HOOKS_ENDPOINT)
	GitLabHook[] getProjectHooks(@Path(REPOSITORY_PATH_PARAMETER_NAME) String encodedRepositoryPath)
			throws ServiceCallException;

	@Headers("Content-Type: application/json")
	@POST(PROJECT_HOOKS_ENDPOINT)
	Void postProjectHook(@Path(REPOSITORY_PATH_PARAMETER_NAME) String encodedRepositoryPath, @Body GitLabHook hook)
			throws ServiceCallException;

	/**
	 * Replaces an existing hook: hookId fills the last path segment, so id 7 yields .../hooks/7,
	 * and the body carries the new hook data.
	 */
	@Headers("Content-Type: application/json")
	@PUT(PROJECT_SINGLE_HOOK_ENDPOINT)
	Void updateProjectHook(@Path(REPOSITORY_PATH_PARAMETER_NAME) String encodedRepositoryPath,
			@Path(HOOK_ID_PARAMETER_NAME) int hookId, @Body GitLabHook hook) throws ServiceCallException;

	/**
	 * Reads a single merge request by its id within the project.
	 */
	@GET(SINGLE_MERGE_REQUEST_ENDPOINT)
	GitLabMergeRequest getMergeRequest(@Path(REPOSITORY_PATH_PARAMETER_NAME) String encodedRepositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId) throws ServiceCallException;

	/**
	 * Sends only the description as a form-encoded field in a PUT, so the merge request's other
	 * attributes are not part of the request.
	 */
	@FormUrlEncoded
	@PUT(SINGLE_MERGE_REQUEST_ENDPOINT)
	Void updateMergeRequestDescription(@Path(REPOSITORY_PATH_PARAMETER_NAME) String encodedRepositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId, @Field("description") String description)
			throws ServiceCallException;

	/**
	 * The fixed query string limits results to open merge requests of any scope; Retrofit appends
	 * per_page after it, so a page size of 100 gives
	 * ...merge_requests?state=opened&scope=all&per_page=100.
	 */
	@GET(MERGE_REQUESTS_ENDPOINT + "?state=opened&scope=all")
	Call<GitLabMergeRequest[]> getOpenMergeRequests(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String encodedRepositoryPath,
			@Query(PER_PAGE_PARAMETER_NAME) int perPage);

	@GET
	Call<GitLabMergeRequest[]> getNextOpenMergeRequests(@Url String nextUrl);

	/**
	 * Same merge request as getMergeRequest, but read from the /changes path.
	 */
	@GET(SINGLE_MERGE_REQUEST_WITH_CHANGES_ENDPOINT)
	GitLabMergeRequest getMergeRequestWithChanges(
		@Path(REPOSITORY_PATH_PARAMETER_NAME) String encodedRepositoryPath,
		@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId) throws ServiceCallException;

	/**
	 * First page of a merge request's discussions with the requested page size; later pages come
	 * from getNextMergeRequestDiscussions.
	 */
	@GET(MERGE_REQUEST_DISCUSSIONS_ENDPOINT)
	Call<GitLabDiscussion[]> getMergeRequestDiscussions(
			@Path(REPOSITORY_PATH_PARAMETER_NAME) String encodedRepositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId, @Query(PER_PAGE_PARAMETER_NAME) int perPage);

	@GET
	Call<GitLabDiscussion[]> getNextMergeRequestDiscussions(@Url String nextUrl);

	/**
	 * Starts a new discussion from the JSON-serialized note and returns the discussion as the
	 * server reports it.
	 */
	@Headers("Content-Type: application/json")
	@POST(MERGE_REQUEST_DISCUSSIONS_ENDPOINT)
	GitLabDiscussion createMergeRequestDiscussion(@Path(REPOSITORY_PATH_PARAMETER_NAME) String encodedRepositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId, @Body GitLabNote note)
			throws ServiceCallException;

	/**
	 * Sets the resolved flag through a query parameter, so this PUT has no request body; passing
	 * false sends resolved=false.
	 */
	@PUT(MERGE_REQUEST_SINGLE_DISCUSSION_ENDPOINT)
	Void resolveMergeRequestDiscussion(@Path(REPOSITORY_PATH_PARAMETER_NAME) String encodedRepositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
			@Path(DISCUSSION_ID_PARAMETER_NAME) String discussionId, @Query("resolved") boolean resolved)
			throws ServiceCallException;

	/**
	 * Replaces the text of one note inside a discussion; the note is addressed by merge request
	 * id, discussion id and note id together.
	 */
	@FormUrlEncoded
	@PUT(MERGE_REQUEST_DISCUSSION_SINGLE_NOTE_ENDPOINT)
	Void updateMergeRequestDiscussionNote(@Path(REPOSITORY_PATH_PARAMETER_NAME) String encodedRepositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
			@Path(DISCUSSION_ID_PARAMETER_NAME) String discussionId, @Path(NOTE_ID_PARAMETER_NAME) long noteId,
			@Field(BODY_PARAMETER_NAME) String body) throws ServiceCallException;

	/**
	 * Appends a reply note to an existing discussion, sending the text as the form field named
	 * body.
	 */
	@FormUrlEncoded
	@POST(MERGE_REQUEST_DISCUSSION_NOTES_ENDPOINT)
	Void addNoteToDiscussion(@Path(REPOSITORY_PATH_PARAMETER_NAME) String encodedRepositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
			@Path(DISCUSSION_ID_PARAMETER_NAME) String discussionId, @Field(BODY_PARAMETER_NAME) String body)
			throws ServiceCallException;

	/**
	 * Deletes a note addressed directly under the merge request, without a discussion id.
	 */
	@DELETE(MERGE_REQUEST_SINGLE_NOTE_ENDPOINT)
	Void deleteMergeRequestNote(@Path(REPOSITORY_PATH_PARAMETER_NAME) String encodedRepositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId, @Path(NOTE_ID_PARAMETER_NAME) long noteId)
			throws ServiceCallException;

	/**
	 * Reads the member record of one user in the project through the members/all path.
	 */
	@GET(PROJECT_USER_ENDPOINT)
	GitLabProjectUser getProjectUser(@Path(REPOSITORY_PATH_PARAMETER_NAME) String encodedRepositoryPath,
			@Path(USER_ID_PARAMETER_NAME) int userId) throws ServiceCallException;

	/**
	 * Returns the user the request is authenticated as; the path is built inline instead of from a
	 * constant.
	 */
	@GET(REST_API_BASE_PATH + "user")
	GitLabUser getUser() throws ServiceCallException;

	/**
	 * Fetches all projects with the given access level.
	 */
	@GET(PROJECTS_ENDPOINT + "?order_by=last_activity_at")
	Call<GitLabProject[]> getProjectsWithAccessLevel(
			@Query(MIN_ACCESS_LEVEL_PARAMETER_NAME) int minimumAccessLevelToInclude,
			@Query(PER_PAGE_PARAMETER_NAME) int perPage);

	/**
	 * Next page of the project listing; the passed URL replaces the path, so it must already
	 * include order_by and min_access_level.
	 */
	@GET
	Call<GitLabProject[]> getNextProjectsWithAccessLevel(@Url String nextUrl);

	/**
	 * Reads the project's language breakdown in a single request.
	 */
	@GET(PROJECT_LANGUAGES_ENDPOINT)
	GitlabProjectLanguages getLanguagesForProject(@Path(REPOSITORY_PATH_PARAMETER_NAME) String encodedRepositoryPath)
			throws ServiceCallException;

	/**
	 * First page of the repository's branches; later pages come from getNextBranches.
	 */
	@GET(BRANCHES_ENDPOINT)
	Call<GitLabBranch[]> getBranches(@Path(REPOSITORY_PATH_PARAMETER_NAME) String encodedRepositoryPath,
			@Query(PER_PAGE_PARAMETER_NAME) int perPage);

	/**
	 * Fetches a later branch page from a full URL.
	 */
	@GET
	Call<GitLabBranch[]> getNextBranches(@Url String nextUrl);

	/**
	 * First page of statuses for one commit; the commit value fills the {commit} segment.
	 */
	@GET(COMMIT_STATUSES_ENDPOINT)
	Call<GitLabCommitStatus[]> getCommitStatuses(@Path(REPOSITORY_PATH_PARAMETER_NAME) String encodedRepositoryPath,
			@Path(COMMIT_PARAMETER_NAME) String commit,
			@Query(PER_PAGE_PARAMETER_NAME) int perPage);

	/**
	 * Fetches a later page of commit statuses from a full URL.
	 */
	@GET
	Call<GitLabCommitStatus[]> getNextCommitStatuses(@Url String nextUrl);

}
