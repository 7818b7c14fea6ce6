/*
 * Declares GitLab REST v4 endpoints as Retrofit method signatures, so a Retrofit proxy built from
 * this interface turns each call into an HTTP request. The string constants build path templates:
 * each endpoint extends a shorter one, and every {name} placeholder is filled from the @Path
 * argument with the same name. Single-object calls return the decoded response directly and
 * declare ServiceCallException. Paginated listings return a Call with a per_page query, and each
 * has a getNext variant that takes a complete URL, so a caller can keep requesting pages until
 * none remain.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.git.gitlab.data.GitLabAwardEmoji;
import com.melnevo.index.repository.git.gitlab.data.GitLabBranch;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommit;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommitStatus;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabHook;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;
import com.melnevo.index.repository.git.gitlab.data.GitLabProjectUser;
import com.melnevo.index.repository.git.gitlab.data.GitLabUser;
import com.melnevo.index.repository.git.gitlab.data.GitLabVersion;
import com.melnevo.index.repository.git.gitlab.data.GitlabProjectLanguages;

import org.jetbrains.annotations.TestOnly;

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
 * GitLab API client interface
 */
public interface IGitLabApi extends IRetrofitApi {

	/**
	 * Has no leading slash, so Retrofit resolves endpoints relative to the base URL's path; a base
	 * URL with a sub-path keeps that prefix.
	 */
	String REST_API_BASE_PATH = "api/v4/";

	String PER_PAGE_PARAMETER_NAME = "per_page";

	String BRANCH_PARAMETER_NAME = "ref_name";

	String REPOSITORY_PATH_PARAMETER_NAME = "repositoryPath";

	String USER_ID_PARAMETER_NAME = "userId";

	String HOOK_ID_PARAMETER_NAME = "hookId";

	String MERGE_REQUEST_ID_PARAMETER_NAME = "mergeRequestId";

	String DISCUSSION_ID_PARAMETER_NAME = "discussionId";

	String NOTE_ID_PARAMETER_NAME = "noteId";

	String BODY_PARAMETER_NAME = "body";

	String AWARD_ID_PARAMETER_NAME = "awardId";

	String AWARD_EMOJI_NAME_PARAMETER_NAME = "name";

	String MIN_ACCESS_LEVEL_PARAMETER_NAME = "min_access_level";

	String COMMIT_PARAMETER_NAME = "commit";

	String VERSION_ENDPOINT = REST_API_BASE_PATH + "version";

	/**
	 * Expands to api/v4/projects/{repositoryPath}; every project-scoped endpoint below is appended
	 * to this, so changing it moves all of them.
	 */
	String PROJECT_ENDPOINT = REST_API_BASE_PATH + "projects/{" + REPOSITORY_PATH_PARAMETER_NAME + "}";

	String PROJECT_MEMBERS_ENDPOINT = PROJECT_ENDPOINT + "/members";

	/**
	 * The members/all route looks up the user among all project members, not only the members
	 * added directly to the project.
	 */
	String PROJECT_USER_ENDPOINT = PROJECT_MEMBERS_ENDPOINT + "/all/{" + USER_ID_PARAMETER_NAME + "}";

	String PROJECT_HOOKS_ENDPOINT = PROJECT_ENDPOINT + "/hooks";

	String PROJECT_SINGLE_HOOK_ENDPOINT = PROJECT_HOOKS_ENDPOINT + "/{" + HOOK_ID_PARAMETER_NAME + "}";

	String MERGE_REQUESTS_ENDPOINT = PROJECT_ENDPOINT + "/merge_requests";

	String SINGLE_MERGE_REQUEST_ENDPOINT = MERGE_REQUESTS_ENDPOINT + "/{" + MERGE_REQUEST_ID_PARAMETER_NAME + "}";

	String MERGE_REQUEST_DISCUSSIONS_ENDPOINT = SINGLE_MERGE_REQUEST_ENDPOINT + "/discussions";

	/**
	 * With repository group/app and merge request 12 this becomes
	 * api/v4/projects/group%2Fapp/merge_requests/12/changes.
	 */
	String SINGLE_MERGE_REQUEST_WITH_CHANGES_ENDPOINT = SINGLE_MERGE_REQUEST_ENDPOINT + "/changes";

	String MERGE_REQUEST_SINGLE_DISCUSSION_ENDPOINT =
			MERGE_REQUEST_DISCUSSIONS_ENDPOINT + "/{" + DISCUSSION_ID_PARAMETER_NAME + "}";

	String MERGE_REQUEST_DISCUSSION_NOTES_ENDPOINT = MERGE_REQUEST_SINGLE_DISCUSSION_ENDPOINT + "/notes";

	String MERGE_REQUEST_DISCUSSION_SINGLE_NOTE_ENDPOINT =
			MERGE_REQUEST_DISCUSSION_NOTES_ENDPOINT + "/{" + NOTE_ID_PARAMETER_NAME + "}";

	/**
	 * Addresses a note directly under the merge request rather than through its discussion, so
	 * deleting or reacting to a note needs only the note id.
	 */
	String MERGE_REQUEST_SINGLE_NOTE_ENDPOINT =
			SINGLE_MERGE_REQUEST_ENDPOINT + "/notes/{" + NOTE_ID_PARAMETER_NAME + "}";

	String MERGE_REQUEST_NOTE_AWARD_EMOJI_ENDPOINT = MERGE_REQUEST_SINGLE_NOTE_ENDPOINT + "/award_emoji";

	String MERGE_REQUEST_NOTE_SINGLE_AWARD_EMOJI_ENDPOINT =
			MERGE_REQUEST_NOTE_AWARD_EMOJI_ENDPOINT + "/{" + AWARD_ID_PARAMETER_NAME + "}";

	String PROJECTS_ENDPOINT = REST_API_BASE_PATH + "projects";

	String PROJECT_LANGUAGES_ENDPOINT = PROJECT_ENDPOINT + "/languages";

	String BRANCHES_ENDPOINT = PROJECT_ENDPOINT + "/repository/branches";

	String COMMIT_STATUSES_ENDPOINT =
			PROJECT_ENDPOINT + "/repository/commits/{" + COMMIT_PARAMETER_NAME + "}/statuses";

	String COMMITS_ENDPOINT = PROJECT_ENDPOINT + "/repository/commits";

	String PIPELINE_ID_PARAMETER_NAME = "pipeline_id";

	String PIPELINE_ENDPOINT =
			PROJECT_ENDPOINT + "/pipelines/{" + PIPELINE_ID_PARAMETER_NAME + "}";

	@GET(VERSION_ENDPOINT)
	GitLabVersion getVersion() throws ServiceCallException;

	@GET(PROJECT_ENDPOINT)
	GitLabProject getProject(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath) throws ServiceCallException;

	@GET(PROJECT_HOOKS_ENDPOINT)
	GitLabHook[] getProjectHooks(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath)
			throws ServiceCallException;

	/**
	 * The hook object is sent as the JSON request body, so the header declares that content type
	 * explicitly.
	 */
	@Headers("Content-Type: application/json")
	@POST(PROJECT_HOOKS_ENDPOINT)
	Void postProjectHook(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath, @Body GitLabHook hook)
			throws ServiceCallException;

	@Headers("Content-Type: application/json")
	@PUT(PROJECT_SINGLE_HOOK_ENDPOINT)
	Void updateProjectHook(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(HOOK_ID_PARAMETER_NAME) int hookId, @Body GitLabHook hook) throws ServiceCallException;

	@GET(SINGLE_MERGE_REQUEST_ENDPOINT)
	GitLabMergeRequest getMergeRequest(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId) throws ServiceCallException;

	/**
	 * Sends the description as a form-encoded field in the PUT body, leaving other merge request
	 * attributes unchanged.
	 */
	@FormUrlEncoded
	@PUT(SINGLE_MERGE_REQUEST_ENDPOINT)
	Void updateMergeRequestDescription(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId, @Field("description") String description)
			throws ServiceCallException;

	/**
	 * The fixed state and scope filters sit in the template, and Retrofit appends per_page to
	 * them, giving …/merge_requests?state=opened&scope=all&per_page=N.
	 */
	@GET(MERGE_REQUESTS_ENDPOINT + "?state=opened&scope=all")
	Call<GitLabMergeRequest[]> getOpenMergeRequests(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Query(PER_PAGE_PARAMETER_NAME) int perPage);

	@GET
	Call<GitLabMergeRequest[]> getNextOpenMergeRequests(@Url String url);

	/** Instruct GitLab to insert the changes into the {@link GitLabMergeRequest} object */
	@GET(SINGLE_MERGE_REQUEST_WITH_CHANGES_ENDPOINT + "?access_raw_diffs=true")
	GitLabMergeRequest getMergeRequestWithChanges(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId) throws ServiceCallException;

	/**
	 * Returns a Call so the caller can execute it and read the response metadata as well as the
	 * body; later pages come from getNextMergeRequestDiscussions.
	 */
	@GET(MERGE_REQUEST_DISCUSSIONS_ENDPOINT)
	Call<GitLabDiscussion[]> getMergeRequestDiscussions(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
			@Query(PER_PAGE_PARAMETER_NAME) int perPage);

	@GET
	Call<GitLabDiscussion[]> getNextMergeRequestDiscussions(@Url String url);

	/**
	 * The note is serialized as JSON and creates a new discussion thread; the created discussion
	 * is returned.
	 */
	@Headers("Content-Type: application/json")
	@POST(MERGE_REQUEST_DISCUSSIONS_ENDPOINT)
	GitLabDiscussion createMergeRequestDiscussion(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId, @Body GitLabNote note)
			throws ServiceCallException;

	/**
	 * The resolved flag travels as a query parameter with no request body; passing false reopens
	 * the discussion.
	 */
	@PUT(MERGE_REQUEST_SINGLE_DISCUSSION_ENDPOINT)
	Void resolveMergeRequestDiscussion(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
			@Path(DISCUSSION_ID_PARAMETER_NAME) String discussionId, @Query("resolved") boolean resolved)
			throws ServiceCallException;

	/**
	 * Both the discussion id and the note id are needed because the route nests the note under its
	 * discussion; only the body field is changed.
	 */
	@FormUrlEncoded
	@PUT(MERGE_REQUEST_DISCUSSION_SINGLE_NOTE_ENDPOINT)
	Void updateMergeRequestDiscussionNote(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
			@Path(DISCUSSION_ID_PARAMETER_NAME) String discussionId, @Path(NOTE_ID_PARAMETER_NAME) long noteId,
			@Field(BODY_PARAMETER_NAME) String body) throws ServiceCallException;

	/**
	 * Posts a reply into an existing discussion as a form field and returns the created note.
	 */
	@FormUrlEncoded
	@POST(MERGE_REQUEST_DISCUSSION_NOTES_ENDPOINT)
	GitLabNote addNoteToDiscussion(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId,
			@Path(DISCUSSION_ID_PARAMETER_NAME) String discussionId, @Field(BODY_PARAMETER_NAME) String body)
			throws ServiceCallException;

	@DELETE(MERGE_REQUEST_SINGLE_NOTE_ENDPOINT)
	Void deleteMergeRequestNote(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId, @Path(NOTE_ID_PARAMETER_NAME) long noteId)
			throws ServiceCallException;

	/**
	 * The emoji name goes in the form field called name; the returned award carries the id that
	 * deleteAwardEmojiFromMergeRequestNote needs later.
	 */
	@FormUrlEncoded
	@POST(MERGE_REQUEST_NOTE_AWARD_EMOJI_ENDPOINT)
	GitLabAwardEmoji addAwardEmojiToMergeRequestNote(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId, @Path(NOTE_ID_PARAMETER_NAME) long noteId,
			@Field(AWARD_EMOJI_NAME_PARAMETER_NAME) String emojiName) throws ServiceCallException;

	/**
	 * Returns a plain array for the single page requested; perPage therefore limits how many
	 * awards the caller can see.
	 */
	@GET(MERGE_REQUEST_NOTE_AWARD_EMOJI_ENDPOINT)
	GitLabAwardEmoji[] listAwardEmojiForMergeRequestNote(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId, @Path(NOTE_ID_PARAMETER_NAME) long noteId,
			@Query(PER_PAGE_PARAMETER_NAME) int perPage) throws ServiceCallException;

	@DELETE(MERGE_REQUEST_NOTE_SINGLE_AWARD_EMOJI_ENDPOINT)
	Void deleteAwardEmojiFromMergeRequestNote(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(MERGE_REQUEST_ID_PARAMETER_NAME) long mergeRequestId, @Path(NOTE_ID_PARAMETER_NAME) long noteId,
			@Path(AWARD_ID_PARAMETER_NAME) long awardId) throws ServiceCallException;

	/**
	 * Fetches one member of the project by numeric user id, for example to read that user's access
	 * level.
	 */
	@GET(PROJECT_USER_ENDPOINT)
	GitLabProjectUser getProjectUser(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(USER_ID_PARAMETER_NAME) int userId) throws ServiceCallException;

	/**
	 * Returns the user that the client's credentials authenticate as, not a project member.
	 */
	@GET(REST_API_BASE_PATH + "user")
	GitLabUser getUser() throws ServiceCallException;

	/**
	 * Filters by minimum access level and orders by last activity; further pages come through
	 * getNextProjectsWithAccessLevel.
	 */
	@GET(PROJECTS_ENDPOINT + "?order_by=last_activity_at")
	Call<GitLabProject[]> getProjectsWithAccessLevel(@Query(MIN_ACCESS_LEVEL_PARAMETER_NAME) int minAccessLevel,
			@Query(PER_PAGE_PARAMETER_NAME) int perPage);

	/**
	 * Name and path travel as query parameters on the POST rather than in a body.
	 */
	@POST(PROJECTS_ENDPOINT)
	@TestOnly
	GitLabProject createProject(@Query("name") String name, @Query("path") String path) throws ServiceCallException;

	@DELETE(PROJECT_ENDPOINT)
	@TestOnly
	Void deleteProject(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath) throws ServiceCallException;

	@POST(PROJECT_MEMBERS_ENDPOINT)
	@TestOnly
	Void addMemberToProject(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Query("user_id") int userId, @Query("access_level") int accessLevel) throws ServiceCallException;

	@GET
	Call<GitLabProject[]> getNextProjectsWithAccessLevel(@Url String url);

	/**
	 * Sends the same project path as the other endpoints and returns the project's language
	 * breakdown in one object.
	 */
	@GET(PROJECT_LANGUAGES_ENDPOINT)
	GitlabProjectLanguages getLanguagesForProject(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath)
			throws ServiceCallException;

	@GET(BRANCHES_ENDPOINT)
	Call<GitLabBranch[]> getBranches(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Query(PER_PAGE_PARAMETER_NAME) int perPage);

	@GET
	Call<GitLabBranch[]> getNextBranches(@Url String url);

	/**
	 * The commit placeholder names the commit whose statuses are listed; follow-up pages use
	 * getNextCommitStatuses.
	 */
	@GET(COMMIT_STATUSES_ENDPOINT)
	Call<GitLabCommitStatus[]> getCommitStatuses(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Path(COMMIT_PARAMETER_NAME) String commit, @Query(PER_PAGE_PARAMETER_NAME) int perPage);

	/**
	 * Returns commits reachable from the given branch. Only a single page of results is requested, so the returned
	 * array might contain only a subset of the available commits.
	 */
	@GET(COMMITS_ENDPOINT)
	GitLabCommit[] getCommits(@Path(REPOSITORY_PATH_PARAMETER_NAME) String repositoryPath,
			@Query(BRANCH_PARAMETER_NAME) String branchName) throws ServiceCallException;

	@GET
	Call<GitLabCommitStatus[]> getNextCommitStatuses(@Url String url);

	/**
	 * Fills the repositoryPath placeholder with an int, so callers pass the numeric project id
	 * here instead of the encoded path.
	 */
	@POST(PIPELINE_ENDPOINT + "/retry")
	@TestOnly
	Call<Void> retryAllJobsForPipeline(@Path(REPOSITORY_PATH_PARAMETER_NAME) int repositoryPath,
			@Path(PIPELINE_ID_PARAMETER_NAME) int pipelineId);

	/**
	 * Addresses the pipeline through the same numeric project id placeholder as the retry call and
	 * asks GitLab to cancel its jobs.
	 */
	@POST(PIPELINE_ENDPOINT + "/cancel")
	@TestOnly
	Call<Void> cancelAllJobsForPipeline(@Path(REPOSITORY_PATH_PARAMETER_NAME) int repositoryPath,
			@Path(PIPELINE_ID_PARAMETER_NAME) int pipelineId);
}
