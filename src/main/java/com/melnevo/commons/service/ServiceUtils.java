package com.melnevo.commons.service;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Helpers for values that services put into or read from URLs.
 */
public class ServiceUtils {

	/** Characters that may not occur in identifiers (nor, in ids, the slash), since ids are URL path segments. */
	private static final String INVALID_IDENTIFIER_CHARACTERS = "\\?#%&;\"<>|";

	private ServiceUtils() {
		// static utility
	}

	/**
	 * Returns an error message naming the identifier if it contains characters that can't be used in URLs (or
	 * control characters), otherwise empty. A slash is refused only in ids (an identifier name ending in "id"), which
	 * are URL path segments; names and patterns may hold it, e.g. a GitHub project's name "owner/repository".
	 */
	public static Optional<String> getErrorMessageForInvalidIdentifiers(@Nullable String identifier,
			String identifierName) {
		if (identifier == null) {
			return Optional.empty();
		}
		StringBuilder invalid = new StringBuilder();
		boolean isId = identifierName.toLowerCase(Locale.ROOT).endsWith("id");
		identifier.chars().filter(c -> INVALID_IDENTIFIER_CHARACTERS.indexOf(c) >= 0 || Character.isISOControl(c)
				|| (c == '/' && isId)).distinct().forEach(c -> invalid.append((char) c));
		if (invalid.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(identifierName + " '" + identifier + "' contains invalid characters: " + invalid);
	}

	/**
	 * Returns whether the given string is an absolute URI with scheme and host, such as a server address, or a file URI
	 * (e.g. of a local repository).
	 */
	public static boolean isValidServerAddress(@Nullable String address) {
		if (address == null) {
			return false;
		}
		try {
			URI uri = new URI(address.trim());
			return uri.getScheme() != null && (uri.getHost() != null || "file".equalsIgnoreCase(uri.getScheme()));
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/** Encodes the given value for use as a single URL path segment. */
	public static String encodePathSegment(String segment) {
		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
