/*
 * Stand-in for the OkHttp transport of the LangChain4j HTTP client (package dev.langchain4j.http.client.okhttp), which
 * the AI engine providers (com.melnevo.core.ai.options.AiEngineProviderOptionBase) use to put OkHttp interceptors
 * (authentication, rate limiting) in front of the model APIs. No such artifact is available for LangChain4j 1.11 in
 * the project's repositories; this is a complete implementation of the HttpClient SPI over OkHttp.
 */
package dev.langchain4j.http.client.okhttp;

import dev.langchain4j.http.client.HttpClient;
import dev.langchain4j.http.client.HttpClientBuilder;

import java.time.Duration;

import okhttp3.OkHttpClient;

/** Builds {@link OkHttpLangChainClient}s from an (optionally preconfigured) OkHttp client builder. */
public class OkHttpClientBuilder implements HttpClientBuilder {

	private OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

	private Duration connectTimeout;

	private Duration readTimeout;

	/** Sets the OkHttp client builder to start from (e.g. with interceptors). */
	public OkHttpClientBuilder okHttpClientBuilder(OkHttpClient.Builder okHttpClientBuilder) {
		this.okHttpClientBuilder = okHttpClientBuilder;
		return this;
	}

	/** Returns the OkHttp client builder. */
	public OkHttpClient.Builder okHttpClientBuilder() {
		return okHttpClientBuilder;
	}

	@Override
	public Duration connectTimeout() {
		return connectTimeout;
	}

	@Override
	public OkHttpClientBuilder connectTimeout(Duration timeout) {
		this.connectTimeout = timeout;
		return this;
	}

	@Override
	public Duration readTimeout() {
		return readTimeout;
	}

	@Override
	public OkHttpClientBuilder readTimeout(Duration timeout) {
		this.readTimeout = timeout;
		return this;
	}

	@Override
	public HttpClient build() {
		OkHttpClient.Builder builder = okHttpClientBuilder;
		if (connectTimeout != null) {
			builder.connectTimeout(connectTimeout);
		}
		if (readTimeout != null) {
			builder.readTimeout(readTimeout);
			builder.callTimeout(Duration.ZERO);
		}
		return new OkHttpLangChainClient(builder.build());
	}
}
