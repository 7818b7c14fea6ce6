package com.melnevo.service.framework.logging;

import com.melnevo.core.rest.EHttpMethod;

import java.net.URI;

/** Information about a single incoming request. */
public interface IRequestInfo {

	/** The HTTP method of this request. */
	EHttpMethod httpMethod();

	/** The {@link URI} of this request. */
	URI requestUri();

	/** A unique identifier for this request. */
	String requestId();

	/**
	 * The username of the user associated with this request (or the username that the IP address was mapped to) or
	 * {@code null} if no user is associated with this request.
	 */
	String username();

	/**
	 * The IP address of the host that issued this request, or {@code null} if no IP address is available for this
	 * request.
	 */
	String ipAddress();

	/**
	 * The value of the {@code User-Agent} header field of this request, or {@code null} if no {@code User-Agent} header
	 * is defined for this request.
	 */
	String userAgent();

	/**
	 * The time that elapsed between the start of this request's processing and now, in nanoseconds.
	 */
	long timeSinceRequestStartInNanoseconds();

}
