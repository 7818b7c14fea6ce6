/*
 * Sends each request through the OkHttp chain, retrying when the thrown IOException's exact class
 * is in the configured set and rethrowing any other exception at once; once every allowed attempt
 * has failed, the last cause is wrapped in a new IOException.
 */
package com.melnevo.core.rest.client;

import java.io.IOException;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Retries HTTP requests on failure. If a request is repeatedly unsuccessful until the maximum retry count is reached, the last failure
 * will be rethrown as an IOException.
 */
public class HttpRequestRetryInterceptor implements Interceptor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Counts retries after the first attempt, so the loop calls proceed up to four times.
	 */
	private static final int RETRY_COUNT = 3;

	private final Set<Class<? extends IOException>> retryExceptionTypes;

	public HttpRequestRetryInterceptor(Set<Class<? extends IOException>> retryExceptionTypes) {
		this.retryExceptionTypes = retryExceptionTypes;
	}

	@Override
	public @NonNull Response intercept(Interceptor.@NonNull Chain chain) throws IOException {
		Request request = chain.request();
		int currentTry = 0;
		IOException retryCause = null;
		while (currentTry <= RETRY_COUNT) {
			try {
				return chain.proceed(request);
			} catch (IOException e) {
				// Matching uses the exact runtime class, so a subclass of a listed type is
				// rethrown instead of retried.
				if (!retryExceptionTypes.contains(e.getClass())) {
					throw e;
				}
				currentTry++;
				LOGGER.warn("Retrying failed request to {}, retry count: {} of {}.", request.url(), currentTry, RETRY_COUNT,
						e);
				retryCause = e;
			}
		}
		// Reached only after an exception was caught, so retryCause is never null here.
		throw new IOException("Maximum retry count exceeded for request to " + request.url() + ": " + retryCause.getMessage(), retryCause);
	}
}
