package com.melnevo.core.rest;

import com.melnevo.core.rest.client.cookie.CookiesHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.function.Function;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.config.SocketConfig;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for accessing external services.
 */
public class HttpClientUtils {
	/** Timeout for http requests (in ms). */
	public static final long DEFAULT_TIMEOUT = 60 * 1000;

	/** Overriding ssl context. Null by default. @see {@link #overwriteSslContextAndHostnameVerifier} */
	private static SSLContext sslContext = null;

	/** Overriding hostname verifier. Null by default. @see {@link #overwriteSslContextAndHostnameVerifier} */
	private static HostnameVerifier hostnameVerifier = null;

	private static final String SITEMINDER_SESSION_COOKIE_NAME = "SMSESSION";

	public static final String ZIP_MIME_TYPE = "application/zip";

	/**
	 * @param serverUrl              Base URL or URL to request
	 * @param username               Username on the server; if empty, the password is used as bearer token
	 * @param passwordOrBearerToken  Password for the user on the server or bearer token
	 * @param stringifiedCookies     Cookies to add to the {@link HttpClientContext}
	 * @return {@link HttpClientContext}
	 */
	public static HttpClientContext getContext(String serverUrl, @Nullable String username,
											   String passwordOrBearerToken,
											   List<String> stringifiedCookies) throws URISyntaxException {
		HttpClientContext context = HttpClientContext.create();
		URI serverUri = new URI(serverUrl);
		if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(passwordOrBearerToken)) {
			addBasicAuthentication(context, serverUri,
					new UsernamePasswordCredentials(username, passwordOrBearerToken));
		}
		if (StringUtils.isEmpty(username) && !StringUtils.isEmpty(passwordOrBearerToken)) {
			addBearerAuthentication(context, serverUri, passwordOrBearerToken);
		}
		if (!CollectionUtils.isNullOrEmpty(stringifiedCookies)) {
			addCookies(context, serverUri, stringifiedCookies);
		}
		return context;
	}

	private static void addBasicAuthentication(HttpClientContext context, URI url,
											   UsernamePasswordCredentials credentials) {
		HttpHost targetHost = URIUtils.extractHost(url);
		CredentialsProvider credentialsProvider = context.getCredentialsProvider();
		if (credentialsProvider == null) {
			credentialsProvider = new BasicCredentialsProvider();
			context.setCredentialsProvider(credentialsProvider);
		}
		AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
		credentialsProvider.setCredentials(authScope, credentials);
		AuthCache authCache = context.getAuthCache();
		if (authCache == null) {
			authCache = new BasicAuthCache();
			context.setAuthCache(authCache);
		}
		BasicScheme basicAuth = new BasicScheme();
		authCache.put(targetHost, basicAuth);
	}

	private static void addCookies(HttpClientContext context, URI url, List<String> stringifiedCookies) {
		context.setCookieStore(CookiesHandler.getCookieStore(url, stringifiedCookies));
	}

	/**
	 * Adds bearer authentication with the given access token, replacing the credentials provider and auth cache of
	 * the context.
	 */
	public static void addBearerAuthentication(HttpClientContext context, URI url, String accessToken) {
		HttpHost targetHost = URIUtils.extractHost(url);

		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

		credentialsProvider.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()),
				new UsernamePasswordCredentials("", accessToken));

		AuthCache authCache = new BasicAuthCache();
		BearerScheme bearerAuth = new BearerScheme();
		authCache.put(targetHost, bearerAuth);

		context.setCredentialsProvider(credentialsProvider);
		context.setAuthCache(authCache);
	}

	/**
	 * Check the given status code and if not successful, throw an exception with an appropriate error message.
	 */
	public static <T extends Exception> void checkStatusCode(StatusLine statusLine, String serverType,
															 URI requestedURI,
															 Function<String, T> exceptionFactory) throws T {
		if (statusLine.getStatusCode() != org.apache.http.HttpStatus.SC_OK && statusLine.getStatusCode()
				!= org.apache.http.HttpStatus.SC_NO_CONTENT) {
			String message;

			switch (statusLine.getStatusCode()) {
				case org.apache.http.HttpStatus.SC_UNAUTHORIZED:
					message = "Authentication failed. Username/password incorrect?";
					break;
				case org.apache.http.HttpStatus.SC_FORBIDDEN:
					message = "It is forbidden to gather info from the " + serverType
							+ " server. Does the user have the necessary rights to access the server?";
					break;
				case org.apache.http.HttpStatus.SC_NOT_FOUND:
					message = serverType + " server returned error code 404/not found. Is the server URL correct? " +
							"Given: " + requestedURI;
					break;
				default:
					message = "Unable to gather the information from the " + serverType + " server at " +
							requestedURI + ". Error code " + statusLine.getStatusCode();
					break;
			}

			throw exceptionFactory.apply(message + " (" + statusLine.getReasonPhrase() + ")");
		}
	}

	/**
	 * Executes a get request handling authentication (SMSESSION/SITEMINDER).
	 */
	public static CloseableHttpResponse executeGet(CloseableHttpClient httpclient, URI requestUri,
												   HttpClientContext context)
			throws IOException {
		CloseableHttpResponse response = httpclient.execute(new HttpGet(requestUri), context);
		return retryGetForSiteMinderIfNecessary(response, context, httpclient, requestUri);
	}

	private static CloseableHttpResponse retryGetForSiteMinderIfNecessary(CloseableHttpResponse response,
																		  HttpClientContext context,
																		  CloseableHttpClient httpclient, URI requestUri)
			throws IOException {
		if (response.getStatusLine().getStatusCode() == org.apache.http.HttpStatus.SC_FORBIDDEN) {
			List<Cookie> cookiesFromResponse = context.getCookieStore().getCookies();
			if (cookiesFromResponse.stream().anyMatch(cookie -> cookie.getName().equals(SITEMINDER_SESSION_COOKIE_NAME))) {
				// retry once, now with the session cookie set
				response.close();
				return httpclient.execute(new HttpGet(requestUri), context);
			}
		}
		return response;
	}

	private static CloseableHttpResponse executeEntityRequest(HttpEntityEnclosingRequestBase request,
															  CloseableHttpClient httpclient, HttpContext context,
															  String entityJson, ContentType contentType)
			throws IOException {
		request.setEntity(contentType != null ? new StringEntity(entityJson, contentType) :
				new StringEntity(entityJson));
		return httpclient.execute(request, context);
	}

	/**
	 * Executes a post request with a json entity.
	 */
	public static CloseableHttpResponse executePost(CloseableHttpClient httpclient, URI requestUri,
													HttpContext context,
													String entityJson) throws IOException {
		HttpPost request = new HttpPost(requestUri);
		return executeEntityRequest(request, httpclient, context, entityJson, ContentType.APPLICATION_JSON);
	}

	/**
	 * Executes a put request with a json entity.
	 */
	public static CloseableHttpResponse executePut(CloseableHttpClient httpclient, URI requestUri, HttpContext context,
												   String entityJson, ContentType contentType) throws IOException {
		HttpPut request = new HttpPut(requestUri);
		return executeEntityRequest(request, httpclient, context, entityJson, contentType);
	}

	/**
	 * Creates a {@link HttpClientBuilder} to be configured with {@link #DEFAULT_TIMEOUT} as
	 * socket, connection and connection request timeout.
	 */
	public static HttpClientBuilder createHttpClientBuilder() {
		return createHttpClientBuilder(DEFAULT_TIMEOUT);
	}

	/**
	 * Creates a {@link HttpClientBuilder} to be configured with the given timeout in ms as
	 * socket, connection and connection request timeout.
	 */
	public static HttpClientBuilder createHttpClientBuilder(long timeoutMilliSeconds) {
		int timeout = (int) timeoutMilliSeconds;
		RequestConfig.Builder requestBuilder = RequestConfig.custom()
															.setConnectTimeout(timeout)
															.setConnectionRequestTimeout(timeout)
															.setSocketTimeout(timeout);

		HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
		if (sslContext != null) {
			builder.setSSLContext(sslContext);
		}
		if (hostnameVerifier != null) {
			builder.setSSLHostnameVerifier(hostnameVerifier);
		}
		builder.setRetryHandler(new MelnevoHttpRequestRetryHandler());
		return builder.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(timeout).build())
					  .setDefaultRequestConfig(requestBuilder.build());
	}

	/**
	 * Creates a {@link CloseableHttpClient} with the default {@link HttpClientBuilder} and
	 * {@link #DEFAULT_TIMEOUT} configuration.
	 *
	 * @see #createHttpClientBuilder()
	 */
	public static CloseableHttpClient createHttpClient() {
		return createHttpClientBuilder().build();
	}

	/**
	 * Creates a {@link CloseableHttpClient} with the default {@link HttpClientBuilder} and
	 * configuration.
	 *
	 * @see #createHttpClientBuilder(long)
	 */
	public static CloseableHttpClient createHttpClient(long timeoutMilliSeconds) {
		return createHttpClientBuilder(timeoutMilliSeconds).build();
	}

	/**
	 * Overrides the SSL context and hostname verifier used by all subsequently created clients.
	 */
	public static void overwriteSslContextAndHostnameVerifier(SSLContext sslContext,
															  HostnameVerifier hostnameVerifier) {
		HttpClientUtils.sslContext = sslContext;
		HttpClientUtils.hostnameVerifier = hostnameVerifier;
	}

	/**
	 * Executes an Http request and returns its response, checks for the expected status and makes sure to close the
	 * connection and release connection resources.
	 *
	 * @param request             request to execute
	 * @param expectedStatus      expected response status for a successful request
	 * @param responseClass       class type that the response is parsed to.
	 * @param responseProcessor   additional processing of the response object
	 * @param responseContentType content type sent in the Accept header
	 */
	public static <T> T executeAndParseRequest(HttpRequestBase request, int expectedStatus,
											   Class<T> responseClass,
											   CollectionUtils.ConsumerWithException<HttpResponse, ServiceCallException> responseProcessor,
											   String responseContentType)
			throws ServiceCallException {
		request.setHeader("Accept", responseContentType);
		try (CloseableHttpClient client = createHttpClient()) {
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != expectedStatus) {
				String responseString = EntityUtils.toString(response.getEntity());
				throw new ServiceCallException(request.getURI(), response.getStatusLine().getReasonPhrase(), statusCode,
						responseString);
			}
			if (responseProcessor != null) {
				responseProcessor.accept(response);
			}
			return JsonUtils.deserializeFromJson(EntityUtils.toString(response.getEntity()), responseClass);
		} catch (IOException e) {
			throw new ServiceCallException("Http request " + request.getRequestLine() + " failed: " + e.getMessage(), e);
		} catch (ParseException e) {
			throw new ServiceCallException(
					"Parsing HTTP response from " + request.getRequestLine() + " failed: " + e.getMessage(), e);
		} catch (SolmeRioException e) {
			throw new ServiceCallException(
					"JSON deserialization of response from " + request.getRequestLine() + " failed: "
							+ e.getMessage(), e);
		}
	}

	/** Checks if we have HTTP connection with a server with given url. */
	public static void checkHttpConnection(String url) throws IOException {
		HttpURLConnection connection = null;
		try {
			URL testUrl = new URL(url);
			connection = (HttpURLConnection) testUrl.openConnection();
			connection.connect();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
