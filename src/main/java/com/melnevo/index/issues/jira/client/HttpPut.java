/*
 * Wraps a PUT request as an HttpCommand: the context, body text and content type are fixed at
 * construction, so RateLimiter can run the request through execute given only a client and a URI.
 */
package com.melnevo.index.issues.jira.client;

import com.melnevo.core.rest.client.HttpClientUtils;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * {@link HttpCommand} implementation for PUT
 */
public class HttpPut implements HttpCommand {

	private final HttpClientContext context;
	/**
	 * Request body text, sent as given; RateLimitingJiraClient pairs it with
	 * ContentType.APPLICATION_JSON.
	 */
	private final String message;
	private final ContentType contentType;

	public HttpPut(HttpClientContext context, String message, ContentType contentType) {
		this.context = context;
		this.message = message;
		this.contentType = contentType;
	}

	@Override
	public CloseableHttpResponse execute(CloseableHttpClient httpClient, URI uri) throws IOException {
		return HttpClientUtils.executePut(httpClient, uri, context, message, contentType);
	}
}
