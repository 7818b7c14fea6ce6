package com.melnevo.service.authenticate;

import com.google.common.base.Preconditions;
import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.authenticate.OAuthStateUtils;
import com.melnevo.core.authenticate.SSORequestCookieHandler;
import com.melnevo.core.authenticate.SessionIndex;
import com.melnevo.core.authenticate.index.OAuthStateIndex;
import com.melnevo.core.log.AuditLogs;
import com.melnevo.core.user.User;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.Optional;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class SsoAuthenticationServiceBase extends ApiBase {

	/**
	 * Callers receive a redirect that also sets the session cookie; the target defaults to the
	 * dashboard when null or empty.
	 */
	protected Response buildSsoResponse(@NonNull User user,
			@Nullable String redirectionTarget) throws StorageException {
		// If no redirection target is provided, redirect to the dashboard
		if (StringUtils.isEmpty(redirectionTarget)) {
			redirectionTarget = "/dashboard/show";
		}

		// The blocked-user check runs before the session cookie is created and the audit entry is
		// written, so a blocked user gets neither a session nor a login record.
		Preconditions.checkNotNull(user);
		if (!AuthenticationManager.canUserLoginInteractively(user)) {
			throw new NotAuthorizedException(
					"User " + user.getUsername() + " has been blocked from logging in. " +
							"Please contact your administrator.");
		}

		Response.ResponseBuilder responseBuilder = createRedirectResponseBuilder(redirectionTarget);
		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class);
		AuditLogs.userAuthentication(user.getUsername());
		return serviceInfo.getAuthenticationRequestHandler().setSessionCookieHeader
				(user, responseBuilder, serviceInfo.getRequestBaseUri(), sessionIndex, false).build();
	}

	protected URI buildErrorURI(String uri) {
		// The argument is appended as is, without URL encoding, so callers must pass a value that
		// is already safe as a query parameter.
		return createRedirectUri("/login" + "?error=" + uri);
	}

	/**
	 * Checks that the CSRF token was stored for the SSO cookie of the browser that started the login; a missing cookie
	 * or token fails with an {@link IllegalArgumentException}.
	 */
	protected void performCsrfValidation(@Nullable String csrfToken, ContainerRequestContext requestContext)
			throws StorageException {
		Optional<String> currentSessionContext = SSORequestCookieHandler.getSSOCookieValue(requestContext);
		if (currentSessionContext.isEmpty()) {
			throw new IllegalArgumentException("SSO session cookie is missing.");
		}

		OAuthStateIndex stateIndex = openGlobalIndex(OAuthStateIndex.class);
		OAuthStateUtils.validateCsrfToken(csrfToken, currentSessionContext.get(), stateIndex);
	}

	/**
	 * Checks for the feature toggles of disabling the validation of client state.
	 * TLDR; DO NOT USE THIS FOR ANY NORMAL CASE
	 */
	protected static boolean isCsrfEnforcementDisabled() {
		// Test mode alone is enough to disable the check, without the dedicated toggle.
		return EFeatureToggle.ENABLE_TEST_MODE.isEnabled()
				|| EFeatureToggle.DISABLE_SSO_CSRF_PROTECTION.isEnabled();
	}

	/**
	 * Checks if SAML response validation is disabled via feature toggle.
	 * TLDR; DO NOT USE THIS FOR ANY NORMAL CASE
	 */
	protected static boolean isSamlResponseValidationDisabled() {
		// As with the CSRF check, test mode alone also disables SAML response validation.
		return EFeatureToggle.ENABLE_TEST_MODE.isEnabled()
				|| EFeatureToggle.DISABLE_SAML_RESPONSE_VALIDATION.isEnabled();
	}

}
