package com.melnevo.index.apple.idms.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.index.AccessTokenIndex;

import java.time.DateTimeException;
import java.time.Instant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Class for deserializing responses from Apple IDMS A3 authorized webservices.
 */
public record AppleA3Token(@JsonProperty String token) {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String INVALID_TOKEN_FORMAT_ERROR = "A3 token format incorrect. Not logging by default, as "
			+ "this is an authentication secret. Turn on debug logging for more information.";

	/**
	 * Apple IDMS Token are parsed as <code>A3 Token = <HMAC Token>:<nonce>:<Expiry
	 * Timestamp>:<Context Version></code>. Returns the expiry timestamp, which is
	 * given in epoch milliseconds.
	 */
	private Instant parseExpiryTimestamp() {
		// The whole token is split on every colon, so a value with more or fewer than three colons
		// fails the length check below rather than being misread.
		String[] parts = token.split(":");
		// This logs the raw token, an authentication secret, and is therefore kept at debug level
		// only.
		LOGGER.debug(
				"Parsing A3 token '{}' " + "with expected format 'A3 Token = <HMAC Token>:<nonce>:<Expiry Timestamp>:<Context Version>'", token);
		CCSMAssert.isTrue(parts.length == 4, INVALID_TOKEN_FORMAT_ERROR);
		String timestamp = parts[2];
		try {
			return Instant.ofEpochMilli(Long.parseLong(timestamp));
		} catch (NumberFormatException | DateTimeException e) {
			// A non-numeric or out-of-range timestamp surfaces as the same assertion error as a
			// wrong part count, without the token in the message.
			throw new AssertionError(INVALID_TOKEN_FORMAT_ERROR, e);
		}
	}

	public AccessTokenIndex.AccessToken toAccessToken() {
		return new AccessTokenIndex.AccessToken(this.token, this.parseExpiryTimestamp());
	}

	@Override
	@JsonProperty
	public String token() {
		return token;
	}
}
