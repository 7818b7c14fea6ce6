package com.melnevo.core.authenticate;

import com.melnevo.core.authenticate.index.OAuthStateIndex;

import jakarta.ws.rs.ForbiddenException;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/** Creates and checks the state of single sign-on requests, which protects them against CSRF. */
public class OAuthStateUtils {

	/** Source of request ids. */
	private static final SecureRandom RANDOM = new SecureRandom();

	private OAuthStateUtils() {
		// static utility
	}

	/** Returns a new random request id. */
	public static String generateOAuthRequestId() {
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	/**
	 * Checks that the CSRF token (the id of a pending request) was created for the given SSO session and consumes it.
	 */
	public static void validateCsrfToken(@Nullable String csrfToken, String sessionId, OAuthStateIndex stateIndex)
			throws StorageException {
		if (csrfToken == null || !Objects.equals(stateIndex.validateAndConsume(csrfToken), sessionId)) {
			throw new ForbiddenException("Invalid or expired single sign-on request.");
		}
	}
}
