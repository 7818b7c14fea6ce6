/*
 * Declares the Retrofit calls against the GitLab v4 REST API for project issues and their state
 * events, with endpoint paths built from shared string constants. Each list call returns a Call
 * for the first page and has a matching @Url call that fetches a later page from a full URL.
 */
package com.melnevo.index.issues.gitlab.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.issues.gitlab.client.model.GitLabIssue;
import com.melnevo.index.issues.gitlab.client.model.GitLabIssueStateEvent;

import java.time.Instant;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface IGitLabIssueApi extends IRetrofitApi {

	String REST_API_BASE_PATH = "api/v4/";
	String PROJECT_PARAMETER_NAME = "projectIdOrPath";
	/**
	 * The braces mark a Retrofit path placeholder filled by the parameter annotated with the same
	 * name, so PROJECT_ENDPOINT reads api/v4/projects/{projectIdOrPath} and ISSUE_ENDPOINT adds
	 * /issues/{issueId}.
	 */
	String PROJECT_ENDPOINT = REST_API_BASE_PATH + "projects/{" + PROJECT_PARAMETER_NAME + "}";
	String LIST_PROJECT_ISSUES_ENDPOINT = PROJECT_ENDPOINT + "/issues";
	String ISSUE_ID_PARAMETER_NAME = "issueId";
	String ISSUE_ENDPOINT = LIST_PROJECT_ISSUES_ENDPOINT + "/{" + ISSUE_ID_PARAMETER_NAME + "}";

	String LIST_ISSUE_STATE_EVENTS_ENDPOINT = ISSUE_ENDPOINT + "/resource_state_events";

	/**
	 * Issues come back in every state, least recently updated first; Retrofit sends one labels
	 * parameter per collection element, none for an empty list, and leaves out updated_after when
	 * it is null.
	 */
	@GET(LIST_PROJECT_ISSUES_ENDPOINT
			+ "?order_by=updated_at"
			+ "&sort=asc"
			+ "&state=all"
			+ "&with_labels_details=false")
	Call<List<GitLabIssue>> getProjectIssues(
			@Path(PROJECT_PARAMETER_NAME) String projectIdOrPath,
			@Query("labels") Collection<String> labels,
			@Query("updated_after") @Nullable Instant updatedAfter);

	/**
	 * Title and description are sent as query parameters, and a null description is left out of
	 * the request.
	 */
	@POST(LIST_PROJECT_ISSUES_ENDPOINT)
	@TestOnly
	Void createProjectIssue(
			@Path(PROJECT_PARAMETER_NAME) String projectIdOrPath,
			@Query("title") String title,
			@Query("description") String description) throws ServiceCallException;

	@DELETE(ISSUE_ENDPOINT)
	@TestOnly
	Void deleteProjectIssue(
			@Path(PROJECT_PARAMETER_NAME) String projectIdOrPath,
			@Path(ISSUE_ID_PARAMETER_NAME) Integer issueId) throws ServiceCallException;

	/**
	 * Takes a complete URL instead of a templated path; the client passes it as the follow-up
	 * request for paging.
	 */
	@GET
	Call<List<GitLabIssue>> getNextProjectIssues(@Url String url);

	@GET(LIST_ISSUE_STATE_EVENTS_ENDPOINT)
	Call<List<GitLabIssueStateEvent>> getIssueStateEvents(
			@Path(PROJECT_PARAMETER_NAME) String projectIdOrPath,
			@Path(ISSUE_ID_PARAMETER_NAME) long issueId);

	@GET
	Call<List<GitLabIssueStateEvent>> getNextIssueStateEvents(@Url String url);

}
