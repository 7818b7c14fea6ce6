package com.melnevo.core.authenticate.saml;

import java.time.Duration;
import java.time.Instant;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/** Checks that a SAML response is meant for this service provider and still valid. */
public final class SamlResponseValidator {

	/** The tolerated difference between the clocks of identity provider and Melnevo. */
	private static final Duration CLOCK_SKEW = Duration.ofMinutes(3);

	private SamlResponseValidator() {
		// static only
	}

	/**
	 * Checks destination and recipient (if given) against the expected assertion consumer service URL and the validity
	 * times of the response.
	 *
	 * @throws SamlResponseValidationException
	 *             if a check fails.
	 */
	public static void validate(SamlResponseDetails details, String expectedAcsUrl) {
		checkUrl("Destination", details.destination(), expectedAcsUrl);
		checkUrl("Recipient", details.recipient(), expectedAcsUrl);
		Instant now = Instant.now();
		if (details.notBefore() != null && now.plus(CLOCK_SKEW).isBefore(details.notBefore())) {
			throw new SamlResponseValidationException("The SAML assertion is not yet valid.");
		}
		if (details.notOnOrAfter() != null && !now.minus(CLOCK_SKEW).isBefore(details.notOnOrAfter())) {
			throw new SamlResponseValidationException("The SAML assertion has expired.");
		}
		if (details.subjectConfirmationNotOnOrAfter() != null
				&& !now.minus(CLOCK_SKEW).isBefore(details.subjectConfirmationNotOnOrAfter())) {
			throw new SamlResponseValidationException("The SAML subject confirmation has expired.");
		}
	}

	/** Checks that the URL (if given) is the expected one (ignoring a trailing slash). */
	private static void checkUrl(String name, @Nullable String actual, String expected) {
		if (StringUtils.isEmpty(actual)) {
			return;
		}
		if (!StringUtils.stripSuffix(actual, "/").equals(StringUtils.stripSuffix(expected, "/"))) {
			throw new SamlResponseValidationException(
					name + " of the SAML response is " + actual + ", but expected " + expected);
		}
	}
}
