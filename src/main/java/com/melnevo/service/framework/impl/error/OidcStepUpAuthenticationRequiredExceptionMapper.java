/*
 * Handles a request that needs stronger OIDC authentication by building a provider redirection
 * link and a matching SSO cookie. Browsers are redirected to the link, and API callers get 401
 * with the link in JSON. toResponse generates one session token and passes it to
 * buildOidcRedirectUrl, which looks up the OpenID option by config id, derives the return target
 * and asks the option for the link. The same token then goes into the cookie. Storage failures
 * become a 500 built by the base class.
 */
package com.melnevo.service.framework.impl.error;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.OAuthStateUtils;
import com.melnevo.core.authenticate.SSORequestCookieHandler;
import com.melnevo.core.authenticate.index.OAuthStateIndex;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.utils.HttpRequestUtils;
import com.melnevo.service.framework.IStaticServiceContext;
import com.melnevo.service.framework.impl.util.ForwardedHeaderUtils;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Exception mapper for {@link OidcStepUpAuthenticationRequiredException} that handles the difference
 * between HTML and non-HTML requests:
 * <ul>
 *   <li>For HTML requests (browser navigation): Returns a 303 redirect to the OIDC provider</li>
 *   <li>For API requests: Returns HTTP 401 with a JSON response containing the redirect URL</li>
 * </ul>
 */
@Provider
public class OidcStepUpAuthenticationRequiredExceptionMapper
		extends ExceptionMapperBase<OidcStepUpAuthenticationRequiredException> {

	/**
	 * Hides the base class logger, so these messages are logged under this class.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	@Context
	private IStaticServiceContext staticServiceContext;

	@Override
	public Response toResponse(OidcStepUpAuthenticationRequiredException exception) {
		try {
			// The same token goes into the redirect link's state and into the SSO cookie, so the callback can
			// match them.
			String sessionToken = OAuthStateUtils.generateOAuthRequestId();
			// Runs before the branch because both responses need the link; an
			// InternalServerErrorException thrown by the helpers is not caught here and
			// propagates.
			String redirectUrl = buildOidcRedirectUrl(exception.getOpenIdConfigId(), sessionToken);

			// Browsers are redirected directly; API clients get a 401 with the URL in JSON and
			// must start the flow themselves. Both get the SSO cookie.
			if (HttpRequestUtils.isHtmlRequest(requestProvider.get())) {
				return buildRedirectResponse(redirectUrl, sessionToken);
			}
			return Response.status(Response.Status.UNAUTHORIZED)
					.entity(new AuthenticationRedirectResponse(redirectUrl))
					.cookie(SSORequestCookieHandler.createNewSSOCookie(
							ForwardedHeaderUtils.getBaseUri(requestProvider.get()), sessionToken))
					.build();
		} catch (StorageException e) {
			LOGGER.error("Failed to build OIDC redirect response", e);
			// Wraps the storage failure in this mapper's exception type so the base builder can
			// produce the 500 body.
			return buildResponse(Response.Status.INTERNAL_SERVER_ERROR,
					new OidcStepUpAuthenticationRequiredException(
							"Could not build redirect link for step-up-auth", e));
		}
	}

	/**
	 * Sends 303 See Other with the SSO cookie, which is built from the base URI as seen through
	 * forwarded headers.
	 */
	private Response buildRedirectResponse(String redirectUrl, String sessionToken) {
		URI baseUri = ForwardedHeaderUtils.getBaseUri(requestProvider.get());
		NewCookie ssoCookie = SSORequestCookieHandler.createNewSSOCookie(baseUri, sessionToken);

		LOGGER.info("Redirecting to OIDC provider for step-up authentication");
		return Response.seeOther(parseToURI(redirectUrl))
				.cookie(ssoCookie)
				.build();
	}

	private String buildOidcRedirectUrl(String openIdConfigId, String sessionToken) throws StorageException {
		OpenIdAuthenticationOption authOption = getAuthenticationOption(openIdConfigId);
		String returnTarget = buildReturnTarget();
		URI baseUri = ForwardedHeaderUtils.getBaseUri(requestProvider.get());
		OAuthStateIndex oAuthStateIndex =
				staticServiceContext.getIndexLayer().openGlobalIndex(OAuthStateIndex.class);

		// An empty result from the option becomes a 500 naming the config id.
		return authOption.buildRedirectionLink(openIdConfigId, baseUri, returnTarget, sessionToken,
						oAuthStateIndex)
				.orElseThrow(() -> new InternalServerErrorException(
						"Failed to build OIDC redirection link for config: " + openIdConfigId));
	}

	private OpenIdAuthenticationOption getAuthenticationOption(String openIdConfigId)
			throws StorageException {
		OpenIdAuthenticationOption authOption = ServerOptionRegistry.getInstance().getServerMultiOption(
				ESsoAuthenticatorType.OPENID_CONNECT.getOptionId(),
				openIdConfigId,
				OpenIdAuthenticationOption.class,
				staticServiceContext.getIndexLayer().openGlobalIndex(ServerOptionIndex.class)
		);

		// A null option yields a 500 naming the id instead of starting a login.
		if (authOption == null) {
			throw new InternalServerErrorException(
					"OpenID Connect configuration not found for ID: " + openIdConfigId);
		}
		return authOption;
	}

	private String buildReturnTarget() {
		String referer = requestProvider.get().getHeaderString("Referer");
		if (referer != null) {
			URI baseUri = ForwardedHeaderUtils.getBaseUri(requestProvider.get());
			String baseUriString = baseUri.toString();
			// A Referer from another origin or outside the base path fails this check and is
			// ignored.
			if (referer.startsWith(baseUriString)) {
				return StringUtils.stripPrefix(referer, baseUriString);
			}
		}

		String fullUri = requestProvider.get().getUriInfo().getRequestUri().toString();
		String baseUri = requestProvider.get().getUriInfo().getBaseUri().toString();
		// Both URIs come from the same UriInfo, so stripping one from the other yields a path
		// relative to the request's base.
		return StringUtils.stripPrefix(fullUri, baseUri);
	}

	private static URI parseToURI(String url) {
		try {
			return new URI(url);
		} catch (URISyntaxException e) {
			// A malformed link becomes a 500 that carries the URL and the parse error.
			throw new InternalServerErrorException("Invalid redirect URL: " + url, e);
		}
	}

	/**
	 * Response object for non-HTML requests when authentication is required.
	 * The client can use this redirect URL to initiate the OIDC flow.
	 */
	@ExportToTypeScript
	public record AuthenticationRedirectResponse(@JsonProperty String redirectUrl) {
	}
}
