/*
 * Builds one configured Retrofit instance for a TFS or Azure DevOps server and hands out typed
 * REST clients from it. The four public constructors differ in where the credentials come from and
 * which retry policy type is given. Each turns its policy into an OkHttp Interceptor and ends in
 * the private constructor. Every client made by the factory methods comes from that instance, so
 * all of them share its NTLM authentication, interaction logging, retry interceptor and response
 * validation.
 */
package com.melnevo.core.tfs;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.rest.client.converter.ResponseBodyConverter;
import com.melnevo.index.repository.tfs.client.IAzureDevOpsTfvcRestApi;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Objects;

import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.apache.logging.log4j.Logger;

/**
 * Wraps a OkHttp-based REST clients that communicates with a Team Foundation Server.
 */
public class TfsHttpConnection {

	/**
	 * The content type that the credentials check treats as a sign of an HTML response.
	 */
	private static final MediaType TEXT_HTML = MediaType.get("text/html");
	private final Retrofit retrofit;
	private final String serverAddress;

	public TfsHttpConnection(ExternalCredentials credentials, TimeoutRetryPolicy retryPolicy, Logger interactionLogger) {
		// The credentials' uri becomes the server address that all relative endpoint paths resolve
		// against.
		this(credentials.uri, credentials.username, credentials.password, retryPolicy, interactionLogger);
	}

	public TfsHttpConnection(String serverAddress, String username, String password, TimeoutRetryPolicy retryPolicy,
							 Logger interactionLogger) {
		// TimeoutRetryPolicy.createInterceptor returns an interceptor that retries socket timeouts
		// with doubling delays.
		this(serverAddress, username, password, retryPolicy.createInterceptor(), interactionLogger);
	}

	/** Creates a connection that retries failed requests according to the given policy. */
	public TfsHttpConnection(ExternalCredentials credentials, HttpRequestRetryPolicy retryPolicy,
			Logger interactionLogger) {
		this(credentials.uri, credentials.username, credentials.password, retryPolicy, interactionLogger);
	}

	/** Creates a connection that retries failed requests according to the given policy. */
	public TfsHttpConnection(String serverAddress, String username, String password,
			HttpRequestRetryPolicy retryPolicy, Logger interactionLogger) {
		this(serverAddress, username, password, retryPolicy.createInterceptor(), interactionLogger);
	}

	private TfsHttpConnection(String serverAddress, String username, String password, Interceptor retryInterceptor,
			Logger interactionLogger) {
		this.serverAddress = serverAddress;
		// The caller's retry interceptor is added through withInterceptors, and
		// invalidCredentialsResponseValidator is registered as the check on response bodies.
		this.retrofit = Retrofit.builder(this.serverAddress).withBasicNTLMAuthentication(username, password)
				.withInteractionLogger(interactionLogger).withRetryPolicy(null).withInterceptors(retryInterceptor)
				.withResponseValidators(TfsHttpConnection::invalidCredentialsResponseValidator).build();
	}

	/** Rejects HTML responses to repository requests, which indicate invalid credentials. */
	private static void invalidCredentialsResponseValidator(ResponseBody value, Type type)
			throws IOException {
		// Only Repository responses are checked. For those, a text/html body means the server
		// answered with a page instead of JSON, which is reported as bad credentials through an
		// IOException. HTML bodies for other types are not rejected here.
		if (Objects.equals(IRepositoryRestClient.Repository.class, type)
				&& ResponseBodyConverter.isOfContentType(value.contentType(), TEXT_HTML)) {
			throw new IOException("Invalid credentials! Please check that you provided a correct and valid personal access token.");
		}
	}

	/**
	 * @see IChangesetsRestClient
	 */
	public IChangesetsRestClient createChangesetsRestClient() {
		// Each call makes a new proxy from the shared Retrofit instance; no client is cached.
		return retrofit.create(IChangesetsRestClient.class);
	}

	public IWorkItemRestClient createWorkItemRestClient() {
		return retrofit.create(IWorkItemRestClient.class);
	}

	public IAzureDevOpsPullRequestRestClient createPullRequestRestClient() {
		return retrofit.create(IAzureDevOpsPullRequestRestClient.class);
	}

	/** Creates the client of the TFVC (version control) REST API. */
	public IAzureDevOpsTfvcRestApi createAzureDevOpsTfvcRestClient() {
		return retrofit.create(IAzureDevOpsTfvcRestApi.class);
	}

	public IRepositoryRestClient createRepositoryRestClient() {
		return retrofit.create(IRepositoryRestClient.class);
	}

	public ISubscriptionRestClient createSubscriptionRestClient() {
		return retrofit.create(ISubscriptionRestClient.class);
	}

	public String getServerAddress() {
		return serverAddress;
	}
}
