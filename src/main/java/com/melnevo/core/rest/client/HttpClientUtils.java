package com.melnevo.core.rest.client;

import com.melnevo.commons.service.client.ServiceCallException;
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
import org.apache.http.HttpStatus;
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
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.string.StringUtils;

/** Util class for REST client functions. */
@Deprecated
public class HttpClientUtils {

	/** Default timeout in milliseconds. */
	private static final long DEFAULT_TIMEOUT = 60000;
	
	/** The SSL Context (may be <code>null</code>). */
	private static SSLContext sslContext = null;
	
	/** The hostname verifier (may be <code>null</code>). */
	private static HostnameVerifier hostnameVerifier = null;
	
	/** The name of the cookie set for SiteMinder sessions. */
	private static final String SITEMINDER_SESSION_COOKIE_NAME = "SMSESSION";

	/**
	 * Creates a context with the login credentials of the server.
	 * 
	 * @param server
	 *            The server url
	 * @param username
	 *            The username, leave null if not necessary
	 * @param password
	 *            The password or the bearer token
	 * @param cookies
	 *            a list of cookies (optional), in Set-Cookie format, see RFC 6265 (e.g. [
	 *            "&lt;cookie-name&gt;=&lt;cookie-value&gt;", ... "&lt;cookie-name&gt;=&lt;cookie-value&gt;",]
	 *            ) which are attached to the request
	 * @return HTTP client context to be used in executing REST calls
	 * @throws java.net.URISyntaxException
	 *             If the URI could not be parsed.
	 */
	public static HttpClientContext getContext(String server, @Nullable String username, String password,
			List<String> cookies) throws URISyntaxException {
		HttpClientContext context = HttpClientContext.create();
		URI targetUri = new URI(server);
		// Both user name and password set means basic auth; an empty user name with a password
		// means the password is sent as a bearer token. With no password, no authentication is
		// added at all.
		if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
			addBasicAuthentication(context, targetUri, new UsernamePasswordCredentials(username, password));
		}
		// This branch and the one above exclude each other, so the context never carries both
		// schemes.
		if (StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
			addBearerAuthentication(context, targetUri, password);
		}
		if (!CollectionUtils.isNullOrEmpty(cookies)) {
			addCookies(context, targetUri, cookies);
		}
		return context;
	}

	/**
	 * Adds basic authentication to the context.
	 * 
	 * @param context
	 *            Client context to be used in executing REST calls.
	 * @param targetUri
	 *            Base URI of REST resources on the server.
	 * @param credentials
	 *            Username password credentials.
	 */
	private static void addBasicAuthentication(HttpClientContext context, URI targetUri,
			UsernamePasswordCredentials credentials) {
		// Add AuthCache to the execution context for preemptive authentication
		HttpHost targetHost = URIUtils.extractHost(targetUri);

		// Existing provider and auth cache in the context are reused, so credentials for other
		// hosts stay in place.
		CredentialsProvider credsProvider = context.getCredentialsProvider();
		if (credsProvider == null) {
			credsProvider = new BasicCredentialsProvider();
			context.setCredentialsProvider(credsProvider);
		}
		AuthScope scope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
		credsProvider.setCredentials(scope, credentials);

		AuthCache authCache = context.getAuthCache();
		if (authCache == null) {
			authCache = new BasicAuthCache();
			context.setAuthCache(authCache);
		}
		// Putting the scheme in the auth cache makes the client send credentials with the first
		// request instead of waiting for a 401 challenge.
		BasicScheme basicAuth = new BasicScheme();
		authCache.put(targetHost, basicAuth);
	}
	
	/**
	 * Adds cookies to the context.
	 * 
	 * @param context
	 *            Client context to be used in executing REST calls.
	 * @param targetUri
	 *            Base URI of REST resources on the server.
	 * @param cookieStrings
	 *            list of cookies, in Set-Cookie format, see RFC 6265 (e.g. [ &quot;cookie1=test cookie&quot;, ... "cookieN=another
	 *            test cookie" ]) which are attached to the server's URI (scheme, host, port, path, etc.)
	 */
	private static void addCookies(HttpClientContext context, URI targetUri, List<String> cookieStrings) {
		// Any cookie store already in the context is replaced by one built from these strings.
		context.setCookieStore(CookiesHandler.getCookieStore(targetUri, cookieStrings));
	}

	/**
	 * Adds bearer authentication to the context.
	 * 
	 * @param context
	 *            Client context to be used in executing REST calls.
	 * @param targetUri
	 *            Base URI of REST resources on the server.
	 * @param accessToken
	 *            Access Token for the bearer authentication.
	 */
	private static void addBearerAuthentication(HttpClientContext context, URI targetUri, String accessToken) {
		HttpHost targetHost = URIUtils.extractHost(targetUri);

		// Unlike basic authentication, this replaces any credentials provider and auth cache
		// already in the context. The token goes in the password field because BearerScheme reads
		// only that.
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()),
				new UsernamePasswordCredentials("", accessToken));

		AuthCache authCache = new BasicAuthCache();
		BearerScheme bearerAuth = new BearerScheme();

		authCache.put(targetHost, bearerAuth);
		context.setCredentialsProvider(credsProvider);
		context.setAuthCache(authCache);
	}

	/**
	 * Checks an HTTP response's status line and fails with an exception created by the given factory unless a success
	 * code (200, 204) is returned.
	 * 
	 * @param <T>
	 *            The exception type to use.
	 * @param statusLine
	 *            the {@link StatusLine} of an {@link HttpResponse}.
	 * @param serverTypeHumanReadable
	 *            a human readable string saying what server the failing request went to (e.g., "Coverity Central").
	 * @param targetUri
	 *            the URI that was called (in the case of an 404 response, this will be in the exception message).
	 * @param exceptionFactory
	 *            a factory to create an exception with a given message.
	 */
	public static <T extends Exception> void checkStatusCode(StatusLine statusLine, String serverTypeHumanReadable,
			URI targetUri, Function<String, T> exceptionFactory) throws T {
		// Only 200 and 204 count as success; any other code, including other 2xx codes and
		// redirects, throws.
		if (statusLine.getStatusCode() != HttpStatus.SC_OK && statusLine.getStatusCode() != HttpStatus.SC_NO_CONTENT) {
			String message;
			switch (statusLine.getStatusCode()) {
			case HttpStatus.SC_UNAUTHORIZED:
				message = "Authentication failed. Username/password incorrect?";
				break;
			case HttpStatus.SC_FORBIDDEN:
				message = "It is forbidden to gather info from the " + serverTypeHumanReadable
						+ " server. Does the user have the necessary rights to access the server?";
				break;
			case HttpStatus.SC_NOT_FOUND:
				message = serverTypeHumanReadable
						+ " server returned error code 404/not found. Is the server URL correct? Given: " + targetUri;
				break;
			default:
				message = "Unable to gather the information from the " + serverTypeHumanReadable + " server at "
						+ targetUri + ". Error code " + statusLine.getStatusCode();
				break;
			}
			// The reason phrase is always appended, e.g. "... Error code 500 (Internal Server
			// Error)".
			throw exceptionFactory.apply(message + " (" + statusLine.getReasonPhrase() + ")");
		}
	}

	/**
	 * Executes a 'GET' request to the given URI. If SiteMinder redirects due to a session timeout (which is assumed to
	 * occur when a response has the HTTP status 403), the request is re-issued.
	 */
	public static CloseableHttpResponse executeGet(CloseableHttpClient httpclient, URI uri, HttpClientContext context)
			throws IOException {
		CloseableHttpResponse response = httpclient.execute(new HttpGet(uri), context);

		return retryGetForSiteMinderIfNecessary(response, context, httpclient, uri);
	}

	/**
	 * If SiteMinder redirects due to a session timeout (which is assumed if the response status is 403 and the cookie
	 * with the name "SMSESSION" is set), the request is re-issued.
	 */
	private static CloseableHttpResponse retryGetForSiteMinderIfNecessary(CloseableHttpResponse response,
			HttpClientContext context, CloseableHttpClient httpclient, URI uri) throws IOException {
		// A 403 only triggers a retry when the context's cookie store holds an SMSESSION cookie.
		// The first response is closed and the request is re-issued once.
		if (response.getStatusLine().getStatusCode() == 403) {
			// The cookie store must be set in the context, for example by passing cookies to
			// getContext, when a 403 may arrive.
			List<Cookie> cookiesFromResponse = context.getCookieStore().getCookies();
			if (cookiesFromResponse.stream().anyMatch(cookie -> cookie.getName().equals(SITEMINDER_SESSION_COOKIE_NAME))) {
				response.close();
				return httpclient.execute(new HttpGet(uri), context);
			}
		}
		return response;
	}

	/**
	 * Executes an HTTP request for a URI which requires a request body (e.g. POST, PUT).
	 */
	private static CloseableHttpResponse executeEntityRequest(HttpEntityEnclosingRequestBase request,
			CloseableHttpClient httpclient, HttpContext context, String content, ContentType contentType)
			throws IOException {
		if (contentType != null) {
			request.setEntity(new StringEntity(content, contentType));
		} else {
			// Without a content type, StringEntity uses its default text type and charset.
			request.setEntity(new StringEntity(content));
		}
		return httpclient.execute(request, context);
	}

	/**
	 * Executes a 'POST' request to the given URI.
	 */
	public static CloseableHttpResponse executePost(CloseableHttpClient httpclient, URI uri, HttpContext context,
			String content) throws IOException {
		HttpPost request = new HttpPost(uri);
		return executeEntityRequest(request, httpclient, context, content, null);
	}

	/**
	 * Executes a 'PUT' request to the given URI.
	 */
	public static CloseableHttpResponse executePut(CloseableHttpClient httpclient, URI uri, HttpContext context,
			String content, ContentType contentType) throws IOException {
		HttpPut request = new HttpPut(uri);
		return executeEntityRequest(request, httpclient, context, content, contentType);
	}

	private static HttpClientBuilder createHttpClientBuilder() {
		return createHttpClientBuilder(DEFAULT_TIMEOUT);
	}

	/**
	 * Creates an Apache {@link HttpClientBuilder} with defined timeouts and a few other basic configurations.
	 */
	public static HttpClientBuilder createHttpClientBuilder(long timeoutMilliSeconds) {
		// Timeout: time for loading external content
		int timeout = (int) timeoutMilliSeconds;
		RequestConfig.Builder requestBuilder = RequestConfig.custom().setConnectTimeout(timeout)
				.setConnectionRequestTimeout(timeout).setSocketTimeout(timeout);

		// useSystemProperties lets JVM proxy and TLS system properties apply.
		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create().useSystemProperties();

		// These static values are read when the builder is created, so calling
		// overwriteSslContextAndHostnameVerifier afterwards does not affect builders or clients
		// that already exist.
		if (sslContext != null) {
			httpClientBuilder.setSSLContext(sslContext);
		}
		if (hostnameVerifier != null) {
			httpClientBuilder.setSSLHostnameVerifier(hostnameVerifier);
		}

		httpClientBuilder.setRetryHandler(new MelnevoHttpRequestRetryHandler());

		return httpClientBuilder
				.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(timeout).build())
				.setDefaultRequestConfig(requestBuilder.build());
	}

	/**
	 * Creates a {@link CloseableHttpClient} with the default timeout of {@value #DEFAULT_TIMEOUT} ms.
	 */
	public static CloseableHttpClient createHttpClient() {
		return createHttpClientBuilder().build();
	}

	/**
	 * Creates a {@link CloseableHttpClient} with the given timeout in ms.
	 */
	public static CloseableHttpClient createHttpClient(long timeoutMilliSeconds) {
		return createHttpClientBuilder(timeoutMilliSeconds).build();
	}

	/**
	 * Overwrites the SSL Context and Hostname Verifier used for establishing the connection to a remote server.
	 *
	 * @param sslContextParam
	 *            The new SSL Context. May be <code>null</code>.
	 * @param hostnameVerifierParam
	 *            The new Hostname Verifier. May be <code>null</code>.
	 */
	public static void overwriteSslContextAndHostnameVerifier(SSLContext sslContextParam,
			HostnameVerifier hostnameVerifierParam) {
		sslContext = sslContextParam;
		hostnameVerifier = hostnameVerifierParam;
	}

	/**
	 * Executes an HTTP request, retrieves its response and parses it into a {@code T}.
	 *
	 * @param <T>
	 *            The type of {@link Class} expectedResponseClass to deserialize
	 * @param httpRequest
	 *            The HTTP request to execute
	 * @param expectedStatusCode
	 *            The expected response code
	 * @param expectedResponseClass
	 *            The type of object returned by the response
	 * @param additionalResponseHandling
	 *            A method that can be used to do additional checks on the response
	 * @param responseContentType
	 *            The content type of the expected response. Custom values should be delimited with a semicolon
	 * @return A {@code T}
	 * @throws ServiceCallException
	 *             if the HTTP request execution, response status code check, or parsing fail.
	 */
	public static <T> T executeAndParseRequest(HttpRequestBase httpRequest, int expectedStatusCode,
			Class<T> expectedResponseClass,
			ConsumerWithException<HttpResponse, ServiceCallException> additionalResponseHandling,
			String responseContentType) throws ServiceCallException {
		httpRequest.setHeader("Accept", responseContentType);
		// A new client with the default timeout is created and closed on each call, so no context,
		// credentials or cookies carry over between calls.
		try (CloseableHttpClient client = HttpClientUtils.createHttpClient()) {
			HttpResponse response = client.execute(httpRequest);
			int actualStatusCode = response.getStatusLine().getStatusCode();

			if (actualStatusCode != expectedStatusCode) {
				// The response body is included in the exception so the server's error details are
				// kept.
				String content = EntityUtils.toString(response.getEntity());
				throw new ServiceCallException(httpRequest.getURI(), response.getStatusLine().getReasonPhrase(),
						actualStatusCode, content);
			}

			// Runs after the status check and before the body is read, so it can reject a response
			// before parsing.
			if (additionalResponseHandling != null) {
				additionalResponseHandling.accept(response);
			}

			String responseString = EntityUtils.toString(response.getEntity());
			return JsonUtils.deserializeFromJson(responseString, expectedResponseClass);
		} catch (IOException e) {
			throw new ServiceCallException("Http request " + httpRequest.getRequestLine() + " failed: " + e.getMessage(), e);
		} catch (ParseException e) {
			throw new ServiceCallException(
					"Parsing HTTP response from " + httpRequest.getRequestLine() + " failed: " + e.getMessage(), e);
		} catch (SolmeRioException e) {
			throw new ServiceCallException(
					"JSON deserialization of response from " + httpRequest.getRequestLine() + " failed: " + e.getMessage(),
					e);
		}
	}

	/**
	 * Validates that the given URL is available. Throws a {@link IOException} if it isn't
	 */
	public static void checkHttpConnection(URL url) throws IOException {
		HttpURLConnection urlc = null;
		try {
			urlc = (HttpURLConnection) url.openConnection();
			// Only opening the connection is checked; the response status is not examined.
			urlc.connect();
		} finally {
			if (urlc != null) {
				urlc.disconnect();
			}
		}
	}

}
