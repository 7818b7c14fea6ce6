package com.melnevo.core.rest;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Retries requests up to {@link #RETRY_COUNT} times, but not in case of a {@link ConnectException},
 * {@link UnknownHostException} or {@link SSLException}, and logs each retry decision.
 */
public class MelnevoHttpRequestRetryHandler extends DefaultHttpRequestRetryHandler {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final int RETRY_COUNT = 3;

	public MelnevoHttpRequestRetryHandler() {
		super(RETRY_COUNT, false, List.of(ConnectException.class, UnknownHostException.class, SSLException.class));
	}

	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		boolean shouldRetry = super.retryRequest(exception, executionCount, context);
		LOGGER.warn("Checking whether to retry request" +
				"\nRetry: " + shouldRetry +
				"\nExecution count: " + executionCount +
				"\nContext: " + context, exception);
		return shouldRetry;
	}

}
