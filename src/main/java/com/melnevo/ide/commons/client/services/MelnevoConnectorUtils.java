package com.melnevo.ide.commons.client.services;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.ide.commons.client.impl.MelnevoIdeServiceClientBase.ApiVersionMismatchException;
import com.melnevo.ide.commons.servers.EMelnevoServerState;

/** Utilities for talking to Melnevo servers. */
public class MelnevoConnectorUtils {

	/** The status that the clients give a call refused for an invalid license. */
	private static final int LICENSE_INVALID_STATUS = 597;

	/**
	 * Tells the server's state from a failed call: refused credentials mean not authenticated, a refused license an
	 * invalid license, an unsupported API version a mismatch, anything else an unreachable server. A failure that only
	 * gathers the failures of several attempts is judged by its first attempt.
	 */
	public static EMelnevoServerState deduceServerStateFromException(ServiceCallException exception) {
		Throwable[] attempts = exception.getSuppressed();
		if (exception.getStatusCode() == 0 && attempts.length > 0
				&& attempts[0] instanceof ServiceCallException firstAttempt) {
			return deduceServerStateFromException(firstAttempt);
		}
		if (exception instanceof ApiVersionMismatchException) {
			return EMelnevoServerState.API_VERSION_MISMATCH;
		}
		return switch (exception.getStatusCode()) {
		case 401, 403 -> EMelnevoServerState.NOT_AUTHENTICATED;
		case LICENSE_INVALID_STATUS -> EMelnevoServerState.LICENSE_INVALID;
		default -> EMelnevoServerState.UNREACHABLE;
		};
	}
}
