package com.melnevo.index.repository.git;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import org.eclipse.jgit.transport.http.HttpConnection;
import org.eclipse.jgit.transport.http.JDKHttpConnection;
import org.eclipse.jgit.transport.http.JDKHttpConnectionFactory;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.function.ConsumerWithException;

/**
 * HTTP connection factory for JGit that records the "Retry-After" header of "429 Too Many Requests" responses, so that
 * the caller of a Git operation can respect the time the remote asked to wait. Recording happens per thread within
 * {@link #doWhileRecording(ConsumerWithException)}.
 */
public class RetryAfterRecorder extends JDKHttpConnectionFactory {

	/** The status code of "Too Many Requests" responses. */
	private static final int TOO_MANY_REQUESTS = 429;

	/** The recording of the current thread, if any. */
	private static final ThreadLocal<RetryAfterRecording> CURRENT_RECORDING = new ThreadLocal<>();

	/** Runs the action while recording the Retry-After times requested by remotes in the current thread. */
	public static <E extends Exception> void doWhileRecording(ConsumerWithException<RetryAfterRecording, E> action)
			throws E {
		RetryAfterRecording previous = CURRENT_RECORDING.get();
		RetryAfterRecording recording = new RetryAfterRecording();
		CURRENT_RECORDING.set(recording);
		try {
			action.accept(recording);
		} finally {
			CURRENT_RECORDING.set(previous);
		}
	}

	@Override
	public HttpConnection create(URL url) throws IOException {
		return new RecordingConnection(url);
	}

	@Override
	public HttpConnection create(URL url, Proxy proxy) throws IOException {
		return new RecordingConnection(url, proxy);
	}

	/** Parses the value of a Retry-After header (seconds or HTTP date), if valid. */
	static Optional<Instant> parseRetryAfter(@Nullable String value, Instant now) {
		if (value == null) {
			return Optional.empty();
		}
		String trimmed = value.trim();
		try {
			return Optional.of(now.plusSeconds(Long.parseLong(trimmed)));
		} catch (NumberFormatException e) {
			// not a number of seconds, so it must be a date
		}
		try {
			return Optional.of(ZonedDateTime.parse(trimmed, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
		} catch (DateTimeParseException e) {
			return Optional.empty();
		}
	}

	/** The latest time until which a remote asked to be spared further requests. */
	public static class RetryAfterRecording {

		private @Nullable Instant retryAfter;

		/** Returns the latest requested retry time, if any remote asked for one. */
		public synchronized Optional<Instant> getRetryAfter() {
			return Optional.ofNullable(retryAfter);
		}

		/** Records the given retry time, keeping the latest one. */
		private synchronized void record(Instant requestedRetryAfter) {
			if (retryAfter == null || requestedRetryAfter.isAfter(retryAfter)) {
				retryAfter = requestedRetryAfter;
			}
		}
	}

	/** A connection that records the Retry-After header of 429 responses. */
	private static class RecordingConnection extends JDKHttpConnection {

		private RecordingConnection(URL url) throws IOException {
			super(url);
		}

		private RecordingConnection(URL url, Proxy proxy) throws IOException {
			super(url, proxy);
		}

		@Override
		public int getResponseCode() throws IOException {
			int responseCode = super.getResponseCode();
			RetryAfterRecording recording = CURRENT_RECORDING.get();
			if (responseCode == TOO_MANY_REQUESTS && recording != null) {
				parseRetryAfter(getHeaderField("Retry-After"), Instant.now()).ifPresent(recording::record);
			}
			return responseCode;
		}
	}
}
