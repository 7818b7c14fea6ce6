package com.melnevo.ide.commons.client.impl;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.ide.commons.client.IIdeServiceClient;
import com.melnevo.index.admin.ServerDetails;
import com.melnevo.service.version.ServiceApiInfo;

import java.io.Serial;
import java.util.function.Function;

import org.apache.http.impl.client.CloseableHttpClient;
import org.solmerio.lib.commons.version.Version;

/**
 * Base of the clients for one API version each. A client can only be created for a server whose API range (from its
 * minimum supported to its current version, numbered major * 10 + minor, e.g. 65 for 6.5) contains the client's
 * version.
 */
public abstract class MelnevoIdeServiceClientBase implements IIdeServiceClient {

	/** The server. */
	protected final ServerDetails server;

	/** Builds the HTTP clients for the calls. */
	private final Function<ServerDetails, CloseableHttpClient> httpClientConstructor;

	/**
	 * Constructor.
	 *
	 * @throws ApiVersionMismatchException if the server does not support the client's API version
	 */
	protected MelnevoIdeServiceClientBase(ServerDetails server,
			Function<ServerDetails, CloseableHttpClient> httpClientConstructor, ServiceApiInfo serviceApiInfo)
			throws ServiceCallException {
		this.server = server;
		this.httpClientConstructor = httpClientConstructor;
		Version usedVersion = getUsedApiVersion();
		int usedVersionNumber = usedVersion.getMajor() * 10 + usedVersion.getMinor();
		if (usedVersionNumber < serviceApiInfo.getMinSupportedApiVersion()
				|| usedVersionNumber > serviceApiInfo.getApiVersion()) {
			throw new ApiVersionMismatchException(String.format(
					"Server %s supports API versions %d to %d, not %s", server.getUrl(),
					serviceApiInfo.getMinSupportedApiVersion(), serviceApiInfo.getApiVersion(), usedVersion));
		}
	}

	/** Returns the API version the client speaks. */
	protected abstract Version getUsedApiVersion();

	/** Returns a new HTTP client for one call; the call closes it. */
	protected CloseableHttpClient getHttpClient() {
		return httpClientConstructor.apply(server);
	}

	/** Signals that the server does not support the API version of a client. */
	public static class ApiVersionMismatchException extends ServiceCallException {

		@Serial
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public ApiVersionMismatchException(String message) {
			super(message);
		}
	}
}
