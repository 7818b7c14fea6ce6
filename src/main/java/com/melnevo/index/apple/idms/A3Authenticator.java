package com.melnevo.index.apple.idms;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.option.server.ServerOptionIndex;

/**
 * Authenticates Melnevo with A3 tokens at Apple services (e.g. Radar) for a configured A3 option; the tokens come from
 * the {@link A3AuthenticationHelper}.
 */
public final class A3Authenticator {

	private final A3AuthenticationHelper helper;

	private A3Authenticator(A3AuthenticationHelper helper) {
		this.helper = helper;
	}

	/**
	 * Creates the authenticator for the A3 option with the given identifier.
	 *
	 * @throws StorageException
	 *             if the A3 or IdMS options cannot be loaded or are invalid
	 */
	public static A3Authenticator create(AccessTokenIndex accessTokenIndex, ServerOptionIndex serverOptionIndex,
			@Nullable String appleA3MultiOptionIdentifier) throws StorageException {
		try {
			return new A3Authenticator(A3AuthenticationHelper.getA3AuthenticationHelper(accessTokenIndex,
					serverOptionIndex, appleA3MultiOptionIdentifier));
		} catch (ConnectorValidationException e) {
			throw new StorageException(e.getMessage(), e);
		}
	}

	/** Returns a valid A3 token, cached or newly requested. */
	public String requestA3Token() throws ServiceCallException, StorageException {
		return helper.requestA3Token();
	}

	/** Returns the IdMS application ID of Melnevo in the configured environment. */
	public long getMelnevoAppleIdmsAppId() {
		return helper.getMelnevoAppleIdmsAppId();
	}

	/** Returns the IdMS person ID the A3 tokens are requested for. */
	public @Nullable String getA3IdmsPersonId() {
		return helper.getA3AuthOption().personId;
	}

	/** Returns the base URL of the Radar services. */
	public String getRadarBaseUrl() {
		return helper.getRadarBaseUrl();
	}
}
