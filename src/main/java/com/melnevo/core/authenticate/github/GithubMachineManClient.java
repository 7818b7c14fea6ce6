package com.melnevo.core.authenticate.github;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.dto.App;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.github.dto.InstallationRepositories;
import com.melnevo.core.authenticate.github.dto.InstallationToken;
import com.melnevo.core.authenticate.github.dto.UserAppInstallations;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.rest.client.HttpClientUtils;
import com.melnevo.core.rest.HttpPaginationUtils;

import java.io.IOException;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.util.encoders.DecoderException;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.commons.service.client.ServiceCallException;

/**
 * GitHub MachineMan-API client and authenticator.
 * Melnevo communicates with GitHub via the Integration API. This client handles creating the appropriate
 * authorization headers for the communication.
 */

public class GithubMachineManClient {

	/**
	 * Username used by GitHub when using the Access-Token-Header.
	 */
	public static final String GIT_USERNAME = "x-access-token";

	/**
	 * Content type requested from the MachineMan API.
	 */
	public static final String RESPONSE_CONTENT_TYPE = "application/vnd.github.machine-man-preview+json";

	/**
	 * These Jackson property annotations make the fields, including the cached header, part of any
	 * JSON serialization of the client.
	 */
	@JsonProperty("accessTokenIndex")
	private final AccessTokenIndex accessTokenIndex;

	@JsonProperty("applicationDescription")
	private final GitHubApplicationDescription applicationDescription;

	@JsonProperty("authorizationHeader")
	private String authorizationHeader;

	public GithubMachineManClient(GitHubApplicationDescription applicationDescription,
								  AccessTokenIndex accessTokenIndex) {
		this.applicationDescription = applicationDescription;
		this.accessTokenIndex = accessTokenIndex;
	}

	/**
	 * Builds the app JWT once and caches it without an expiry check. After about 9.5 minutes,
	 * requests made with the cached header use an expired token.
	 */
	private String getAuthorizationHeader() throws ServiceCallException {

		if (authorizationHeader == null) {
			// Expects a PEM key pair; a non-pair PEM object fails the cast with a
			// ClassCastException, which is not wrapped.
			try (PEMParser pemParser = new PEMParser(new StringReader(applicationDescription.privateKey))) {
				JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
				Object object = pemParser.readObject();
				KeyPair kp = converter.getKeyPair((PEMKeyPair) object);
				RSAPrivateKey privateKey = (RSAPrivateKey) kp.getPrivate();
				RSAPublicKey publicKey = (RSAPublicKey) kp.getPublic();
				Algorithm algorithm = Algorithm.RSA256(publicKey, privateKey);
				// The token's expiration date must not be more than 10 minutes in the future, so it expires
				// after 9.5 minutes.
				authorizationHeader = "Bearer " + JWT.create()
						.withIssuedAt(new Date())
						.withExpiresAt(new Date(new Date().getTime() + 9 * 60 * 1000 + 30 * 1000))
						.withIssuer(applicationDescription.appId)
						.sign(algorithm);
			} catch (DecoderException e) {
				throw new ServiceCallException(
						"Invalid application private key. Make sure that key is in PEM format.",
						e);
			} catch (IOException e) {
				throw new ServiceCallException("Failed to construct JWT for authentication: " + e.getMessage(), e);
			}
		}

		return authorizationHeader;
	}

	/**
	 * Queries details about the current Application from GitHub.
	 */
	public App getApp() throws ServiceCallException {
		HttpGet request = new HttpGet(applicationDescription.getApiServer() + "app");
		request.setHeader("Authorization", getAuthorizationHeader());
		return HttpClientUtils.executeAndParseRequest(request, 200, App.class, null, RESPONSE_CONTENT_TYPE);
	}

	/**
	 * Fetches a list of all {@link Installation}s from the current application.
	 */
	public List<Installation> getAllInstallations() throws ServiceCallException {
		// Stored in an array so that the response lambda can replace the URL with the next page
		// link.
		String[] url = {applicationDescription.getApiServer() + "app/installations"};
		List<Installation> result = new ArrayList<>();
		// The loop ends when a response has no next link; the callback must run for every
		// response, or the same page is fetched forever.
		while (url[0] != null) {
			HttpGet request = new HttpGet(url[0]);
			// Fetches the header on every page, but it is the same cached value each time.
			request.setHeader("Authorization", getAuthorizationHeader());
			Installation[] installations = HttpClientUtils.executeAndParseRequest(request, 200, Installation[].class,
					response -> url[0] = HttpPaginationUtils.extractNextLink(response), RESPONSE_CONTENT_TYPE);

			result.addAll(Arrays.asList(installations));
		}

		return result;
	}

	/**
	 * Creates a new or retrieves a cached installation access token from GitHub using the MachineMan-API.
	 * The token is cached for 1800 seconds; this method will retrieve the same token as long as it's valid.
	 *
	 * @return the token
	 */
	public String getOrCreateInstallationToken(long installationId) throws ServiceCallException, StorageException {
		// Cached under a key per installation id for 1800 seconds; the supplier runs only when no
		// valid token is cached.
		return accessTokenIndex.getOrCreateToken("github-installation-access-token:" + installationId, 1800L,
				() -> requestInstallationToken(installationId));
	}

	private AccessTokenIndex.AccessToken requestInstallationToken(long installationId) throws ServiceCallException {
		HttpPost request = new HttpPost(
				applicationDescription.getApiServer() + "app/installations/" + installationId + "/access_tokens");
		request.setHeader("Authorization", getAuthorizationHeader());
		// GitHub answers token creation with 201 Created, not 200.
		InstallationToken installationToken = HttpClientUtils.executeAndParseRequest(request, 201,
				InstallationToken.class, null, RESPONSE_CONTENT_TYPE);
		// The expiry time is stored in epoch milliseconds.
		return new AccessTokenIndex.AccessToken(installationToken.getToken(),
				installationToken.getExpiresAt().toEpochMilli());
	}

	/**
	 * Queries the GitHub MachineMan API to get all repositories accessible by the specified installation.
	 */
	public InstallationRepositories getInstallationRepositories(long installationId)
			throws ServiceCallException, StorageException {

		// Repository listing authenticates as the installation, not with the app JWT.
		String installationToken = getOrCreateInstallationToken(installationId);
		InstallationRepositories repositories = new InstallationRepositories();
		repositories.addAll(getWithPagination(
				applicationDescription.getApiServer() + "installation/repositories", InstallationRepositories.class,
				InstallationRepositories::getRepositories, installationToken));
		return repositories;
	}

	/**
	 * Get a list of {@link com.melnevo.core.authenticate.github.dto.Installation} that are accessible by the user
	 * using the Integration API using the specified {@code userToken}.
	 */
	public List<Installation> getUserInstallations(String userToken) throws ServiceCallException {
		return getWithPagination(
				applicationDescription.getApiServer() + "user/installations", UserAppInstallations.class,
				UserAppInstallations::getInstallations, userToken);
	}

	/**
	 * Follows the pagination links starting at the given URL and collects the unpacked results of all pages.
	 */
	private static <T, R> List<R> getWithPagination(String url, Class<T> expectedClass,
			Function<T, List<R>> unpackFunction, String token) throws ServiceCallException {
		String[] urlArray = {url};
		List<R> result = new ArrayList<>();
		while (urlArray[0] != null) {
			HttpGet request = new HttpGet(urlArray[0]);
			// Uses the "token" scheme for installation or user tokens, unlike the "Bearer" JWT
			// used for app endpoints.
			request.setHeader("Authorization", "token " + token);
			T value = HttpClientUtils.executeAndParseRequest(request, 200, expectedClass,
					response -> urlArray[0] = HttpPaginationUtils.extractNextLink(response), RESPONSE_CONTENT_TYPE);
			// Each page's items are appended in page order; the wrapper objects themselves are
			// discarded.
			result.addAll(unpackFunction.apply(value));
		}

		return result;
	}

	/** Returns all installations of the app (authenticated as the app). */
	public List<Installation> getAppInstallations() throws ServiceCallException {
		List<Installation> installations = new ArrayList<>();
		String[] urlArray = { applicationDescription.getApiServer() + "app/installations?per_page=100" };
		while (urlArray[0] != null) {
			HttpGet request = new HttpGet(urlArray[0]);
			request.setHeader("Authorization", getAuthorizationHeader());
			Installation[] page = HttpClientUtils.executeAndParseRequest(request, 200, Installation[].class,
					response -> urlArray[0] = HttpPaginationUtils.extractNextLink(response), RESPONSE_CONTENT_TYPE);
			installations.addAll(Arrays.asList(page));
		}
		return installations;
	}

	public String getApplicationDescriptionServerUrl() {
		return applicationDescription.serverUrl;
	}

}
