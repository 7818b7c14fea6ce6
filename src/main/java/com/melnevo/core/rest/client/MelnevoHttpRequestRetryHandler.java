/*
 * Retries failed requests with the default handler's rules, up to three times, and logs every
 * decision. Failures from connect errors, unknown hosts and SSL errors are excluded from retrying.
 * The override only adds logging and returns the superclass verdict unchanged.
 */
package com.melnevo.core.rest.client;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class MelnevoHttpRequestRetryHandler extends DefaultHttpRequestRetryHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final int RETRY_COUNT = 3;

	public MelnevoHttpRequestRetryHandler() {
		super(RETRY_COUNT,
				// do not retry requests that have already been sent
				false,
				// requests that throw any of these exception will not be retried
				CollectionUtils.asUnmodifiable(Arrays.asList(
				ConnectException.class,
				UnknownHostException.class,
				SSLException.class
		)));
	}

	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context)
	{
		// executionCount is 1 after the first failure, so counts 1 to 3 may retry and 4 stops.
		boolean retryRequest = super.retryRequest(exception, executionCount, context);

		// Refusals are logged too, at warn level with the exception's stack trace.
		LOGGER.warn("Checking whether to retry request\n" +
				"Retry: " + retryRequest + "\n" +
				"Execution count: " + executionCount + "\n" +
				"Context: " + context, exception);

		return retryRequest;
	}

}
