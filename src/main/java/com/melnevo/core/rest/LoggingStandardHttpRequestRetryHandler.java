/*
 * Wraps Apache HttpClient's standard retry handler: the parent decides whether to retry, and the
 * decision is logged before it is returned unchanged.
 */
package com.melnevo.core.rest;

import java.io.IOException;

import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Logs each decision whether a failed request is retried. */
public class LoggingStandardHttpRequestRetryHandler extends StandardHttpRequestRetryHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		// The parent decides first, so the logged value is exactly what the client acts on.
		boolean shouldRetry = super.retryRequest(exception, executionCount, context);
		// Logged at warn even when the retry is refused, with the exception attached.
		LOGGER.warn(
				"Checking whether to retry request\n" + "Retry: " + shouldRetry + "\n" + "Execution count: "
						+ executionCount + "\n" + "Context: " + context, exception);
		return shouldRetry;
	}

}
