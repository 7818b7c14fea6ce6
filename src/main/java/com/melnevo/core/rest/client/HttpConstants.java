/*
 * Holds request header strings: a bare header name, and full "Name: value" lines built by joining
 * a prefix with a media type.
 */
package com.melnevo.core.rest.client;

/**
 * Provides constants that are commonly used in RequestHeaders
 */
public class HttpConstants {
	/**
	 * No colon or value here, so it can be passed as a header name, as the redirect interceptor
	 * does when removing it.
	 */
	public static final String AUTHORIZATION_HEADER_NAME = "Authorization";

	public static final String ACCEPT_HEADER_PREFIX = "Accept: ";
	public static final String CONTENT_TYPE_HEADER_PREFIX = "Content-Type: ";

	/**
	 * Joins the prefix with the type, giving "Content-Type: application/json".
	 */
	public static final String CONTENT_TYPE_JSON_HEADER = CONTENT_TYPE_HEADER_PREFIX + "application/json";
	public static final String CONTENT_TYPE_PLAIN_TEXT_HEADER = CONTENT_TYPE_HEADER_PREFIX + "text/plain";

	public static final String ACCEPT_JSON_HEADER = ACCEPT_HEADER_PREFIX + "application/json";
	public static final String ACCEPT_PLAIN_TEXT_HEADER = ACCEPT_HEADER_PREFIX + "text/plain";
	public static final String ACCEPT_HTML_HEADER = ACCEPT_HEADER_PREFIX + "text/html";
}
