package com.melnevo.service.authenticate;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.openid.IOpenIdRestClient;
import com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption;
import com.melnevo.core.rest.client.Retrofit;

import java.util.Optional;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Validates OpenID Connect configuration by fetching endpoints from the provider's discovery document
 * and verifying credentials via a client_credentials grant.
 */
public class OpenIdConfigurationValidator {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final int VALIDATION_TIMEOUT_SECONDS = 5;
	private static final String CLIENT_CREDENTIALS_GRANT = "client_credentials";
	private static final String ERROR_UNSUPPORTED_GRANT_TYPE = "unsupported_grant_type";
	private static final String ERROR_INVALID_CLIENT = "invalid_client";

	private static final ObjectMapper MAPPER = new JsonMapper();

	private OpenIdConfigurationValidator() {
	}

	/**
	 * Validates the given OpenID authentication option by fetching the OpenID Provider configuration from the
	 * discovery endpoint, comparing the fetched authorization and token endpoints with the configured ones, and
	 * verifying the given client credentials (if present). Returns an error message or {@code null} if the
	 * configuration is valid.
	 */
	public static @Nullable String validate(OpenIdAuthenticationOption option) {
		IOpenIdRestClient client = Retrofit.builder(option.getIssuer())
				.withNoAuthentication()
				.withReadTimeout(VALIDATION_TIMEOUT_SECONDS)
				.withInteractionLogger(LOGGER)
				.build()
				.create(IOpenIdRestClient.class);


		// Stays null when discovery fails for a reason other than SSL, so endpoint and
		// public-client checks are skipped and validation falls through to the credential check
		// alone.
		IOpenIdRestClient.OpenIdEndpointInfo discoveryInfo = null;
		try {
			discoveryInfo = client.getConfiguration();
		} catch (ServiceCallException e) {
			// An SSL failure is reported at once instead of being treated as an unreachable
			// discovery endpoint, because the token request would fail the same way.
			Optional<String> sslError = getSslError(e);
			if (sslError.isPresent()) {
				return sslError.get();
			}
			LOGGER.debug("OIDC discovery endpoint not reachable, skipping discovery validation. Cause: {}",
					e.getMessage());
		}

		// Endpoints must match discovery before credentials are tried, so the client secret is
		// only sent to the token endpoint the provider itself reports.
		if (discoveryInfo != null) {
			// First, make sure the endpoints are correct and, then, validate the credentials
			String endpointError = validateEndpointsAgainstDiscovery(option, discoveryInfo);
			if (endpointError != null) {
				return endpointError;
			}
		}

		String publicClientError = validatePublicClientSupport(discoveryInfo, option);
		if (publicClientError != null) {
			return publicClientError;
		}

		return validateCredentials(client, option);
	}

	private static @Nullable String validatePublicClientSupport(
			IOpenIdRestClient.@Nullable OpenIdEndpointInfo discoveryInfo, OpenIdAuthenticationOption option) {
		// Without discovery data nothing is known about public-client support, so an empty secret
		// is accepted.
		if (!option.hasClientSecret() && discoveryInfo != null) {
			if (!discoveryInfo.supportsPublicClients()) {
				return "Client secret is empty, but the provider does not advertise support for public clients";
			}
		}
		return null;
	}

	private static @Nullable String validateCredentials(IOpenIdRestClient client, OpenIdAuthenticationOption option) {
		// No secret means no client_credentials grant can be sent, so nothing more is checked.
		if (!option.hasClientSecret()) {
			// Public client — skip credential verification
			return null;
		}
		try {
			// The request result is ignored; any reply that is not an error counts as proof that
			// the provider accepted the credentials.
			client.requestClientCredentialsToken(option.getTokenEndpoint(), CLIENT_CREDENTIALS_GRANT,
					option.clientId, option.clientSecret);
			// Provider accepted the client credentials grant — credentials are valid
			return null;
		} catch (ServiceCallException e) {
			return handleCredentialFailure(e);
		}
	}

	private static @Nullable String handleCredentialFailure(ServiceCallException e) {
		Optional<String> sslError = getSslError(e);
		if (sslError.isPresent()) {
			return sslError.get();
		}

		int status = e.getStatusCode();
		// Only 401, or 400 with "invalid_client", is treated as definite proof of bad credentials;
		// every other failure returns null so a flaky provider cannot block saving the config.
		if (status == 401) {
			LOGGER.error("Validation of OIDC configuration failed!", e);
			return "Client credentials are invalid. The token endpoint returned 401 Unauthorized.";
		} else if (status == 400) {
			// The body is parsed as an OAuth error response; a missing, empty or non-JSON body
			// yields null and falls through to the inconclusive path.
			String oauthError = parseOAuthErrorCode(e.getResponseBody());
			if (ERROR_INVALID_CLIENT.equals(oauthError)) {
				LOGGER.error("Validation of OIDC configuration failed!", e);
				return "Client credentials are invalid. The token endpoint returned \"invalid_client\".";
			} else if (ERROR_UNSUPPORTED_GRANT_TYPE.equals(oauthError)) {
				// 400 because of unsupported grant type — credentials are valid (server got past authentication)
				LOGGER.debug("Provider does not support client_credentials grant, skipping credential verification.");
				return null;
			}
		}

		// Inconclusive failure — log but don't block the config save
		// (e.g. 500, network error, etc.)
		LOGGER.debug("Credential verification inconclusive, skipping. Status: {}, Cause: {}", status, e.getMessage());
		return null;
	}

	private static @Nullable String parseOAuthErrorCode(@Nullable String responseBody) {
		if (StringUtils.isEmpty(responseBody)) {
			return null;
		}
		try {
			JsonNode node = MAPPER.readTree(responseBody);
			JsonNode errorNode = node.get("error");
			// Only a string "error" field counts; a number, object or missing field gives null.
			return errorNode != null && errorNode.isString() ? errorNode.asString() : null;
		} catch (JacksonException e) {
			return null;
		}
	}

	private static @Nullable String validateEndpointsAgainstDiscovery(OpenIdAuthenticationOption option,
			IOpenIdRestClient.OpenIdEndpointInfo discovery) {
		// Checks run in a fixed order and return the first mismatch, so only one error is reported
		// at a time. All comparisons are exact string equality, so a trailing slash counts as a
		// mismatch.
		if (discovery.issuer == null) {
			return "The discovery endpoint did not return an issuer. The provider's configuration may be invalid.";
		} else if (!discovery.issuer.equals(option.getIssuer())) {
			return "Issuer mismatch: the provider's discovery endpoint reports the issuer as \"" + discovery.issuer
					+ "\", but the configured value is \"" + option.getIssuer() + "\".";
		} else if (discovery.authorizationEndpoint == null) {
			return "The discovery endpoint did not return an authorization endpoint. The provider's configuration may be invalid.";
		} else if (!discovery.authorizationEndpoint.equals(option.getAuthorizationEndpoint())) {
			return "Authorization endpoint mismatch: the provider's discovery endpoint reports \""
					+ discovery.authorizationEndpoint + "\", but the configured value is \""
					+ option.getAuthorizationEndpoint() + "\".";
		} else if (discovery.tokenEndpoint == null) {
			return "The discovery endpoint did not return a token endpoint. The provider's configuration may be invalid.";
		} else if (!discovery.tokenEndpoint.equals(option.getTokenEndpoint())) {
			return "Token endpoint mismatch: the provider's discovery endpoint reports \"" + discovery.tokenEndpoint
					+ "\", but the configured value is \"" + option.getTokenEndpoint() + "\".";
		} else if (StringUtils.isEmpty(option.getJwksUri())) {
			LOGGER.warn(
					"No JWKS URI configured for issuer '{}'. Token signature validation is disabled. "
							+ "It is strongly recommended to configure a JWKS URI. This will become mandatory in a future release.",
					option.getIssuer());
		} else if (discovery.jwksUri == null) {
			return "The discovery endpoint did not return a JWKS endpoint. The provider's configuration may be invalid.";
		} else if (!discovery.jwksUri.equals(option.getJwksUri())) {
			return "JWKS endpoint mismatch: the provider's discovery endpoint reports \"" + discovery.jwksUri
					+ "\", but the configured value is \"" + option.getJwksUri() + "\".";
		}
		return null;
	}

	/**
	 * Walks the exception cause chain looking for an {@link SSLException}. If found, returns a user-facing
	 * error message. This handles both JVM-level PKIX path building failures and intercepted certificates that
	 * cause SSL protocol errors.
	 */
	private static Optional<String> getSslError(Throwable e) {
		// Checks the exception itself and then every cause, since the SSLException is usually
		// wrapped by the client layer.
		for (Throwable cause = e; cause != null; cause = cause.getCause()) {
			if (cause instanceof SSLException) {
				return Optional.of("SSL error when connecting to the OpenID provider: " + cause.getMessage()
						+ ". " + "Please check that the provider's certificate is trusted by the Melnevo server's JVM.");
			}
		}
		return Optional.empty();
	}
}
