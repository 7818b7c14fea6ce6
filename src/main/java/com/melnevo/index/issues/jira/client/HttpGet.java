/*
 * Wraps a GET request as an HttpCommand: the context is fixed at construction and each execute
 * call hands the client and URI to HttpClientUtils.executeGet, letting RateLimiter run the request
 * without knowing its method.
 */
package com.melnevo.index.issues.jira.client;

import com.melnevo.core.rest.client.HttpClientUtils;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * {@link HttpCommand} implementation for GET
 */
public class HttpGet implements HttpCommand {

	private final HttpClientContext context;

	public HttpGet(HttpClientContext context) {
		this.context = context;
	}

	@Override
	public CloseableHttpResponse execute(CloseableHttpClient httpClient, URI uri) throws IOException {
		return HttpClientUtils.executeGet(httpClient, uri, context);
	}
}
