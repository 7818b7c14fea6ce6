package com.melnevo.index.repository.git.bitbucket.cloud.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.git.bitbucket.cloud.JWTAccessToken;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudWorkspace;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudComment;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequestComment;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Url;

/**
 * Retrofit API of Bitbucket Cloud. The access token endpoint is relative to https://bitbucket.org/, all other
 * endpoints to https://api.bitbucket.org/. Paths take the workspace and repository (slugs or UUIDs) separately.
 */
public interface IBitbucketCloudApi extends IRetrofitApi {

	/** Exchanges the JWT the request is authenticated with for an access token of the app installation. */
	@Multipart
	@POST("site/oauth2/access_token")
	JWTAccessToken getJwtAccessToken(@Part MultipartBody.Part grantType) throws ServiceCallException;

	/** Returns the page of a paginated resource with the given (absolute) URL as JSON. */
	@GET
	ResponseBody getPage(@Url String url) throws ServiceCallException;

	/** Returns the repository. */
	@GET("2.0/repositories/{workspace}/{repository}")
	BitbucketCloudRepository getRepository(@Path("workspace") String workspace,
			@Path("repository") String repository) throws ServiceCallException;

	/** Returns the workspace. */
	@GET("2.0/workspaces/{workspace}")
	BitbucketCloudWorkspace getWorkspace(@Path("workspace") String workspace) throws ServiceCallException;

	/** Returns the pull request. */
	@GET("2.0/repositories/{workspace}/{repository}/pullrequests/{id}")
	BitbucketCloudPullRequest getPullRequest(@Path("workspace") String workspace,
			@Path("repository") String repository, @Path("id") long id) throws ServiceCallException;

	/** Updates the title and description of the pull request. */
	@PUT("2.0/repositories/{workspace}/{repository}/pullrequests/{id}")
	BitbucketCloudPullRequest updatePullRequest(@Path("workspace") String workspace,
			@Path("repository") String repository, @Path("id") long id, @Body PullRequestUpdate update)
			throws ServiceCallException;

	/** Returns the commit with the given (possibly abbreviated) hash. */
	@GET("2.0/repositories/{workspace}/{repository}/commit/{hash}")
	Commit getCommit(@Path("workspace") String workspace, @Path("repository") String repository,
			@Path("hash") String hash) throws ServiceCallException;

	/** Creates or updates the build status (of the same key) of the commit. */
	@POST("2.0/repositories/{workspace}/{repository}/commit/{hash}/statuses/build")
	BuildStatus postBuildStatus(@Path("workspace") String workspace, @Path("repository") String repository,
			@Path("hash") String hash, @Body BuildStatus status) throws ServiceCallException;

	/** Adds a general comment to the pull request. */
	@POST("2.0/repositories/{workspace}/{repository}/pullrequests/{id}/comments")
	BitbucketCloudPullRequestComment postComment(@Path("workspace") String workspace,
			@Path("repository") String repository, @Path("id") long id, @Body BitbucketCloudPullRequestComment comment)
			throws ServiceCallException;

	/** Adds a comment on a line of a file to the pull request. */
	@POST("2.0/repositories/{workspace}/{repository}/pullrequests/{id}/comments")
	BitbucketCloudPullRequestComment postInlineComment(@Path("workspace") String workspace,
			@Path("repository") String repository, @Path("id") long id, @Body InlineComment comment)
			throws ServiceCallException;

	/** Deletes a comment of the pull request. */
	@DELETE("2.0/repositories/{workspace}/{repository}/pullrequests/{id}/comments/{commentId}")
	Void deleteComment(@Path("workspace") String workspace, @Path("repository") String repository,
			@Path("id") long id, @Path("commentId") int commentId) throws ServiceCallException;

	/**
	 * The new title and description of a pull request.
	 *
	 * @param title       the title (required by Bitbucket)
	 * @param description the description
	 */
	record PullRequestUpdate(@JsonProperty("title") String title, @JsonProperty("description") String description) {
	}

	/**
	 * A commit (only its full hash).
	 *
	 * @param hash the full hash
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	record Commit(@JsonProperty("hash") String hash) {
	}

	/**
	 * A build status of a commit, identified by its key.
	 *
	 * @param key         identifies the status
	 * @param state       SUCCESSFUL, FAILED, INPROGRESS or STOPPED
	 * @param name        the name shown
	 * @param description the description shown
	 * @param url         the link to the details
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	record BuildStatus(@JsonProperty("key") String key, @JsonProperty("state") String state,
			@JsonProperty("name") String name, @JsonProperty("description") String description,
			@JsonProperty("url") String url) {
	}

	/**
	 * A comment on a line of a file.
	 *
	 * @param content the text
	 * @param inline  the position
	 */
	record InlineComment(@JsonProperty("content") BitbucketCloudComment content,
			@JsonProperty("inline") Inline inline) {
	}

	/**
	 * The position of an inline comment.
	 *
	 * @param path the path of the file
	 * @param to   the line in the new version of the file
	 */
	record Inline(@JsonProperty("path") String path, @JsonProperty("to") int to) {
	}

	/**
	 * An entry of the diff statistics of a pull request.
	 *
	 * @param newFile the file after the change (null if deleted)
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	record DiffStat(@JsonProperty("new") DiffStatFile newFile) {
	}

	/**
	 * A file in the diff statistics.
	 *
	 * @param path the path
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	record DiffStatFile(@JsonProperty("path") String path) {
	}
}
