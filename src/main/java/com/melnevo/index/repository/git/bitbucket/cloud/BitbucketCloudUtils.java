package com.melnevo.index.repository.git.bitbucket.cloud;

import com.atlassian.jwt.SigningAlgorithm;
import com.atlassian.jwt.core.writer.JsonSmartJwtJsonBuilder;
import com.atlassian.jwt.core.writer.NimbusJwtWriterFactory;
import com.atlassian.jwt.writer.JwtJsonBuilder;
import com.atlassian.jwt.writer.JwtWriterFactory;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.repository.git.bitbucket.cloud.client.IBitbucketCloudApi;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;

import java.time.Duration;
import java.util.Calendar;

import okhttp3.MultipartBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Common values for handling Bitbucket. */
public final class BitbucketCloudUtils {

	// Key of the Bitbucket app.
	// Also used as the issuer for JWT tokens that Bitbucket uses for authentication requests.
	public static final String BITBUCKET_ADD_ON_KEY = "melnevo-bitbucket-app";

	/** The API endpoint to which Bitbucket app hooks are posted. */
	public static final String WEBHOOK_API_ENDPOINT = "api/bitbucket-cloud/app";

	// separator between username and client key in access token keys
	private static final String SEPARATOR = "#:#";

	/**
	 * Token keys have the form prefix + username + "#:#" + client key, so the same key must be
	 * rebuilt in removeInstallationToken.
	 */
	private static final String ACCESS_TOKEN_KEY_PREFIX = "bitbucket-installation-access-token" + ":";

	private static final String BITBUCKET_URL = "https://bitbucket.org";

	private static final Logger LOGGER = LogManager.getLogger();

	/** Gets an installation token, creating a new one if necessary. */
	public static String getInstallationToken(AccessTokenIndex accessTokenIndex,
			BitbucketCloudInstallationIndex.BitbucketInstallation installation) throws ServiceCallException, StorageException {
		// The token is cached in the index under the installation key with a 30 minute duration; a
		// new one is requested only through the supplier.
		return accessTokenIndex.getOrCreateToken(
				ACCESS_TOKEN_KEY_PREFIX + installation.getInstallationUsername() + SEPARATOR + installation.getClientKey()
				,
				Duration.ofMinutes(30),
				() -> requestAccessToken(installation));
	}

	/** Remove a stored installation token. */
	public static void removeInstallationToken(AccessTokenIndex accessTokenIndex, String username,
			String installationClientKey) throws StorageException {
		accessTokenIndex.removeToken(ACCESS_TOKEN_KEY_PREFIX + username + SEPARATOR + installationClientKey);
	}

	/** Requests an access token from Bitbucket. */
	private static AccessTokenIndex.AccessToken requestAccessToken(
			BitbucketCloudInstallationIndex.BitbucketInstallation installation) throws ServiceCallException {
		// Create the JWT (JSON Web Token) we send to Bitbucket to get an access token
		String jwtToken;
		try {
			jwtToken = generateJwtTokenFromInstallation(installation);
		} catch (RepositoryException e) {
			throw new ServiceCallException("Could not generate JWT token for access token request", e);
		}

		// The JWT authenticates only the token exchange; later calls use the returned access
		// token.
		IBitbucketCloudApi bitbucketCloud = Retrofit.builder(System.getProperty("com.melnevo.bitbucket-cloud.site-url",
				BITBUCKET_URL)).withJWTAuthentication(jwtToken)
				.withInteractionLogger(LOGGER).create(IBitbucketCloudApi.class);
		JWTAccessToken accessToken = bitbucketCloud
				.getJwtAccessToken(MultipartBody.Part.createFormData("grant_type", "urn:bitbucket:oauth2:jwt"));

		// store the validity date of this token
		Calendar currentCalendar = Calendar.getInstance();
		// The expiry is counted from when the response is handled, so it falls slightly after the
		// server's real expiry; for example, expires_in 7200 at 10:00:05 gives 12:00:05.
		currentCalendar.add(Calendar.SECOND, accessToken.getExpiresIn());
		return new AccessTokenIndex.AccessToken(accessToken.getAccessToken(), currentCalendar.getTime().toInstant());
	}

	/**
	 * Generates a JWT token to authenticate requests to Bitbucket Cloud.
	 */
	private static String generateJwtTokenFromInstallation(
			BitbucketCloudInstallationIndex.BitbucketInstallation installation) throws RepositoryException {
		// Signing with HS256 needs the shared secret, so an installation without one cannot
		// authenticate at all.
		if (installation.getSharedSecret() == null) {
			throw new RepositoryException("Missing shared secret in this Bitbucket Cloud installation");
		}

		JwtJsonBuilder jwtBuilder = new JsonSmartJwtJsonBuilder().issuer(BITBUCKET_ADD_ON_KEY)
				.subject(installation.getClientKey());

		JwtWriterFactory jwtWriterFactory = new NimbusJwtWriterFactory();
		return jwtWriterFactory.macSigningWriter(SigningAlgorithm.HS256, installation.getSharedSecret())
				.jsonToJwt(jwtBuilder.build());
	}

	/**
	 * Bitbucket requires curly braces in repository name to be url encoded in API calls.
	 */
	public static String getUrlSafeFullRepositoryName(String fullRepositoryName) {
		// Only the braces are encoded, so the slash between workspace and repository stays a path
		// separator; "{a}/{b}" becomes "%7Ba%7D/%7Bb%7D".
		return fullRepositoryName.replace("{", "%7B").replace("}", "%7D");
	}

	/**
	 * Encapsulates the code for getting the HTTP clone URL from a Bitbucket Cloud repository metadata response.
	 */
	public static String getHttpCloneUrlFromResponse(BitbucketCloudRepository repository) throws ConnectorValidationException {
		return repository.getHttpCloneUrl().orElseThrow(() -> new ConnectorValidationException("Missing clone URL in response!"));
	}

	private BitbucketCloudUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
