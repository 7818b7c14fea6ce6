/*
 * Wraps a Retrofit-built IScmManagerApi proxy to talk to an SCM-Manager server. It covers
 * repository lookup, pull requests and their diffs and comments, CI status, findings badges and
 * the plugin's instance URL. Construction normalizes the base URL to end with "/", picks bearer or
 * basic authentication by whether a username is given, and installs an interceptor that adds hints
 * to the status message of failed responses. Each public method splits the
 * PlatformRepositoryIdentifier into owner and repo, forwards to the proxy and unwraps container
 * objects where the API returns one. The only state is the base URL and the proxy, both set once
 * in the constructor, so calls need no particular order.
 */
package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.scm_manager.data.ScmFindingsBadge;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerCiStatus;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerDiff;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequestComments;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequests;
import com.melnevo.index.repository.git.scm_manager.data.ScmMelnevoPluginUrl;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Client for SCM Manager.
 */
public class ScmManagerClient {

	private final String baseUrl;
	private final IScmManagerApi scmManager;

	public ScmManagerClient(@NonNull ExternalAccount externalAccount, @Nullable Logger interactionLogger) {
		// Takes the server URI, username and password straight from the account, so an account
		// with an empty username is used as a bearer-token account.
		this(externalAccount.uri, externalAccount.username, externalAccount.password, interactionLogger);
	}

	public ScmManagerClient(String baseUrl, @Nullable String username, String accessTokenOrPassword,
			@Nullable Logger interactionLogger) {
		// Must run before the builder and the interceptor are created, because both receive
		// this.baseUrl; without the trailing slash a base of ".../scm" would fail the
		// endsWith("scm/") check and get the wrong hint.
		this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
		// The proxy is built once from authentication, optional interaction logging and the
		// error-message interceptor, and is reused for every call.
		scmManager = configureAuthenticationMode(com.melnevo.core.rest.client.Retrofit.builder(this.baseUrl), username,
				accessTokenOrPassword)
				.withInteractionLogger(interactionLogger)
				.withInterceptors(createErrorMessageInterceptor(this.baseUrl))
				.create(IScmManagerApi.class);
	}

	private static com.melnevo.core.rest.client.Retrofit.Builder configureAuthenticationMode(
			com.melnevo.core.rest.client.Retrofit.Builder builder, @Nullable String username, String accessTokenOrPassword) {
		// An empty username selects bearer authentication with the token alone; any other username
		// sends basic authentication with the credentials encoded as ISO-8859-1.
		return StringUtils.isEmpty(username)
				? builder.withBearerAuthentication(accessTokenOrPassword)
				: builder.withBasicAuthentication(username, accessTokenOrPassword, StandardCharsets.ISO_8859_1);
	}


	/**
	 * Appends a user-friendly hint to the response message for known error codes.
	 */
	private static Interceptor createErrorMessageInterceptor(String baseUrl) {
		return chain -> {
			// The request is sent unchanged and only the returned response is inspected, so every
			// call through the proxy passes this point.
			Response response = chain.proceed(chain.request());
			Optional<String> userFriendlyErrorMessage = createUserFriendlyErrorMessage(response, baseUrl);
			return userFriendlyErrorMessage.map(newMessage -> {
				// Only the status message is rebuilt; the code and body stay as they were, so a
				// 403 with message "Forbidden" comes back as "Forbidden. Please make sure ...".
				return response.newBuilder().message(response.message() + ". " + newMessage).build();
			}).orElse(response);
		};
	}

	/**
	 * Checks run in order and the first match wins, so a 404 on a "/melnevo/" path reports the
	 * plugin hint rather than the base URL hint.
	 */
	private static Optional<String> createUserFriendlyErrorMessage(Response response, String baseUrl) {
		// A 403 gets the permission hint whatever path was requested.
		if (response.code() == 403) {
			return Optional.of("Please make sure that the Melnevo user in the SCM-Manager has the permission role MELNEVO.");
		}
		// Any 500 gets the plugin hint regardless of path, while a 404 gets it only for plugin
		// endpoints.
		if ((response.code() == 404 && response.request().url().encodedPath().contains("/melnevo/"))
				|| response.code() == 500) {
			return Optional.of("Please make sure that the Melnevo plugin is installed in the SCM-Manager.");
		}
		if (response.code() == 404 && !baseUrl.endsWith("scm/")) {
			return Optional.of("Please make sure that the base URL in the SCM-Manager account settings is provided including the path context (e.g. '/scm' in the default installation).");
		}
		// All other codes, and 404s on a base ending in "scm/", leave the response message
		// untouched.
		return Optional.empty();
	}


	/**
	 * Returns the remote uri for the repository of the given PlatformRepositoryIdentifier.
	 */
	public Optional<URI> getRepositoryHttpCloneUri(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException {
		// The Optional is empty when the repository response carries no clone URI; the caller
		// decides whether that is an error.
		return scmManager.getRepository(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo()).getCloneUri();
	}

	/**
	 * Returns the pull request with the given pull request id for the repository of the given PlatformRepositoryIdentifier.
	 */
	public ScmManagerPullRequests.PullRequest getPullRequest(PlatformRepositoryIdentifier repositoryIdentifier,
															 long pullRequestId) throws ServiceCallException {
		return scmManager.getPullRequest(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId);
	}

	@TestOnly
	public void updatePullRequest(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
								  ScmManagerPullRequests.PullRequest pullRequest) throws ServiceCallException {
		scmManager.updatePullRequest(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId, pullRequest);
	}

	/**
	 * Returns the url to the pull request with the given pull request id for the repository with the given name
	 */
	public String getPullRequestUrl(long pullRequestId, String repositoryName) {
		return baseUrl + "repo/" + repositoryName + "/pull-request/" + pullRequestId;
	}

	/**
	 * Sets the status for the given pull request id and given PlatformRepositoryIdentifier.
	 */
	public void putCiStatus(PlatformRepositoryIdentifier repositoryIdentifier, ScmManagerCiStatus.CiStatus status, long pullRequestId) throws ServiceCallException {
		// The status type and name are passed separately to the API in addition to the full status
		// object.
		scmManager.putCiStatus(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId,
				status.getType(), status.getName(), status);
	}

	public void putMelnevoInstanceUrl(PlatformRepositoryIdentifier repositoryIdentifier, String melnevoUrl) throws ServiceCallException {
		// The plain URL string is wrapped in a ScmMelnevoPluginUrl body; getMelnevoInstanceUrl
		// reads back the same wrapper type.
		scmManager.putMelnevoInstanceUrl(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
				new ScmMelnevoPluginUrl(melnevoUrl));
	}

	public ScmMelnevoPluginUrl getMelnevoInstanceUrl(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException {
		return scmManager.getMelnevoInstanceUrl(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo());
	}

	public void updateFindingsBadge(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId, String badgeAsMarkdown) throws ServiceCallException {
		// The markdown is wrapped in a ScmFindingsBadge body; getFindingsBadeAsMarkdown returns
		// only the content of that wrapper.
		scmManager.putFindingsBadge(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId,
				new ScmFindingsBadge(badgeAsMarkdown));
	}

	public String getFindingsBadeAsMarkdown(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId) throws ServiceCallException {
		return scmManager.getFindingsBadge(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId).getContent();
	}

	public List<ScmManagerPullRequests.PullRequest> getOpenPullRequests(PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException {
		// The API returns a container object; only its list of pull requests is handed back.
		return scmManager.getOpenPullRequests(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo()).getPullRequests();
	}

	public ScmManagerDiff.Diff getPullRequestDiff(PlatformRepositoryIdentifier repositoryIdentifier, String sourceBranch,
												  String targetBranch) throws ServiceCallException {
		// The diff is requested by branch names, not by pull request id.
		return scmManager.getPullRequestDiff(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), sourceBranch, targetBranch);
	}

	public List<ScmManagerPullRequestComments.PullRequestComment> getPullRequestComments(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId) throws ServiceCallException {
		// Unwraps the comment list from the API's container object.
		return scmManager.getPullRequestComments(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId).getComments();
	}

	public void postPullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId, ScmManagerPullRequestComments.PullRequestComment comment) throws ServiceCallException {
		scmManager.postPullRequestComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId, comment);
	}

	public void deletePullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId, String commentId) throws ServiceCallException {
		// Comments are addressed by their string id within the given pull request.
		scmManager.deletePullRequestComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId, commentId);
	}

	public void updatePullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId, String commentId, ScmManagerPullRequestComments.PullRequestComment comment) throws ServiceCallException {
		scmManager.updatePullRequestComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId, commentId, comment);
	}
}
