package com.melnevo.core.rest;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.google.common.base.Preconditions;
import com.melnevo.core.rest.client.authentication.ntlm.NtlmAuthenticator;
import com.melnevo.core.rest.converter.ConverterFactory;
import com.melnevo.core.rest.cookie.CookieUtils;

import java.io.IOException;
import java.net.URI;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.Authenticator;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import com.melnevo.core.rest.client.authenticaton.ERestClientAuthenticationMode;
import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.net.TrustAllCertificatesManager;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Utility methods for accessing external services.
 */
public class RestClientUtils {

	/**
	 * Set this {@link SSLContext} to create new requests using this context and trust all certificates.
	 */
	private static SSLContext sslContext = null;

	private static final int READ_TIMEOUT = 180;
	/** Parameter name for the {@link #READ_TIMEOUT} */
	public static final String READ_TIMEOUT_PARAMETER = "read-timeout";
	/** Human readable name of the {@link ERestClientAuthenticationMode}. */
	public static final String AUTHENTICATION_MODE_NAME = "Authentication Mode";
	/** Parameter name for the {@link ERestClientAuthenticationMode} */
	public static final String AUTHENTICATION_MODE_PARAMETER = "authentication-mode";

	/**
	 * Creates a cookie jar which contains the parsed cookies.
	 */
	private static CookieJar createCookieJar(List<Cookie> cookies) {
		return new CookieJar() {
			@Override
			public void saveFromResponse(@NonNull HttpUrl url, @NonNull List<Cookie> cookie) {
				// we use a static cookie jar that doesn't do anything on save
			}

			@NonNull
			@Override
			public List<Cookie> loadForRequest(@NonNull HttpUrl url) {
				return CollectionUtils.filter(cookies, cookie -> url.uri().getHost().contains(cookie.domain()));
			}
		};
	}

	private static Cookie convertToOkHttp(com.melnevo.core.rest.cookie.Cookie c) {
		return new Cookie.Builder()
				.domain(c.getDomain())
				.name(c.getName())
				.value(c.getValue())
				.path(c.getPath())
				.build();
	}

	/** Returns the defaults http client builder. */
	public static OkHttpClient.Builder getHttpClientBuilder(int readTimeoutSeconds, @Nullable CookieJar cookieJar) {
		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().readTimeout(readTimeoutSeconds,
				TimeUnit.SECONDS);
		// If we don't specify the trust manager here, connections will
		// throw an exception because the certificate isn't trusted.
		if (sslContext != null) {
			clientBuilder.sslSocketFactory(sslContext.getSocketFactory(),
				new TrustAllCertificatesManager());
		}

		if (cookieJar != null) {
			clientBuilder.cookieJar(cookieJar);
		}
		return clientBuilder;
	}

	private static OkHttpClient createHttpClient(String username, String password, int readTimeoutSeconds,
												 ERestClientAuthenticationMode authenticationMode, CookieJar cookieJar,
												 Interceptor... interceptors) {
		OkHttpClient.Builder clientBuilder = getHttpClientBuilder(readTimeoutSeconds, cookieJar);

		addAuthenticationInterceptor(username, password, authenticationMode, clientBuilder);

		for (Interceptor interceptor : interceptors) {
			clientBuilder.addInterceptor(interceptor);
		}
		return clientBuilder.build();
	}

	/**
	 * Creates a client with the provided cookies
	 */
	public static OkHttpClient createHttpClientWithCookies(String serverUrl, String username, String password,
														   List<String> cookies, int readTimeout,
														   ERestClientAuthenticationMode authenticationMode,
														   Interceptor... interceptors) {
		List<com.melnevo.core.rest.cookie.Cookie> parsedCookies = CookieUtils.parseCookies(URI.create(serverUrl), cookies);
		CookieJar cookieJar = createCookieJar(CollectionUtils.map(parsedCookies, RestClientUtils::convertToOkHttp));

		return createHttpClient(username, password, readTimeout, authenticationMode, cookieJar, interceptors);
	}

	private static void addAuthenticationInterceptor(String username, String password,
													 ERestClientAuthenticationMode authenticationMode,
													 OkHttpClient.Builder clientBuilder) {
		switch (authenticationMode) {
			case BASIC:
				clientBuilder.addInterceptor(createAuthenticatingBasicInterceptor(username, password));
				break;
			case DIGEST:
				final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();

				Credentials credentials = new Credentials(username, password);
				Authenticator authenticator = new DigestAuthenticator(credentials);

				clientBuilder
						.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
						.addInterceptor(new AuthenticationCacheInterceptor(authCache));
				break;
			case BASIC_NTLM:
				clientBuilder.addInterceptor(createAuthenticatingBasicInterceptor(username, password));
				clientBuilder.authenticator(new NtlmAuthenticator(username, password));
				// NTLM requires HTTP 1.1
				clientBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
				break;
			default:
				throw new IllegalArgumentException("Unsupported authentication mode " + authenticationMode);
		}
	}

	private static Interceptor createAuthenticatingBasicInterceptor(String username, String password) {
		return chain -> {
			String base64AuthInfo = Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
			Request newRequest = chain.request().newBuilder()
					.addHeader("Authorization", "Basic " + base64AuthInfo)
					.build();
			return chain.proceed(newRequest);
		};
	}

	private static Interceptor createUserAgentInterceptor(String userAgent) {
		return chain -> {
			Request newRequest = chain.request().newBuilder()
					.addHeader("User-Agent", userAgent)
					.build();
			return chain.proceed(newRequest);
		};
	}

	/**
	 * Gets the retrofit {@link Retrofit} with an configured http client for the given base URL, username and password.
	 */
	public static Retrofit get(String baseUrl,
							   String username,
							   String password,
							   String userAgent,
							   Interceptor... interceptors) {
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}
		Interceptor userAgentInterceptor = createUserAgentInterceptor(userAgent);
		Interceptor[] extendedInterceptors = CollectionUtils.concatenateArrays(interceptors,
				new Interceptor[]{userAgentInterceptor});
		OkHttpClient client = createHttpClient(username, password, READ_TIMEOUT, ERestClientAuthenticationMode.BASIC_NTLM,
				null, extendedInterceptors);
		return new Retrofit.Builder()
				.baseUrl(baseUrl)
				.client(client)
				.addConverterFactory(ConverterFactory.create(JsonUtils.getObjectMapper()))
				.build();
	}

	/**
	 * Executes the REST service call represented by the {@code serviceCall}.
	 *
	 * @return response of the service call. Makes sure to immediately close the response body or buffer it.
	 * @throws ServiceCallException in case your request results in an unsuccessful HTTP status.
	 */
	public static <T> T execute(Call<T> serviceCall) throws ServiceCallException {
		Response<T> response = executeRaw(serviceCall);
		if (!response.isSuccessful()) {
			throw new ServiceCallException(serviceCall.request().url().uri(), response.message(), response.code(),
					getErrorBodyAsString(response));
		}
		return response.body();
	}

	/**
	 * Executes the REST service call represented by the {@code serviceCall}. This returns the low-level Retrofit-{@link
	 * Response} and does no further evaluation. It makes sure to immediately close the response body or buffer it.
	 *
	 * @throws ServiceCallException when encountering an exception during the call. Hard failures in case of an unsuccessful HTTP response
	 *                              are <b>not</b> thrown as an exception.
	 */
	public static <T> Response<T> executeRaw(Call<T> serviceCall) throws ServiceCallException {
		try {
			return serviceCall.execute();
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	/**
	 * Repeatedly executes the REST service call represented by the {@code serviceCall}, until {@code isFinished}
	 * returns true. This function assumes that fetching the resource is idempotent and does not have side effects.
	 *
	 * @param serviceCall The call to repeatedly execute
	 * @param isFinished  Predicate which decides if the retry loop is finished. If this predicate never
	 *                    returns true, the loop runs indefinitely.
	 * @return response of the service call. Makes sure to immediately close the response body or buffer it.
	 * @throws ServiceCallException in case an IOException or an InterruptedException occured
	 */
	public static <T> T executeRepeatedly(Call<T> serviceCall,
										  CollectionUtils.PredicateWithException<Response<T>, IOException> isFinished,
										  long pollingInterval, TimeUnit pollingIntervalUnit)
			throws ServiceCallException {
		long intervalWaitMs = pollingIntervalUnit.toMillis(pollingInterval);

		Response<T> response;
		boolean finished;
		try {
			do {
				response = serviceCall.execute();
				finished = isFinished.test(response);
				if (!finished) {
					serviceCall = serviceCall.clone();
					Thread.sleep(intervalWaitMs);
				}
			} while (!finished);
		} catch (IOException | InterruptedException e) {
			throw new ServiceCallException(e);
		}

		return response.body();
	}

	/** Returns the body of the unsuccessful {@link Response} as string or null. */
	public static <T> String getErrorBodyAsString(Response<T> response) throws ServiceCallException {
		Preconditions.checkArgument(!response.isSuccessful(),
				"ErrorBody can only be accessed if the response was not successful.");
		try (ResponseBody errorBody = response.errorBody()) {
			if (errorBody == null) {
				return null;
			}
			return errorBody.string();
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	/**
	 * Sets the SSL context for all subsequently created clients, which then trust all certificates. It is a global
	 * setting.
	 */
	public static void overwriteSslContext(SSLContext sslContext) {
		RestClientUtils.sslContext = sslContext;
	}
}
