package com.melnevo.service.framework.security;

import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods and constants for managing custom security settings.
 */
public final class SecuritySettingsUtils {

	/** Header carrying an additionally allowed CSP script source. */
	public static final String ALLOWED_SCRIPT_HASH_HEADER = "X-ALLOWED-CSP-SCRIPT-HASH";

	/**
	 * Allows a script with the given {@code allowedScriptCode} to be evaluated.
	 */
	public static void allowScript(Response.ResponseBuilder builder, String allowedScriptCode)
			throws NoSuchAlgorithmException {
		builder.header(ALLOWED_SCRIPT_HASH_HEADER, generateCSPHash(allowedScriptCode));
	}

	/**
	 * Allows the use of 'unsafe-eval'
	 */
	public static void allowUnsafeEval(Response.ResponseBuilder builder) {
		// Uses the same header as allowScript, so a response carrying both has two values under
		// one header name.
		builder.header(ALLOWED_SCRIPT_HASH_HEADER, "'unsafe-eval'");
	}

	/** Generates a CSP hash for the given {@code script}. */
	private static String generateCSPHash(String script) throws NoSuchAlgorithmException {
		byte[] bytes = script.getBytes(StandardCharsets.UTF_8);

		MessageDigest digestInstance = MessageDigest.getInstance("SHA-256");
		byte[] digestBytes = digestInstance.digest(bytes);
		// The MIME encoder inserts a line break every 76 characters; a SHA-256 digest is 32 bytes,
		// which gives 44 characters, so it stays on one line.
		String rawHash = Base64.getMimeEncoder().encodeToString(digestBytes);
		// Yields a CSP source expression such as 'sha256-<44 base64 chars>', quotes included.
		return String.format("'sha256-%s'", rawHash);
	}

	private SecuritySettingsUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
