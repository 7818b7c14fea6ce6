/*
 * Stand-in for the OkHttp transport of the LangChain4j HTTP client (see OkHttpClientBuilder); named by the system
 * property langchain4j.http.clientBuilderFactory that AiEngineProviderOptionBase sets.
 */
package dev.langchain4j.http.client.okhttp;

import dev.langchain4j.http.client.HttpClientBuilderFactory;

/** Creates {@link OkHttpClientBuilder}s. */
public class OkHttpClientBuilderFactory implements HttpClientBuilderFactory {

	@Override
	public OkHttpClientBuilder create() {
		return new OkHttpClientBuilder();
	}
}
