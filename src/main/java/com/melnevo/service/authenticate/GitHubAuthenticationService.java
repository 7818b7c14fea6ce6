/*
 * Handles the redirect back from GitHub's OAuth flow and logs the user in. The state query
 * parameter supplies the app id, server URL, redirect target and CSRF token. First the CSRF token
 * is checked against the SSO cookie and the stored OAuth state; then the configured GitHub app is
 * loaded and must allow SSO. After that, the code is exchanged for an access token and a user is
 * found or created and returned with an SSO response. State, CSRF, secret and unknown-user
 * failures become 302 redirects to error URIs, while missing entities and client errors become 404
 * and 400.
 */
package com.melnevo.service.authenticate;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.OAuthStateUtils;
import com.melnevo.core.authenticate.SSORequestCookieHandler;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolClientException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.github.GitHubAppUtils;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription.State;
import com.melnevo.core.authenticate.github.GitHubAuthenticationUtils;
import com.melnevo.core.authenticate.github.index.OAuthTokenIndex;
import com.melnevo.core.authenticate.index.OAuthStateIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.service.framework.authentication.RequiresNoLogin;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.RedirectionException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/github/oauth")
public class GitHubAuthenticationService extends SsoAuthenticationServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Operation(
			summary = "Handles the redirection of the GitHub OAuth authentication.",
			description = "Redirects the user to the target that has been passed in the state parameter or dashboard if it does not exist.",
			tags = "Voting Connectors"
	)
	@RequiresNoLogin
	public Response authenticateWithGitHub(
			@Parameter(description = "The authentication code from GitHub.", required = true) @QueryParam(value = "code") String code,
			@Parameter(description = "The state that was passed to GitHub.") @QueryParam(value = "state") String state,
			@Context ContainerRequestContext requestContext) throws StorageException, AuthenticationToolException {
		// Parsing comes first because every later step reads its values from the decoded state.
		State parsedState = parseState(state);
		// CSRF is checked before any app configuration is loaded or any call to GitHub is made.
		validateCsrfToken(parsedState, requestContext);

		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		String appId = parsedState.appId();
		// InternalServerErrorException::new is passed in as the factory for the exception raised
		// when loading fails.
		GitHubApplicationDescription description = GitHubAppUtils.loadConfiguredApplication(appId,
				parsedState.serverUrl(), optionIndex, InternalServerErrorException::new);
		// requireNonNull turns a null description into a NullPointerException instead of a 400.
		if (!Objects.requireNonNull(description).useForSso) {
			throw new BadRequestException("SSO is disabled for this GitHub app.");
		}

		// User to login to melnevo page
		try {
			User user = authenticateUser(code, description);
			return buildSsoResponse(user, parsedState.redirectionTarget());
		} catch (ServiceCallException e) {
			LOGGER.error("Failed to login via GitHub. Secret ID of GitHub App is incorrect.", e);
			throw new RedirectionException("Failed to login via Github. Secret ID of GitHub App is incorrect.",
					302, buildErrorURI("GithubOAuthSecret"));
		} catch (AuthenticationEntityNotFoundException e) {
			throw new NotFoundException(e.getMessage(), e);
		} catch (AuthenticationToolClientException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	private State parseState(String state) {
		// If the state cannot be decoded to all complete parameters, authentication will fail.
		State parsedState;
		try {
			// A state that cannot be decoded into all its parameters throws SolmeRioException and
			// becomes a redirect to the GitHubState error page.
			parsedState = State.fromQueryString(state);
		} catch (SolmeRioException e) {
			LOGGER.error("Failed to deserialize state from: {}", state, e);
			throw new RedirectionException("Failed to login via GitHub. Provided state did not have the desired format.",
					302, buildErrorURI("GitHubState"));
		}
		return parsedState;
	}

	private User authenticateUser(String code, GitHubApplicationDescription description)
			throws StorageException, ServiceCallException, AuthenticationToolException {
		OAuthTokenIndex oAuthTokenIndex = openGlobalIndex(OAuthTokenIndex.class);
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class);

		// The authorization code is exchanged for an access token before any user lookup.
		String accessToken = requestAccessToken(code, description);
		Optional<User> userOptional = GitHubAuthenticationUtils.getOrCreateAuthenticatedUser(accessToken,
				description.serverUrl, description, userIndex, userGroupIndex, oAuthTokenIndex,
				serviceInfo.getMessageBroker());
		// An absent user maps to the empty string and fails the prefix test, and so does an
		// existing user whose authenticator is not GitHubOAuth; both redirect to
		// GithubNoSuchMelnevoUser.
		if (!userOptional.map(User::getAuthenticator).orElse("").startsWith("GitHubOAuth")) {
			throw new RedirectionException("Failed to login via GitHub. GitHub user does not exist as Melnevo User.",
					302, buildErrorURI("GithubNoSuchMelnevoUser"));
		}
		// get cannot fail here, because an empty Optional was rejected by the check above.
		return userOptional.get();
	}

	private void validateCsrfToken(State parsedState, ContainerRequestContext requestContext) throws StorageException {
		try {
			performCsrfValidation(parsedState, requestContext);
		} catch (IllegalArgumentException e) {
			// Only IllegalArgumentException counts as a failed check; with enforcement disabled it
			// is logged as a warning and the login continues.
			if (isCsrfEnforcementDisabled()) {
				LOGGER.warn("CSRF validation failed for GitHub login. Enforcement is disabled. Allowing login.", e);
				return;
			}
			LOGGER.error("CSRF validation failed for GitHub login. Aborting login.", e);
			throw new RedirectionException("Failed to login via GitHub.", 302, buildErrorURI("GitHubState"));
		}
	}

	private void performCsrfValidation(State parsedState, ContainerRequestContext requestContext)
			throws StorageException {
		// A missing SSO cookie is treated as a failed CSRF check, so it follows the same
		// enforcement rule as a token mismatch.
		Optional<String> currentSessionContext = SSORequestCookieHandler.getSSOCookieValue(requestContext);

		if (currentSessionContext.isEmpty()) {
			throw new IllegalArgumentException("SSO session cookie is missing.");
		}

		String csrfToken = parsedState.csrfToken();
		OAuthStateIndex stateIndex = openGlobalIndex(OAuthStateIndex.class);
		// Only an IllegalArgumentException from this call is handled by validateCsrfToken; any
		// other exception propagates to the endpoint.
		OAuthStateUtils.validateCsrfToken(csrfToken, currentSessionContext.get(), stateIndex);
	}

	private static String requestAccessToken(String code, GitHubApplicationDescription description)
			throws ServiceCallException {
		return GitHubAuthenticationUtils.requestAccessToken(code, description);
	}
}
