package com.melnevo.core.ai.google;

import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.ai.LlmPrompt;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import okhttp3.Interceptor;

import org.jspecify.annotations.Nullable;

/**
 * Base class of clients of models hosted on Google Vertex AI: authenticates with the credentials of a Google service
 * account (JSON key) and creates the Retrofit service for the project's location.
 */
public abstract class GoogleAiClientBase<T extends IRetrofitApi> {

	/** The OAuth scope of Vertex AI. */
	private static final String CLOUD_PLATFORM_SCOPE = "https://www.googleapis.com/auth/cloud-platform";

	/** The temperature for the model. */
	protected final double temperature;

	/** Receives the token usage (kind of tokens, e.g. "input-tokens", and count), if set. */
	protected final @Nullable BiConsumer<String, Long> usageReporter;

	private final GoogleCredentials credentials;

	private final String baseUrl;

	private final Class<T> serviceClass;

	private @Nullable T service;

	/**
	 * Constructor.
	 *
	 * @param project
	 *            the Google Cloud project
	 * @param location
	 *            the region of the model (e.g. "europe-west3")
	 * @param credentialsJson
	 *            the JSON key of the service account
	 * @throws IOException
	 *             if the credentials cannot be read
	 */
	protected GoogleAiClientBase(String project, String location, String credentialsJson, double temperature,
			@Nullable BiConsumer<String, Long> usageReporter, Class<T> serviceClass) throws IOException {
		this.temperature = temperature;
		this.usageReporter = usageReporter;
		this.serviceClass = serviceClass;
		this.credentials = GoogleCredentials
				.fromStream(new ByteArrayInputStream(credentialsJson.getBytes(StandardCharsets.UTF_8)))
				.createScoped(CLOUD_PLATFORM_SCOPE);
		this.baseUrl = "https://" + location + "-aiplatform.googleapis.com/v1/projects/" + project + "/locations/"
				+ location + "/";
	}

	/** Sends the prompt to the model and returns the answer. */
	public abstract String complete(LlmPrompt prompt) throws ServiceCallException;

	/** Returns the service (created on first use). */
	protected synchronized T ensureService() {
		if (service == null) {
			Interceptor authentication = chain -> chain
					.proceed(chain.request().newBuilder().header("Authorization", "Bearer " + getAccessToken()).build());
			service = Retrofit.builder(baseUrl).withNoAuthentication().withInterceptors(authentication).build()
					.create(serviceClass);
		}
		return service;
	}

	/** Returns a valid access token of the service account (refreshed if expired). */
	private String getAccessToken() throws IOException {
		synchronized (credentials) {
			credentials.refreshIfExpired();
			AccessToken token = credentials.getAccessToken();
			if (token == null) {
				throw new IOException("Could not obtain an access token for Google Vertex AI");
			}
			return token.getTokenValue();
		}
	}
}
