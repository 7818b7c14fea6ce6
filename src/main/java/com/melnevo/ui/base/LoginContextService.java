/*
 * Serves an unauthenticated GET that gathers what the login page needs: the administrator contact
 * text, a list of external logins, a custom CSS URL and an optional decoration. The request's SSO
 * session id is fetched or created first, then passed to every redirection-link build together
 * with the OAuth state index, and the same id is set on the response as a cookie. External logins
 * are collected in a fixed order (SAML instances, then OpenID Connect instances, then GitHub
 * apps), and storage failures while loading them are logged rather than failing the request.
 * DECORATOR is a static hook that is read once per request.
 */
package com.melnevo.ui.base;

import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.ISsoAuthenticatorOption;
import com.melnevo.core.authenticate.SSORequestCookieHandler;
import com.melnevo.core.authenticate.github.GitHubAppUtils;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.index.OAuthStateIndex;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.AdminContactUrlOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.ui.base.LoginContext.ExternalLogin;
import com.melnevo.ui.login.ILoginPageDecorator;
import com.melnevo.ui.resources.CustomCssService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/** Service for providing the context required to render the login page. */
@Path("api/context/login")
public class LoginContextService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Adds a decoration (text, link) to the login page, if set (see {@link ILoginPageDecorator}). */
	public static @Nullable ILoginPageDecorator DECORATOR;

	/**
	 * Returns context used for rendering the login page.
	 */
	@GET
	@Operation(summary = "Provides context for the login screen")
	@ApiResponse(
			responseCode = "200",
			description = "Login context retrieved successfully",
			content = @Content(schema = @Schema(implementation = LoginContext.class))
	)
	@RequiresNoLogin
	public Response getLoginContext(
			@QueryParam("redirection-target")
			@Parameter(description = "A URL encoded redirection target that is used to build the redirection link " +
					"for SSO providers.")
			@Nullable String redirectionTarget,
			@Context
			ContainerRequestContext requestContext
	) throws StorageException, IOException {

		// Create a new cookie for each request, to ensure that each redirection link can generate a server side
		// state for a potential OAuth flow.
		String sessionId = SSORequestCookieHandler.getOrCreateSsoSessionId(requestContext);
		// getExternalLogins receives the same sessionId that the cookie built below carries, so
		// the redirection links and the returned cookie refer to one session id.
		LoginContext loginContext = new LoginContext(getAdminContact(),
				getExternalLogins(redirectionTarget, sessionId), CustomCssService.getCustomCssUrl(), getDecoration());

		// The cookie is built from the request's base URI, so it matches the address the client
		// actually used.
		NewCookie samlCookie = SSORequestCookieHandler.createNewSSOCookie(serviceInfo.getRequestBaseUri(), sessionId);
		return Response.ok(loginContext)
				.cookie(samlCookie)
				.build();
	}

	/** Returns the decoration of the login page, or null if there is no decorator or it adds none. */
	private ILoginPageDecorator.@Nullable LoginPageDecoration getDecoration() {
		// The static field is read once into a local so the null check and the call below see the
		// same decorator even if DECORATOR is reassigned concurrently.
		ILoginPageDecorator decorator = DECORATOR;
		if (decorator == null) {
			return null;
		}
		return decorator.provideDecoration(serviceInfo.getGlobalStorageSystem());
	}

	private String getAdminContact() throws StorageException {
		// A missing contact setting is sent as an empty string, so LoginContext always gets a
		// non-null value.
		return StringUtils.emptyIfNull(AdminContactUrlOption.getAdministratorContactInformation(serviceInfo
				.getGlobalStorageSystem()));
	}

	/**
	 * Builds one ExternalLogin per provider instance that yields a redirection link; providers
	 * whose link build returns an empty Optional are silently left out.
	 */
	private List<ExternalLogin> getExternalLogins(@Nullable String redirectionTarget, String sessionToken) {
		List<ExternalLogin> externalLogins = new ArrayList<>();

		URI baseUri = serviceInfo.getRequestBaseUri();

		// One try covers all three sources, so a StorageException stops the remaining ones but
		// keeps what was already added; for example, if SAML loading succeeds and OpenID Connect
		// loading throws, only the SAML entries are returned and no GitHub entries are attempted.
		try {
			ServerOptionIndex optionIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
			OAuthStateIndex oAuthStateIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(OAuthStateIndex.class);

			externalLogins
					.addAll(getSsoLogins(optionIndex, oAuthStateIndex, ESsoAuthenticatorType.SAML, baseUri,
							redirectionTarget, sessionToken));
			externalLogins
					.addAll(getSsoLogins(optionIndex, oAuthStateIndex, ESsoAuthenticatorType.OPENID_CONNECT, baseUri,
							redirectionTarget, sessionToken));

			externalLogins.addAll(getGitHubLogins(optionIndex, oAuthStateIndex, baseUri, redirectionTarget, sessionToken));
		} catch (StorageException e) {
			// The failure is only logged, so the login page still renders, with password login and
			// whatever external logins were collected.
			LOGGER.warn("Storage issues while displaying login page: {}", e.getMessage(), e);
		}

		return externalLogins;
	}

	/**
	 * Loads every configured GitHub app and keeps those flagged useForSso; each app's appId serves
	 * as the instance id for its redirection link, in the same way the selector does for SAML and
	 * OpenID Connect.
	 */
	private static List<ExternalLogin> getGitHubLogins(ServerOptionIndex optionIndex, OAuthStateIndex oAuthStateIndex, URI baseUri, String redirectionTarget, String sessionToken) throws StorageException {
		List<GitHubApplicationDescription> availableApplicationDescriptions = GitHubAppUtils.loadAllConfiguredApplications(optionIndex);
		List<ExternalLogin> logins = new ArrayList<>();
		for (GitHubApplicationDescription applicationDescription : availableApplicationDescriptions) {
			// Apps configured without useForSso are skipped before any link is built, so no state
			// is created for them.
			if (!applicationDescription.useForSso) {
				continue;
			}

			applicationDescription.buildRedirectionLink(applicationDescription.appId, baseUri, redirectionTarget, sessionToken, oAuthStateIndex)
					.ifPresent(url -> logins.add(new ExternalLogin(applicationDescription.getDisplayName(),
																   url,
																   applicationDescription.getAuthenticatorType())));
		}
		return logins;
	}

	/**
	 * Loads every configured instance of one authenticator type. The selector of the map key is
	 * passed as the instance id when the redirection link is built.
	 */
	private static List<ExternalLogin> getSsoLogins(ServerOptionIndex optionIndex, OAuthStateIndex oAuthStateIndex,
													ESsoAuthenticatorType authenticatorOptionType, URI baseUri,
													@Nullable String redirectionTarget, String sessionToken) throws StorageException {
		// Every configured instance of this authenticator type is returned as one map entry, keyed
		// by option name plus selector.
		Map<String, IOption> options = ServerOptionRegistry.getServerMultiOptionAll(authenticatorOptionType.getOptionId(),
				optionIndex);
		List<ExternalLogin> logins = new ArrayList<>();
		for (Entry<String, IOption> entry : options.entrySet()) {
			// Each value stored under this option id must implement ISsoAuthenticatorOption; the
			// checked cast fails the assertion instead of skipping a value that does not.
			ISsoAuthenticatorOption authenticatorOption = CCSMAssert.checkedCast(entry.getValue(), ISsoAuthenticatorOption.class);
			// Only the selector part of the key is kept; it names the instance and is passed below
			// when the link is built.
			String authenticatorName = OptionRegistryBase.extractOptionNameAndSelector(entry.getKey()).getSecond();
			authenticatorOption.buildRedirectionLink(authenticatorName, baseUri, redirectionTarget, sessionToken, oAuthStateIndex)
					.ifPresent(url -> logins.add(new ExternalLogin(authenticatorOption.getDisplayName(), url,
							authenticatorOption.getAuthenticatorType())));
		}
		return logins;
	}
}
