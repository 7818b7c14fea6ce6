package com.melnevo.core.tfs;

import com.melnevo.core.rest.client.Retrofit;

import javax.net.ssl.SSLContext;

import org.jspecify.annotations.Nullable;

/**
 * Holds the settings of the application for connections to TFS / Azure DevOps servers and applies them to the HTTP
 * clients of {@link TfsConnection}s.
 */
public final class MelnevoTfsConnectionAdvisor {

	/** The SSL context (e.g. with the trust store of the application), or null for the default one. */
	private static volatile @Nullable SSLContext sslContext;

	/** The read timeout of requests in seconds. */
	private static final long READ_TIMEOUT_SECONDS = 300;

	private MelnevoTfsConnectionAdvisor() {
		// static only
	}

	/** Sets the SSL context used for HTTPS connections to TFS servers created afterwards. */
	public static void overwriteSslContext(SSLContext customSslContext) {
		sslContext = customSslContext;
	}

	/** Returns the SSL context for TFS connections, or null for the default one. */
	public static @Nullable SSLContext getSslContext() {
		return sslContext;
	}

	/** Applies the settings to the builder of the HTTP client of a connection. */
	public static Retrofit.Builder advise(Retrofit.Builder builder) {
		SSLContext context = sslContext;
		if (context != null) {
			builder.withSslContext(context);
		}
		return builder.withReadTimeout(READ_TIMEOUT_SECONDS);
	}
}
