package com.melnevo.index.repository.git.azure_devops;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.tfs.ISubscriptionRestClient;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitIterationChangesDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestDescriptionDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestIterationsDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestStatusDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestThreadDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitRepositoryDto;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Client of the REST API of an Azure DevOps Git repository, given as "project/repository" relative to the URL of the
 * organization (collection). Authenticates with the user name (may be empty) and personal access token of an account.
 */
public class AzureDevOpsGitClient {

	/** The service hook events of Git repositories. */
	private static final String PUBLISHER_ID = "tfs";

	private final String serverUrl;

	private final String repositoryPath;

	private final String projectName;

	private final String repositoryName;

	private final IAzureDevOpsGitApi api;

	private final ISubscriptionRestClient subscriptions;

	/**
	 * Constructor.
	 *
	 * @param exceptionFactory creates the exception thrown for an invalid repository path
	 */
	public <E extends Exception> AzureDevOpsGitClient(String serverUrl, String username, String password,
			String repositoryPath, Function<String, E> exceptionFactory, @Nullable Logger interactionLogger) throws E {
		this.serverUrl = StringUtils.ensureEndsWith(serverUrl, "/");
		this.repositoryPath = repositoryPath;
		Pair<String, String> projectAndRepository = GitRepositoryManagementConnectorDescriptorBase
				.splitRepositoryPath(repositoryPath, exceptionFactory);
		this.projectName = projectAndRepository.getFirst();
		this.repositoryName = projectAndRepository.getSecond();
		this.api = Retrofit.builder(this.serverUrl + projectName).withBasicNTLMAuthentication(username, password)
				.withInteractionLogger(interactionLogger).create(IAzureDevOpsGitApi.class);
		this.subscriptions = Retrofit.builder(this.serverUrl).withBasicNTLMAuthentication(username, password)
				.withInteractionLogger(interactionLogger).create(ISubscriptionRestClient.class);
	}

	/** Creates the client with the URL and credentials of the account. */
	public <E extends Exception> AzureDevOpsGitClient(ExternalAccount account, String repositoryPath,
			Function<String, E> exceptionFactory, @Nullable Logger interactionLogger) throws E {
		this(account.uri, account.username, account.password, repositoryPath, exceptionFactory, interactionLogger);
	}

	/** Returns the repository path ("project/repository"). */
	public String getRepositoryPath() {
		return repositoryPath;
	}

	/** Returns the URL of the repository in the web UI. */
	public String getRepositoryUrl() {
		return serverUrl + projectName + "/_git/" + repositoryName;
	}

	/** Returns the URL of the pull request in the web UI. */
	public String getPullRequestUrl(long pullRequestId) {
		return getRepositoryUrl() + "/pullrequest/" + pullRequestId;
	}

	/** Returns the repository with the given path ("project/repository"). */
	public AzureDevOpsGitRepositoryDto getRepository(String path) throws ServiceCallException {
		return api.getRepository(StringUtils.getLastPart(path, "/"));
	}

	/** Returns the active pull requests of the repository. */
	public List<AzureDevOpsGitPullRequestDto> getActivePullRequests() throws ServiceCallException {
		return api.getActivePullRequests(repositoryName).values();
	}

	/** Returns the pull request with the given id, including its commits. */
	public AzureDevOpsGitPullRequestDto getPullRequest(long pullRequestId) throws ServiceCallException {
		return api.getPullRequest(repositoryName, pullRequestId);
	}

	/** Replaces the description of the pull request. */
	public void updatePullRequestDescription(long pullRequestId, String description) throws ServiceCallException {
		api.updatePullRequest(repositoryName, pullRequestId, new AzureDevOpsGitPullRequestDescriptionDto(description));
	}

	/** Returns the number of iterations (pushes) of the pull request, i.e. the id of the latest one. */
	public int getLatestIterationId(long pullRequestId) throws ServiceCallException {
		return api.getPullRequestIterations(repositoryName, pullRequestId).getCount();
	}

	/** Returns the paths of the files that the latest iteration of the pull request changes. */
	public List<String> getChangedFiles(long pullRequestId) throws ServiceCallException {
		AzureDevOpsGitIterationChangesDto changes = api.getIterationChanges(repositoryName, pullRequestId,
				getLatestIterationId(pullRequestId));
		List<String> paths = new ArrayList<>();
		if (changes.getChangeEntries() != null) {
			changes.getChangeEntries().forEach(entry -> paths.add(entry.getChangeItem().getPath()));
		}
		return paths;
	}

	/** Posts a status to the pull request. */
	public void createPullRequestStatus(long pullRequestId, AzureDevOpsGitPullRequestStatusDto status)
			throws ServiceCallException {
		api.createPullRequestStatus(repositoryName, pullRequestId, status);
	}

	/** Returns the comment threads of the pull request. */
	public List<AzureDevOpsGitPullRequestThreadDto> getPullRequestThreads(long pullRequestId)
			throws ServiceCallException {
		return api.getPullRequestThreads(repositoryName, pullRequestId).values();
	}

	/** Creates a comment thread on the pull request. */
	public void createPullRequestThread(long pullRequestId, AzureDevOpsGitPullRequestThreadDto thread)
			throws ServiceCallException {
		api.createPullRequestThread(repositoryName, pullRequestId, thread);
	}

	/** Deletes a comment of a thread of the pull request. */
	public void deletePullRequestComment(long pullRequestId, int threadId, int commentId) throws ServiceCallException {
		api.deletePullRequestComment(repositoryName, pullRequestId, threadId, commentId);
	}

	/** Returns all service hook subscriptions of the organization. */
	public List<ISubscriptionRestClient.Subscription> getHookSubscriptions() throws ServiceCallException {
		return subscriptions.getSubscriptions().getSubscriptions();
	}

	/** Creates one web hook per event, sending the events of the repository to the given URL. */
	public void createRepositoryWebHooks(String repositoryId, String projectId, String url, Collection<String> events)
			throws ServiceCallException {
		for (String event : events) {
			subscriptions.createSubscription(createWebHook(repositoryId, projectId, url, event));
		}
	}

	/** Replaces the web hook with the given id by one sending the event of the repository to the given URL. */
	public void replaceRepositoryWebHook(String hookId, String repositoryId, String projectId, String url,
			String event) throws ServiceCallException {
		ISubscriptionRestClient.Subscription webHook = createWebHook(repositoryId, projectId, url, event);
		webHook.id = hookId;
		subscriptions.replaceSubscription(hookId, webHook);
	}

	private static ISubscriptionRestClient.Subscription createWebHook(String repositoryId, String projectId,
			String url, String event) {
		ISubscriptionRestClient.Subscription webHook = new ISubscriptionRestClient.Subscription();
		webHook.publisherId = PUBLISHER_ID;
		webHook.eventType = event;
		webHook.publisherInputs = new ISubscriptionRestClient.PublisherInputs();
		webHook.publisherInputs.repositoryId = repositoryId;
		webHook.publisherInputs.projectId = projectId;
		webHook.consumerInputs = new ISubscriptionRestClient.ConsumerInputs();
		webHook.consumerInputs.url = url;
		return webHook;
	}

	/** Retrofit API of the Git repositories of a project. */
	interface IAzureDevOpsGitApi extends IRetrofitApi {

		@GET("_apis/git/repositories/{repository}?api-version=5.0")
		AzureDevOpsGitRepositoryDto getRepository(@Path("repository") String repository) throws ServiceCallException;

		@GET("_apis/git/repositories/{repository}/pullRequests?searchCriteria.status=active&api-version=5.0")
		ValueList<AzureDevOpsGitPullRequestDto> getActivePullRequests(@Path("repository") String repository)
				throws ServiceCallException;

		@GET("_apis/git/repositories/{repository}/pullRequests/{id}?includeCommits=true&api-version=5.0")
		AzureDevOpsGitPullRequestDto getPullRequest(@Path("repository") String repository, @Path("id") long id)
				throws ServiceCallException;

		@PATCH("_apis/git/repositories/{repository}/pullRequests/{id}?api-version=5.0")
		AzureDevOpsGitPullRequestDto updatePullRequest(@Path("repository") String repository, @Path("id") long id,
				@Body AzureDevOpsGitPullRequestDescriptionDto description) throws ServiceCallException;

		@GET("_apis/git/repositories/{repository}/pullRequests/{id}/iterations?api-version=5.0")
		AzureDevOpsGitPullRequestIterationsDto getPullRequestIterations(@Path("repository") String repository,
				@Path("id") long id) throws ServiceCallException;

		@GET("_apis/git/repositories/{repository}/pullRequests/{id}/iterations/{iteration}/changes?api-version=5.0")
		AzureDevOpsGitIterationChangesDto getIterationChanges(@Path("repository") String repository,
				@Path("id") long id, @Path("iteration") int iteration) throws ServiceCallException;

		@POST("_apis/git/repositories/{repository}/pullRequests/{id}/statuses?api-version=5.0-preview.1")
		AzureDevOpsGitPullRequestStatusDto createPullRequestStatus(@Path("repository") String repository,
				@Path("id") long id, @Body AzureDevOpsGitPullRequestStatusDto status) throws ServiceCallException;

		@GET("_apis/git/repositories/{repository}/pullRequests/{id}/threads?api-version=5.0")
		ValueList<AzureDevOpsGitPullRequestThreadDto> getPullRequestThreads(@Path("repository") String repository,
				@Path("id") long id) throws ServiceCallException;

		@POST("_apis/git/repositories/{repository}/pullRequests/{id}/threads?api-version=5.0")
		AzureDevOpsGitPullRequestThreadDto createPullRequestThread(@Path("repository") String repository,
				@Path("id") long id, @Body AzureDevOpsGitPullRequestThreadDto thread) throws ServiceCallException;

		@DELETE("_apis/git/repositories/{repository}/pullRequests/{id}/threads/{thread}/comments/{comment}?api-version=5.0")
		Void deletePullRequestComment(@Path("repository") String repository, @Path("id") long id,
				@Path("thread") int thread, @Path("comment") int comment) throws ServiceCallException;
	}

	/**
	 * The "value" envelope of lists returned by the API.
	 *
	 * @param values the elements (null if absent)
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	record ValueList<T>(@JsonProperty("value") @Nullable List<T> values) {

		/** Returns the elements (empty if absent). */
		@Override
		public List<T> values() {
			if (values == null) {
				return new ArrayList<>();
			}
			return values;
		}
	}
}
