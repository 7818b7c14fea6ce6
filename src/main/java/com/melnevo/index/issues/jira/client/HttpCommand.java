package com.melnevo.index.issues.jira.client;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * An HTTP request (method, body and context) that can be executed against a URI, possibly several times.
 */
@FunctionalInterface
public interface HttpCommand {

	/** Executes the request; the caller must close the response. */
	CloseableHttpResponse execute(CloseableHttpClient httpClient, URI uri) throws IOException;
}
