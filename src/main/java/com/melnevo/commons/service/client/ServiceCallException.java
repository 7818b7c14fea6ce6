package com.melnevo.commons.service.client;

import java.io.Serial;
import java.net.URI;

import org.jspecify.annotations.Nullable;

/**
 * Signals that a call to a remote service failed. If the server answered, the exception holds the called URI, the
 * HTTP status code and message and the body of the response; otherwise the status code is 0.
 */
public class ServiceCallException extends Exception {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The called URI, if known. */
	private final @Nullable URI uri;

	/** The status message of the response, if any. */
	private final @Nullable String statusMessage;

	/** The HTTP status code of the response, or 0 if there was none. */
	private final int statusCode;

	/** The body of the response, if any. */
	private final @Nullable String responseBody;

	/** Constructor for failures without a response. */
	public ServiceCallException(String message) {
		this(message, null);
	}

	/** Constructor for failures without a response. */
	public ServiceCallException(Throwable cause) {
		this(cause.getMessage(), cause);
	}

	/**
	 * Constructor for failures without a response of their own; the response of a service call failure among the
	 * causes (e.g. one thrown by an HTTP client's interceptor) is kept.
	 */
	public ServiceCallException(String message, @Nullable Throwable cause) {
		super(message, cause);
		ServiceCallException failedCall = findFailedCall(cause);
		this.uri = failedCall == null ? null : failedCall.uri;
		this.statusMessage = failedCall == null ? null : failedCall.statusMessage;
		this.statusCode = failedCall == null ? 0 : failedCall.statusCode;
		this.responseBody = failedCall == null ? null : failedCall.responseBody;
	}

	/** Returns the first service call failure with a response among the causes, if any. */
	private static @Nullable ServiceCallException findFailedCall(@Nullable Throwable cause) {
		for (Throwable current = cause; current != null; current = current.getCause()) {
			if (current instanceof ServiceCallException failedCall && failedCall.statusCode != 0) {
				return failedCall;
			}
		}
		return null;
	}

	/** Constructor for a failed response of the server. */
	public ServiceCallException(@Nullable URI uri, @Nullable String statusMessage, int statusCode,
			@Nullable String responseBody) {
		super("Service call to " + uri + " failed with status " + statusCode + " (" + statusMessage + ")"
				+ (responseBody == null || responseBody.isEmpty() ? "" : ": " + responseBody));
		this.uri = uri;
		this.statusMessage = statusMessage;
		this.statusCode = statusCode;
		this.responseBody = responseBody;
	}

	/** Returns the called URI, if known. */
	public @Nullable URI getUri() {
		return uri;
	}

	/** Returns the status message of the response, if any. */
	public @Nullable String getStatusMessage() {
		return statusMessage;
	}

	/** Returns the HTTP status code of the response, or 0 if there was none. */
	public int getStatusCode() {
		return statusCode;
	}

	/** Returns the body of the response, if any. */
	public @Nullable String getResponseBody() {
		return responseBody;
	}

	/** Returns whether the server answered with status 404 (not found). */
	public boolean isHttp404() {
		return statusCode == 404;
	}

	/**
	 * Returns the body the failed request got back from the server (the error description), or an empty string if
	 * there was none.
	 */
	public String getRequestBody() {
		if (responseBody == null) {
			return "";
		}
		return responseBody;
	}
}
