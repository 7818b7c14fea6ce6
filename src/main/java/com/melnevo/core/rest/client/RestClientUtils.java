package com.melnevo.core.rest.client;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.google.common.base.Preconditions;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.rest.client.authenticaton.ERestClientAuthenticationMode;
import com.melnevo.core.rest.client.authenticaton.NtlmAuthenticator;
import com.melnevo.core.rest.client.converter.ConverterFactory;
import com.melnevo.core.rest.client.cookie.CookieUtils;
import com.melnevo.core.rest.client.logging.LoggingInterceptor;
import com.melnevo.core.rest.client.scheduling.HttpRequestSchedulers;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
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
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.PredicateWithException;
import org.solmerio.lib.commons.net.TrustAllCertificatesManager;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Utilities for working with the Melnevo REST API.
 */
public class RestClientUtils {

	/**
	 * SSL context for HTTPS requests. When null, no explicit SSLContext is set. Set via
	 * {@link #overwriteSslContext(SSLContext)}.
	 */
	private static SSLContext sslContext = null;
	
	private static List<String> allowedRedirects = new ArrayList<>();

	/** Default read timeout in seconds. */
	public static final int READ_TIMEOUT = 180;
	/** Parameter name for the read timeout. */
	public static final String READ_TIMEOUT_PARAMETER = "read-timeout";
	/** Display name for the authentication mode. */
	public static final String AUTHENTICATION_MODE_NAME = "Authentication Mode";
	/** Parameter name for the HTTP authentication mode. */
	public static final String AUTHENTICATION_MODE_PARAMETER = "authentication-mode";
	/** User-Agent string; contains version and hostname. */
	public static final String USER_AGENT = "Melnevo/" + EMelnevoVersion.CURRENT_VERSION + " ("
			+ SystemUtils.getHostName() + ")";

	/** The name of the HTTP Authorization header field. */
	private static final String AUTHORIZATION_HEADER_NAME = "Authorization";
	/** The name of the HTTP User-Agent header field. */
	private static final String USER_AGENT_HEADER_NAME = "User-Agent";

	/** Prefix for basic auth header. */
	private static final String BASIC_AUTHENTICATION_PREFIX = "Basic ";
	
	/** Prefix for bearer auth header. */
	private static final String BEARER_AUTHENTICATION_PREFIX = "Bearer ";

	/**
	 * System property name for white listing hosts to follow http redirects to while keeping the Authorization header.
	 * <p>
	 * HTTP 30x redirects are handled "manually" ({@link #interceptHttpRedirects(Interceptor.Chain)}). Due to the
	 * security sensible nature this should be as restrictive configurable as possible.
	 * </p>
	 *  Contains the URLs as comma-separated list that should be considered acceptable for a
	 *  redirect by the {@link #interceptHttpRedirects(Interceptor.Chain)}.
	 */
	private static final String ALLOWED_REDIRECTS_PROPERTY_NAME = "com.melnevo.allowed-redirect-urls";
	
	/** status code for http redirect; handled manually */
	private static final int HTTP_TEMP_REDIRECT = 307;

	/** status code for http redirect; handled manually */
	private static final int HTTP_PERM_REDIRECT = 308;
	
	/**
	 * Creates a cookie jar that returns the given cookies for every URL whose host contains the cookie domain and
	 * ignores cookies from responses.
	 */
	private static CookieJar createCookieJar(List<Cookie> cookies) {
		return new CookieJar() {
			@Override
			public void saveFromResponse(@NonNull HttpUrl url, @NonNull List<Cookie> cookie) {
				// returned cookies are ignored by this cookie jar
			}

			@Override
			public @NonNull List<Cookie> loadForRequest(@NonNull HttpUrl url) {
				return CollectionUtils.filter(cookies, cookie -> url.uri().getHost().contains(cookie.domain()));
			}
		};
	}

	/**
	 * Converts a Cookie to an OkHttp cookie.
	 */
	private static Cookie convertToOkHttp(com.melnevo.core.rest.client.cookie.Cookie cookie) {
		return new Cookie.Builder()
				.domain(cookie.getDomain())
				.name(cookie.getName())
				.value(cookie.getValue())
				.path(cookie.getPath())
				.build();
	}

	/**
	 * Will create a {@link OkHttpClient.Builder} with the given readTimeout and an ssl socket factory if one exists.
	 */
	public static OkHttpClient.Builder getHttpClientBuilder(int readTimeoutSeconds, @Nullable CookieJar cookieJar) {
		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().readTimeout(readTimeoutSeconds, TimeUnit.SECONDS);

		if (sslContext != null) {
			clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), new TrustAllCertificatesManager());
		}

		if (cookieJar != null) {
			clientBuilder.cookieJar(cookieJar);
		}
		return clientBuilder;
	}

	/**
	 * Creates an {@link OkHttpClient} with the given details.
	 */
	private static OkHttpClient createHttpClient(String userName, String password, int readTimeoutSeconds,
			ERestClientAuthenticationMode authenticationMode, CookieJar cookieJar, String url,
			@Nullable Logger interactionLogger, Interceptor... interceptors) {
		OkHttpClient.Builder clientBuilder = getHttpClientBuilder(readTimeoutSeconds, cookieJar);

		addAuthenticationInterceptor(userName, password, authenticationMode, clientBuilder);

		for (Interceptor interceptor : interceptors) {
			clientBuilder.addInterceptor(interceptor);
		}

		clientBuilder.setRetryOnConnectionFailure$okhttp(false);
		clientBuilder.addInterceptor(HttpRequestSchedulers.withLimitedRequestRate(url).getInterceptor());

		clientBuilder.setFollowRedirects$okhttp(false); // we handle redirects on our own
		clientBuilder.addInterceptor(createFollowUpInterceptor());

		if (interactionLogger != null) {
			clientBuilder
					.addInterceptor(new LoggingInterceptor(HttpLoggingInterceptor.Level.BODY, Level.DEBUG, interactionLogger));
		}

		return clientBuilder.build();
	}

	/**
	 * Creates an {@link OkHttpClient} with the given details but without handling cookies.
	 */
	public static OkHttpClient createHttpClientWithoutCookies(String url, String userName, String password,
			int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode, @Nullable Logger interactionLogger,
			Interceptor... interceptors) {
		return createHttpClient(userName, password, readTimeoutSeconds, authenticationMode, null, url, interactionLogger,
				interceptors);
	}

	/**
	 * Creates an {@link OkHttpClient} with the given details and cookies.
	 */
	public static OkHttpClient createHttpClientWithCookies(String url, String userName, String password,
			List<String> cookieStringList, int readTimeoutSeconds, ERestClientAuthenticationMode authenticationMode,
			@Nullable Logger interactionLogger, Interceptor... interceptors) {
		List<com.melnevo.core.rest.client.cookie.Cookie> cookies = CookieUtils.parseCookies(URI.create(url),
				cookieStringList);
		CookieJar cookieJar = createCookieJar(CollectionUtils.map(cookies, RestClientUtils::convertToOkHttp));
		return createHttpClient(userName, password, readTimeoutSeconds, authenticationMode, cookieJar, url, interactionLogger,
				interceptors);
	}

	/**
	 * Adds an Authentication Interceptor to an {@link OkHttpClient.Builder} based on the authentication mode.
	 */
	private static void addAuthenticationInterceptor(String userName, String password,
			ERestClientAuthenticationMode authenticationMode, OkHttpClient.Builder clientBuilder) {
		switch (authenticationMode) {
		case NONE:
			break; // do nothing
		case BASIC:
			clientBuilder.addInterceptor(createAuthenticatingBasicInterceptor(userName, password));
			break;
		case BEARER:
			clientBuilder.addInterceptor(createAuthenticatingBearerInterceptor(password));
			break;
		case DIGEST:
			Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
			Credentials credentials = new Credentials(userName, password);
			Authenticator authenticator = new DigestAuthenticator(credentials);
			clientBuilder
					.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
					.addInterceptor(new AuthenticationCacheInterceptor(authCache));
			break;
		case BASIC_NTLM:
			clientBuilder.addInterceptor(createAuthenticatingBasicInterceptor(userName, password));
			clientBuilder.authenticator(new NtlmAuthenticator(userName, password));
			clientBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
			break;
		default:
			throw new IllegalArgumentException("Unsupported authentication mode " + authenticationMode);
		}
	}

	/**
	 * Creates an {@link Interceptor} that authenticates using HTTP basic authentication.
	 */
	private static Interceptor createAuthenticatingBasicInterceptor(String userName, String password) {
		return chain -> {
			String base64AuthInfo = Base64.getEncoder()
					.encodeToString((userName + ":" + password).getBytes());
			Request newRequest = chain.request().newBuilder()
					.addHeader(AUTHORIZATION_HEADER_NAME, BASIC_AUTHENTICATION_PREFIX + base64AuthInfo)
					.build();
			return chain.proceed(newRequest);
		};
	}

	/**
	 * Creates an {@link Interceptor} that authenticates using HTTP bearer token authentication.
	 */
	private static Interceptor createAuthenticatingBearerInterceptor(String accessToken) {
		return chain -> {
			Request newRequest = chain.request().newBuilder()
					.addHeader(AUTHORIZATION_HEADER_NAME, BEARER_AUTHENTICATION_PREFIX + accessToken)
					.build();
			return chain.proceed(newRequest);
		};
	}

	/**
	 * Creates an {@link Interceptor} that adds the user-agent header with the given value.
	 */
	private static Interceptor createUserAgentInterceptor(String userAgent) {
		return chain -> {
			Request newRequest = chain.request().newBuilder()
					.addHeader(USER_AGENT_HEADER_NAME, userAgent)
					.build();
			return chain.proceed(newRequest);
		};
	}

	/**
	 * Creates the {@link Interceptor} that handles HTTP 3xx redirects manually.
	 */
	private static Interceptor createFollowUpInterceptor() {
		return RestClientUtils::interceptHttpRedirects;
	}

	/** Compares whether scheme, host and port are equal, regardless of a path. */
	private static boolean canReuseConnectionFor(HttpUrl url, HttpUrl other) {
		if (url == null || other == null) {
			return false;
		}

		return url.host().equals(other.host())
				&& url.port() == other.port()
				&& url.scheme().equals(other.scheme());
	}

	/**
	 * Returns <code>true</code> if an allowed redirect URL entry matches the given {@link HttpUrl}, otherwise
	 * <code>false</code>.
	 */
	private static boolean isAllowedRedirect(HttpUrl url) {
		return allowedRedirects.stream()
				.anyMatch(allowedUrl -> canReuseConnectionFor(url, HttpUrl.parse(allowedUrl)));
	}

	/**
	 * Creates a {@link Retrofit} instance for the given url and authentication data using an {@link OkHttpClient}. The
	 * given {@link Interceptor interceptors} will be added to the {@link OkHttpClient}.
	 */
	public static Retrofit get(String url, String userName, String password, String userAgent,
			Logger interactionLogger, Interceptor... interceptors) {
		return getWithResponseErrorHandlers(url, userName, password, userAgent, CollectionUtils.emptyList(),
				interactionLogger, interceptors);
	}

	/**
	 * Creates a {@link Retrofit} instance for the given url without any authentication. The given
	 * {@link Interceptor interceptors} will be added to the {@link OkHttpClient}.
	 */
	public static Retrofit getWithoutAuthentication(String url, String userAgent, Logger interactionLogger,
			Interceptor... interceptors) {
		return getWithResponseErrorHandlers(url, null, null, userAgent, CollectionUtils.emptyList(), interactionLogger,
				interceptors);
	}

	/**
	 * Creates a {@link Retrofit} instance for the given url and authentication data using an {@link OkHttpClient}. The
	 * given {@link Interceptor interceptors} will be added to the {@link OkHttpClient}. Additionally, the given custom
	 * response validators are passed to the converter factory.
	 */
	public static Retrofit getWithResponseErrorHandlers(String url, @Nullable String userName,
			@Nullable String password, String userAgent,
			List<BiConsumerWithException<ResponseBody, Type, IOException>> customResponseValidators,
			Logger interactionLogger, Interceptor... interceptors) {

		if (!url.endsWith("/")) {
			url = url + "/";
		}

		Interceptor userAgentInterceptor = createUserAgentInterceptor(userAgent);
		interceptors = CollectionUtils.concatenateArrays(interceptors, new Interceptor[] { userAgentInterceptor });

		ERestClientAuthenticationMode authenticationMode;
		// if there are no credentials we can not use authentication at all. We need to set the
		// the authentication mode to NONE. Requests are supposed to be made in this mode,
		// even if the client requires an authentication by default!
		if (userName == null && password == null) {
			authenticationMode = ERestClientAuthenticationMode.NONE;
		} else {
			authenticationMode = ERestClientAuthenticationMode.BASIC_NTLM;
		}
		OkHttpClient client = createHttpClient(userName, password, READ_TIMEOUT, authenticationMode, null, url,
				interactionLogger, interceptors);

		return new Retrofit.Builder()
				.baseUrl(url)
				.client(client)
				.addConverterFactory(ConverterFactory.create(JsonUtils.getObjectMapper(), customResponseValidators))
				.build();
	}

	/**
	 * Executes a service call and throws a {@link ServiceCallException} if it failed.
	 */
	public static <T> T execute(final Call<T> serviceCall) throws ServiceCallException {
		Response<T> response = executeRaw(serviceCall);

		if (!response.isSuccessful()) {
			throw new ServiceCallException(serviceCall.request().url().uri(), response.message(), response.code(),
					getErrorBodyAsString(response));
		}

		return response.body();
	}

	/**
	 * Executes a service call and throws a {@link ServiceCallException} if it could not be executed, but not if it
	 * failed with an error http code.
	 */
	public static <T> Response<T> executeRaw(final Call<T> serviceCall) throws ServiceCallException {
		try {
			return serviceCall.execute();
		} catch (IOException e) {
			throw new ServiceCallException(
					"Failed to execute request " + serviceCall.request().url() + ". Error message:\n"
							+ e.getMessage(),
					e);
		}
	}

	/**
	 * Execute the service call repeatedly until {@code isFinished} returns success. Must only be used if the call did
	 * not result in an error before.
	 */
	public static <T> T executeRepeatedly(Call<T> serviceCall,
			PredicateWithException<Response<T>, IOException> isFinished, long pollingInterval,
			TimeUnit pollingIntervalUnit) throws ServiceCallException {
		long intervalWaitMs = pollingIntervalUnit.toMillis(pollingInterval);
		Response<T> response;
		try {
			boolean finished;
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

	/**
	 * Get the error body of a response as a String. Note that if the response.body() method was called before it is not
	 * guaranteed that the error body can be accessed. In particular, it may be empty.
	 */
	public static <T> String getErrorBodyAsString(Response<T> response) throws ServiceCallException {
		Preconditions.checkArgument(!response.isSuccessful(),
				"Error body can only be accessed if the response was not successful.");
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
	 * Overwrites the {@link SSLContext} used for HTTPS requests of clients created afterwards. Clients that were
	 * already created keep the context they were built with.
	 */
	public static void overwriteSslContext(SSLContext customSslContext) {
		sslContext = customSslContext;
	}
	
	/**
	 * Sets the allowed redirect hosts from system property {@value #ALLOWED_REDIRECTS_PROPERTY_NAME}, which are
	 * supposed to be a comma-separated list of URLs.
	 */
	public static void overwriteAllowedRedirectUrls() {
		String allowedRedirectsProperty = System.getProperty(ALLOWED_REDIRECTS_PROPERTY_NAME);
		if (allowedRedirectsProperty != null) {
			allowedRedirects = StringUtils.splitToList(allowedRedirectsProperty, ",");
		}
	}

	/**
	 * Follows HTTP redirects with the same scheme.
	 * <p>
	 * Strips the Authorization header on redirection to a different host unless explicitly allowed.
	 * </p>
	 */
	private static okhttp3.Response interceptHttpRedirects(Interceptor.Chain chain) throws IOException {
		Request request = chain.request();
		okhttp3.Response response = chain.proceed(chain.request());
		if (response.code() == HTTP_PERM_REDIRECT || response.code() == HTTP_TEMP_REDIRECT
				|| response.code() == HttpURLConnection.HTTP_MULT_CHOICE
				|| response.code() == HttpURLConnection.HTTP_MOVED_PERM
				|| response.code() == HttpURLConnection.HTTP_MOVED_TEMP
				|| response.code() == HttpURLConnection.HTTP_SEE_OTHER) {
			String locationHeader = response.header("Location");
			if (locationHeader == null) {
				return response;
			}

			// resolve relative urls
			HttpUrl url = response.request().url().resolve(locationHeader);
			if (url == null) {
				return response;
			}

			if (!url.scheme().equals(response.request().url().scheme())) {
				return response;
			}

			Request.Builder requestBuilder = request.newBuilder();
			requestBuilder.url(url.url());

			// strip auth header, if url is another host
			if (!canReuseConnectionFor(response.request().url(), url) && !isAllowedRedirect(url)) {
				requestBuilder.removeHeader(AUTHORIZATION_HEADER_NAME);
			}

			request = requestBuilder.build();
			response.close();
			response = chain.proceed(request);
		}

		return response;
	}
}
