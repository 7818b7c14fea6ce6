package com.melnevo.index.issues.radar.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.rest.client.authenticaton.ICustomAuthenticationInterceptor;
import com.melnevo.index.issues.radar.model.RadarAuthenticationToken;

import java.io.IOException;
import java.time.Duration;

import okhttp3.Request;
import okhttp3.Response;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Adds the Radar authentication token to each request. The token is cached in the {@link AccessTokenIndex} per Radar
 * instance; if Radar rejects it (HTTP 401), it is dropped and the request is repeated once with a new token.
 */
public class RadarAuthenticationInterceptor implements ICustomAuthenticationInterceptor {

	/** The header that carries the token. */
	private static final String AUTHENTICATION_HEADER = "Radar-Authentication";

	/** How long a cached token is used at most. */
	private static final Duration TOKEN_LIFETIME = Duration.ofHours(1);

	private static final int HTTP_UNAUTHORIZED = 401;

	private final String tokenKey;

	private final AccessTokenIndex accessTokenIndex;

	private final RadarClient.RadarAuthenticator authenticator;

	/** Constructor. */
	public RadarAuthenticationInterceptor(String radarBaseUrl, AccessTokenIndex accessTokenIndex,
			RadarClient.RadarAuthenticator authenticator) {
		this.tokenKey = "radar-authentication-token:" + radarBaseUrl;
		this.accessTokenIndex = accessTokenIndex;
		this.authenticator = authenticator;
	}

	/** {@inheritDoc} */
	@Override
	public Response intercept(Chain chain) throws IOException {
		Response response = chain.proceed(authenticate(chain.request()));
		if (response.code() != HTTP_UNAUTHORIZED) {
			return response;
		}
		response.close();
		try {
			accessTokenIndex.removeToken(tokenKey);
		} catch (StorageException e) {
			throw new IOException("Could not drop the rejected Radar token", e);
		}
		return chain.proceed(authenticate(chain.request()));
	}

	/** Returns the request with the (cached or newly requested) token. */
	private Request authenticate(Request request) throws IOException {
		try {
			String token = accessTokenIndex.getOrCreateToken(tokenKey, TOKEN_LIFETIME, () -> {
				RadarAuthenticationToken radarToken = authenticator.requestAuthenticationToken();
				return new AccessTokenIndex.AccessToken(radarToken.accessToken(), radarToken.expiresAt().toInstant());
			});
			return request.newBuilder().header(AUTHENTICATION_HEADER, token).build();
		} catch (ServiceCallException | StorageException e) {
			throw new IOException("Could not obtain a Radar authentication token", e);
		}
	}
}
