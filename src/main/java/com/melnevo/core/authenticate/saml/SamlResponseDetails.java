package com.melnevo.core.authenticate.saml;

import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The properties of a SAML response that are checked besides its signature: the request it answers, where it is meant
 * to be delivered, for whom, and when it is valid.
 */
public record SamlResponseDetails(@Nullable String inResponseTo, @Nullable String destination,
		@Nullable String recipient, List<String> audiences, @Nullable Instant notBefore,
		@Nullable Instant notOnOrAfter, @Nullable Instant subjectConfirmationNotOnOrAfter) {
}
