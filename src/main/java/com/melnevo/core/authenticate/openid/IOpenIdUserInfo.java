package com.melnevo.core.authenticate.openid;

import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** The claims about a user that the userinfo endpoint of an OpenID Connect provider returned. */
public interface IOpenIdUserInfo {

	/** User info of a provider without (configured) userinfo endpoint. */
	IOpenIdUserInfo EMPTY = new StandardOpenIdUserInfo(Map.of());

	/** All claims returned. */
	Map<String, Object> claims();

	/** Returns the claim with the given name as string, if present. */
	default Optional<String> getStringClaim(String name) {
		Object value = claims().get(name);
		if (value == null) {
			return Optional.empty();
		}
		String string = value.toString();
		if (string.isBlank()) {
			return Optional.empty();
		}
		return Optional.of(string);
	}

	/** The e-mail address ({@code email}). */
	default @Nullable String email() {
		return getStringClaim("email").orElse(null);
	}

	/** The given name ({@code given_name}). */
	default @Nullable String givenName() {
		return getStringClaim("given_name").orElse(null);
	}

	/** The family name ({@code family_name}). */
	default @Nullable String familyName() {
		return getStringClaim("family_name").orElse(null);
	}

	/** The full name ({@code name}). */
	default @Nullable String name() {
		return getStringClaim("name").orElse(null);
	}

	/** User info as returned by a standard userinfo endpoint. */
	record StandardOpenIdUserInfo(Map<String, Object> claims) implements IOpenIdUserInfo {
	}
}
