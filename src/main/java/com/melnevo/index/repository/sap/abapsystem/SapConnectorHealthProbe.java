/*
 * Performs one authenticated HTTP GET against a health endpoint and returns its status code, body
 * text and reason phrase. fetch opens the connection, applies the timeouts, sends the given
 * Authorization header unchanged and picks the body stream by status. readResponseBody decodes
 * that stream as UTF-8 and closes it, and fetch always disconnects in its finally block.
 */
package com.melnevo.index.repository.sap.abapsystem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

public final class SapConnectorHealthProbe {

	/** A normalized response returned by the SAP Connector health endpoints. */
	public record HealthProbeResponse(int statusCode, String body, String reasonPhrase) {
	}

	/** Fetches a health endpoint using {@link HttpURLConnection}. */
	public static HealthProbeResponse fetch(String url, String basicAuthenticationHeader, int connectTimeoutMilliseconds, int readTimeoutMilliseconds) throws IOException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
			// A timeout of zero or below leaves the connection's default in place; for example,
			// passing 0 does not set anything.
			if (connectTimeoutMilliseconds > 0) {
				connection.setConnectTimeout(connectTimeoutMilliseconds);
			}
			if (readTimeoutMilliseconds > 0) {
				connection.setReadTimeout(readTimeoutMilliseconds);
			}

			connection.setRequestMethod("GET");
			connection.setRequestProperty("Authorization", basicAuthenticationHeader);

			int statusCode = connection.getResponseCode();
			InputStream bodyStream;
			// HttpURLConnection throws on getInputStream for 400 and above, so those bodies are
			// read from the error stream.
			if (statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
				bodyStream = connection.getInputStream();
			} else {
				bodyStream = connection.getErrorStream();
			}
			return new HealthProbeResponse(statusCode, readResponseBody(bodyStream), connection.getResponseMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String readResponseBody(@Nullable InputStream inputStream) throws IOException {
		// The error stream can be null when the server sent no body; this yields an empty body
		// instead of an exception.
		if (inputStream == null) {
			return "";
		}

		try (inputStream) {
			return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private SapConnectorHealthProbe() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
