package com.melnevo.core.rest.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.rest.client.authentication.ntlm.NtlmAuthenticator;
import com.melnevo.core.rest.client.authenticaton.ICustomAuthenticationInterceptor;
import com.melnevo.core.rest.client.calladapter.SynchronousCallAdapterFactory;
import com.melnevo.core.rest.client.converter.ConverterFactory;
import com.melnevo.core.rest.client.converter.IBodyConverterProfilingMonitor;
import com.melnevo.core.rest.client.logging.LoggingInterceptor;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.core.rest.client.scheduling.HttpRequestSchedulers;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.solmerio.lib.commons.collections.Pair;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.string.StringUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Creates REST clients from Retrofit API interfaces ({@link IRetrofitApi}) with the settings of the application:
 * authentication, interaction logging, retries of failed connections, rate limiting per server, the SSL context of the
 * application, JSON conversion with Jackson and synchronous calls (API methods may return the body type directly and
 * throw {@link ServiceCallException}).
 */
public final class Retrofit {

	/** The default read timeout in seconds. */
	public static final long DEFAULT_READ_TIMEOUT_SECONDS = 180;

	/** The name of the HTTP Authorization header. */
	private static final String AUTHORIZATION_HEADER = "Authorization";

	/** The User-Agent of all requests. */
	private static final String USER_AGENT = "Melnevo/" + EMelnevoVersion.CURRENT_VERSION;

	/** The SSL context for HTTPS connections, or null for the default of the JVM. */
	private static volatile @Nullable SSLContext sslContext;

	/** The wrapped Retrofit instance. */
	private final retrofit2.Retrofit delegate;

	private Retrofit(retrofit2.Retrofit delegate) {
		this.delegate = delegate;
	}

	/** Returns a builder for clients of the server with the given base URL. */
	public static Builder builder(String baseUrl) {
		return new Builder(baseUrl);
	}

	/** Creates the client implementing the given API interface. */
	public <T> T create(Class<T> api) {
		return delegate.create(api);
	}

	/** Returns the base URL of the clients. */
	public String getBaseUrl() {
		return delegate.baseUrl().toString();
	}

	/**
	 * Sets the SSL context (e.g. with the application's trust store) for HTTPS connections of clients created
	 * afterwards.
	 */
	public static void overwriteSslContext(SSLContext customSslContext) {
		sslContext = customSslContext;
	}

	/**
	 * Executes the call and returns the body of the response (empty if the response has none).
	 *
	 * @throws ServiceCallException
	 *             if the request could not be executed or the server answered with an error status.
	 */
	public static <T> Optional<T> executeServiceCall(Call<T> call) throws ServiceCallException {
		return Optional.ofNullable(executeSuccessfully(call).body());
	}

	/**
	 * Executes the call and returns the headers of the response with its body (empty if the response has none).
	 *
	 * @throws ServiceCallException
	 *             if the request could not be executed or the server answered with an error status.
	 */
	public static <T> Pair<Headers, Optional<T>> executeServiceCallAndGetHeaders(Call<T> call)
			throws ServiceCallException {
		Response<T> response = executeSuccessfully(call);
		return new Pair<>(response.headers(), Optional.ofNullable(response.body()));
	}

	/**
	 * Executes the call and returns the response (with body and headers).
	 *
	 * @throws ServiceCallException
	 *             if the request could not be executed or the server answered with an error status.
	 */
	public static <T> Response<T> executeSuccessfully(Call<T> call) throws ServiceCallException {
		Response<T> response;
		try {
			response = call.execute();
		} catch (IOException e) {
			throw new ServiceCallException(
					"Failed to execute request " + call.request().url() + ": " + e.getMessage(), e);
		}
		if (!response.isSuccessful()) {
			throw new ServiceCallException(call.request().url().uri(), response.message(), response.code(),
					readErrorBody(response));
		}
		return response;
	}

	/** Returns the error body of an unsuccessful response, or null. */
	private static @Nullable String readErrorBody(Response<?> response) {
		try (ResponseBody errorBody = response.errorBody()) {
			if (errorBody == null) {
				return null;
			}
			return errorBody.string();
		} catch (IOException e) {
			return null;
		}
	}

	/** Builder of {@link Retrofit} instances. */
	public static final class Builder {

		private final String baseUrl;

		/** Adds the authentication to the client, or null for none. */
		private @Nullable AuthenticationConfigurer authentication;

		private @Nullable Logger interactionLogger;

		private tools.jackson.databind.@Nullable ObjectMapper objectMapper;

		private long readTimeoutSeconds = DEFAULT_READ_TIMEOUT_SECONDS;

		private @Nullable HttpRequestRetryPolicy retryPolicy = HttpRequestRetryPolicy.SYSTEM_DEFAULT;

		private final List<Interceptor> interceptors = new ArrayList<>();

		private final List<BiConsumerWithException<ResponseBody, Type, IOException>> responseValidators = new ArrayList<>();

		private IBodyConverterProfilingMonitor profilingMonitor = IBodyConverterProfilingMonitor.NONE;

		/** The SSL context of this client, or null for the one of the application. */
		private @Nullable SSLContext clientSslContext;

		private Builder(String baseUrl) {
			this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
		}

		/** Sends requests without authentication. */
		public Builder withNoAuthentication() {
			authentication = null;
			return this;
		}

		/** Authenticates with the given bearer token. */
		public Builder withBearerAuthentication(String token) {
			authentication = builder -> builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
					.header(AUTHORIZATION_HEADER, "Bearer " + token).build()));
			return this;
		}

		/** Authenticates with the given JSON Web Token (Authorization scheme "JWT"). */
		public Builder withJWTAuthentication(String jwtToken) {
			authentication = builder -> builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
					.header(AUTHORIZATION_HEADER, "JWT " + jwtToken).build()));
			return this;
		}

		/**
		 * Authenticates with HTTP basic authentication, encoding the credentials in the given charset (ISO-8859-1, as
		 * OkHttp does, if none is given).
		 */
		public Builder withBasicAuthentication(String username, String password, @Nullable Charset charset) {
			String header = Credentials.basic(username, password,
					charset == null ? StandardCharsets.ISO_8859_1 : charset);
			authentication = builder -> builder.addInterceptor(
					chain -> chain.proceed(chain.request().newBuilder().header(AUTHORIZATION_HEADER, header).build()));
			return this;
		}

		/**
		 * Authenticates with HTTP basic authentication and answers NTLM challenges of the server (e.g. of a Team
		 * Foundation Server) with the same credentials ("DOMAIN\\user" or "user").
		 */
		public Builder withBasicNTLMAuthentication(String username, String password) {
			String header = Credentials.basic(username, password);
			authentication = builder -> builder
					.addInterceptor(chain -> chain
							.proceed(chain.request().newBuilder().header(AUTHORIZATION_HEADER, header).build()))
					.authenticator(new NtlmAuthenticator(username, password))
					.protocols(List.of(Protocol.HTTP_1_1));
			return this;
		}

		/** Authenticates with the given interceptor. */
		public Builder withCustomAuthenticationInterceptor(ICustomAuthenticationInterceptor interceptor) {
			authentication = builder -> builder.addInterceptor(interceptor);
			return this;
		}

		/** Logs requests and responses (with bodies) to the given logger on debug level. */
		public Builder withInteractionLogger(@Nullable Logger logger) {
			interactionLogger = logger;
			return this;
		}

		/** Uses the given (Jackson 3) mapper to read and write bodies instead of the default mapper. */
		public Builder withObjectMapper(tools.jackson.databind.ObjectMapper mapper) {
			objectMapper = mapper;
			return this;
		}

		/** Sets the read timeout in seconds. */
		public Builder withReadTimeout(long seconds) {
			readTimeoutSeconds = seconds;
			return this;
		}

		/** Sets the read timeout (in whole seconds). */
		public Builder withReadTimeout(java.time.Duration timeout) {
			return withReadTimeout(timeout.toSeconds());
		}

		/** Sets the policy for retrying failed requests, or null for no retries. */
		public Builder withRetryPolicy(@Nullable HttpRequestRetryPolicy policy) {
			retryPolicy = policy;
			return this;
		}

		/** Adds interceptors to the client. */
		public Builder withInterceptors(Interceptor... additionalInterceptors) {
			interceptors.addAll(Arrays.asList(additionalInterceptors));
			return this;
		}

		/** Adds checks of response bodies, which may reject them before they are converted. */
		@SafeVarargs
		public final Builder withResponseValidators(
				BiConsumerWithException<ResponseBody, Type, IOException>... validators) {
			responseValidators.addAll(Arrays.asList(validators));
			return this;
		}

		/** Sets the monitor of the conversion of response bodies. */
		public Builder withDeserializationProfilingMonitor(IBodyConverterProfilingMonitor monitor) {
			profilingMonitor = monitor;
			return this;
		}

		/** Uses the given SSL context for HTTPS connections instead of the one of the application. */
		public Builder withSslContext(SSLContext context) {
			clientSslContext = context;
			return this;
		}

		/** Builds the HTTP client with the settings of this builder. */
		public OkHttpClient buildOkHttpClient() {
			OkHttpClient.Builder builder = new OkHttpClient.Builder().readTimeout(readTimeoutSeconds,
					TimeUnit.SECONDS);
			SSLContext context = clientSslContext != null ? clientSslContext : sslContext;
			if (context != null) {
				builder.sslSocketFactory(context.getSocketFactory(), getDefaultTrustManager());
			}
			builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
					.header("User-Agent", USER_AGENT).build()));
			if (authentication != null) {
				authentication.configure(builder);
			}
			interceptors.forEach(builder::addInterceptor);
			if (retryPolicy != null) {
				builder.addInterceptor(retryPolicy.createInterceptor());
			}
			builder.addInterceptor(HttpRequestSchedulers.withLimitedRequestRate(baseUrl).getInterceptor());
			builder.followRedirects(false).followSslRedirects(false);
			builder.addInterceptor(new HttpRedirectInterceptor());
			ProxyAuthenticationUtils.configureProxyAuthenticationByRequestScheme(builder);
			if (interactionLogger != null) {
				builder.addInterceptor(
						new LoggingInterceptor(HttpLoggingInterceptor.Level.BODY, Level.DEBUG, interactionLogger));
			}
			return builder.build();
		}

		/** Builds the instance. */
		public Retrofit build() {
			ConverterFactory converterFactory;
			if (objectMapper != null) {
				converterFactory = ConverterFactory.create(objectMapper, responseValidators, profilingMonitor);
			} else {
				converterFactory = ConverterFactory.create(JsonUtils.getObjectMapper(), responseValidators,
						profilingMonitor);
			}
			return new Retrofit(new retrofit2.Retrofit.Builder().baseUrl(baseUrl).client(buildOkHttpClient())
					.addCallAdapterFactory(new SynchronousCallAdapterFactory())
					.addConverterFactory(converterFactory).build());
		}

		/** Builds the instance and creates the client implementing the given API interface. */
		public <T> T create(Class<T> api) {
			return build().create(api);
		}
	}

	/** Returns the trust manager of the JVM's default trust store (used together with the custom SSL context). */
	private static X509TrustManager getDefaultTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((java.security.KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager x509TrustManager) {
					return x509TrustManager;
				}
			}
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException("No default trust manager available", e);
		}
		throw new IllegalStateException("No default X.509 trust manager available");
	}

	/** Adds the authentication to an HTTP client. */
	@FunctionalInterface
	private interface AuthenticationConfigurer {

		/** Configures the client. */
		void configure(OkHttpClient.Builder builder);
	}
}
