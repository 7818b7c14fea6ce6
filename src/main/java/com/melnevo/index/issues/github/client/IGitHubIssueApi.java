package com.melnevo.index.issues.github.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.github.dto.GitHubUser;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.issues.github.client.model.GitHubIssue;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit declaration of the GitHub issue endpoints, relative to the API base URL.
 */
public interface IGitHubIssueApi extends IRetrofitApi {

	/**
	 * Returns the open and closed issues of a repository updated at or after {@code since} (ISO-8601), oldest
	 * update first.
	 */
	@GET("repos/{owner}/{repo}/issues?state=all&sort=updated&direction=asc")
	Call<List<GitHubIssue>> getIssues(@Path("owner") String owner, @Path("repo") String repo,
			@Query("since") String since, @Query("per_page") int perPage);

	/** Returns a further page of issues by its full URL. */
	@GET
	Call<List<GitHubIssue>> getNextIssues(@Url String url);

	/** Returns the authenticated user. */
	@GET("user")
	GitHubUser getUser() throws ServiceCallException;
}
