package com.melnevo.index.repository.artifact_store.artifactory;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;

import java.time.Instant;
import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Maps Artifactory a reference to an object specifying some of Artifactories API. For an overview see <a href=
 * "https://jfrog.com/help/r/jfrog-rest-apis/repositories">the official documentation on using Artifactory's REST APIs</a>
 */
/* package */interface IArtifactoryApi extends IRetrofitApi {

	/** A path to a remote API. */
	String REST_API_BASE_PATH = "api/";
	/**
	 * These names tie the endpoint template to the Path annotations; they must match exactly or
	 * Retrofit cannot bind the arguments.
	 */
	String REPOSITORY_PARAMETER_NAME = "repository";
	String PATH_PARAMETER_NAME = "path";

	/**
	 * Both segments are path placeholders; the path is passed pre-encoded so slashes inside it
	 * stay as separators rather than becoming %2F.
	 */
	String ENTRIES_ENDPOINT = "{" + REPOSITORY_PARAMETER_NAME + "}/{" + PATH_PARAMETER_NAME + "}";
	/**
	 * AQL queries are posted as plain text bodies, which is why the method sets the text content
	 * type header.
	 */
	String AQL_SEARCH_ENDPOINT = REST_API_BASE_PATH + "search/aql";

	/**
	 * Retrieves all repositories the current user is allowed to access.
	 * 
	 * @return An {@link SimpleArtifactoryClient.RepositoryData} array specifying all available repositories.
	 * @see <a href= "https://www.jfrog.com/confluence/display/JFROG/Artifactory+REST+API#ArtifactoryRESTAPI-GetRepositories">Artifactories
	 *      documentation</a>
	 */
	@GET(REST_API_BASE_PATH + "repositories")
	SimpleArtifactoryClient.RepositoryData[] getRepositories() throws ServiceCallException;

	/**
	 * Retrieves JSON with one level below the provided path.
	 * 
	 * @see <a href= "https://www.jfrog.com/confluence/display/JFROG/Artifactory+REST+API#ArtifactoryRESTAPI-DirectoryListing">Artifactories
	 *      documentation</a>.
	 * 
	 * @return A {@link ResponseBody} containing JSON similar to instances of {@link SimpleArtifactoryClient.FileInfo}.
	 */
	@GET(ENTRIES_ENDPOINT)
	ResponseBody getEntriesForPath(@Path(REPOSITORY_PARAMETER_NAME) String repository,
								   @Path(value = PATH_PARAMETER_NAME, encoded = true) String path) throws ServiceCallException;

	/**
	 * Queries for objects in the package managers root via AQL.
	 * 
	 * @param query An AQL query (explanation can be found at the official
	 *              <a href="https://jfrog.com/help/r/jfrog-artifactory-documentation/artifactory-query-language">AQL documentation</a>).
	 * @return A list of results as per the <a href="https://jfrog.com/help/r/jfrog-rest-apis/example-response-4">response example</a>
	 */
	@Headers("Content-Type: text/plain")
	@POST(AQL_SEARCH_ENDPOINT)
	SearchItemsResponse searchItems(@Body RequestBody query) throws ServiceCallException;

	/** Is designed after the response mentioned in {@link #searchItems(RequestBody)}. */
	record SearchItemsResponse(@JsonProperty List<ArtifactItem> results) {
	}

	/**
	 * Creation timestamps use a custom deserializer because the response gives them in a format
	 * that is not read directly into an Instant.
	 */
	record ArtifactItem(@JsonProperty String path, @JsonProperty String name, @JsonProperty long size,
							   @JsonProperty @JsonDeserialize(using = ArtifactoryAqlUtils.TimestampDeserializer.class) Instant created) {

	}

}
