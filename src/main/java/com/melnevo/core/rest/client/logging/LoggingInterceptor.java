/*
 * Logs each HTTP exchange as two log entries, one for the request and one for the response, both
 * tagged with a number from a counter shared by all instances. intercept builds an OkHttp
 * HttpLoggingInterceptor per exchange that writes its lines into a list, and wraps the chain in
 * DelegatingChain so the request lines are flushed as one entry at the moment the request goes on.
 * Whatever lines collect afterwards are flushed in a finally block. buildMessage empties the list
 * each time, so no line appears twice.
 */
package com.melnevo.core.rest.client.logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jetbrains.annotations.NotNull;

/**
 * Logs request and response information including message payloads.
 */
public final class LoggingInterceptor implements Interceptor {

	/**
	 * Numbers start at 0 and, past Integer.MAX_VALUE, wrap to negative values.
	 */
	private static final IntSupplier REQUEST_ID_FACTORY;

	static {
		AtomicInteger requestIdCounter = new AtomicInteger(0);
		REQUEST_ID_FACTORY = () -> requestIdCounter.getAndIncrement();
	}

	private final HttpLoggingInterceptor.Level contentLevel;
	private final Logger logger;
	private final Level loggingLevel;

	public LoggingInterceptor(HttpLoggingInterceptor.Level contentLevel, Level loggingLevel, Logger logger) {
		CCSMAssert.isNotNull(contentLevel, () -> String.format("Expected \"%s\" to be not null", "contentLevel"));
		CCSMAssert.isNotNull(loggingLevel, () -> String.format("Expected \"%s\" to be not null", "loggingLevel"));
		CCSMAssert.isNotNull(logger, () -> String.format("Expected \"%s\" to be not null", "logger"));
		this.contentLevel = contentLevel;
		this.loggingLevel = loggingLevel;
		this.logger = logger;
	}


	@Override
	public @NonNull Response intercept(Interceptor.@NonNull Chain chain) throws IOException {
		// Skips all collecting when nothing would be logged.
		if (!logger.isEnabled(loggingLevel) || contentLevel == HttpLoggingInterceptor.Level.NONE) {
			return chain.proceed(chain.request());
		}
		int requestId = REQUEST_ID_FACTORY.getAsInt();
		List<String> messageSnippets = new ArrayList<>();
		try {
			// A new delegate per exchange is needed because its line sink is fixed at construction
			// and must be this exchange's own list.
			HttpLoggingInterceptor delegate = new HttpLoggingInterceptor(messageSnippets::add)
					.setLevel(contentLevel);
			// keep credentials out of the log
			delegate.redactHeader("Authorization");
			return delegate.intercept(new DelegatingChain(chain,
					() -> logger.atLevel(loggingLevel).log(buildMessage(requestId, messageSnippets, true))));
		} finally {
			// Runs on success and failure alike, so lines logged about a failed exchange still
			// reach the log.
			logger.atLevel(loggingLevel).log(buildMessage(requestId, messageSnippets, false));
		}

	}

	private String buildMessage(int requestId, Collection<String> messages, boolean request) {
		String prefix = request ? "Request" : "Response";
		// For request id 7 and lines "a" and "b", the result is the three lines "Request: 7", "a"
		// and "b".
		String message = Stream.concat(Stream.of(prefix + ": " + requestId), messages.stream())
				.collect(Collectors.joining("\n"));
		messages.clear();
		return message;
	}

	private record DelegatingChain(Interceptor.Chain delegate, Runnable onProceed) implements Interceptor.Chain {

		@Override
		public @NonNull Call call() {
			return delegate.call();
		}

		@Override
		public int connectTimeoutMillis() {
			return delegate.connectTimeoutMillis();
		}

		@Override
		public Connection connection() {
			return delegate.connection();
		}

		@Override
		public @NonNull Response proceed(@NonNull Request request) throws IOException {
			// The delegate has written its request lines by now, so they are logged before the
			// request is sent on.
			onProceed.run();
			return delegate.proceed(request);
		}

		@Override
		public int readTimeoutMillis() {
			return delegate.readTimeoutMillis();
		}

		@Override
		public @NonNull Request request() {
			return delegate.request();
		}

		@Override
		public Interceptor.@NonNull Chain withConnectTimeout(int timeout, @NonNull TimeUnit timeUnit) {
			// Timeout variants rewrap the derived chain so that proceeding on it still flushes the
			// request entry.
			return new DelegatingChain(delegate.withConnectTimeout(timeout, timeUnit), onProceed);
		}

		@Override
		public @NotNull
		Interceptor.Chain withReadTimeout(int timeout, @NonNull TimeUnit timeUnit) {
			return new DelegatingChain(delegate.withReadTimeout(timeout, timeUnit), onProceed);
		}

		@Override
		public @NotNull
		Interceptor.Chain withWriteTimeout(int timeout, @NonNull TimeUnit timeUnit) {
			return new DelegatingChain(delegate.withWriteTimeout(timeout, timeUnit), onProceed);
		}

		@Override
		public int writeTimeoutMillis() {
			return delegate.writeTimeoutMillis();
		}
	}

}
