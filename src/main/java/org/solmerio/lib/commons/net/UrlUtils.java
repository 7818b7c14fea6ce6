package org.solmerio.lib.commons.net;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;

import com.google.common.net.UrlEscapers;

/** Utility methods for encoding, decoding and parsing URLs. */
public final class UrlUtils {

	/** Characters that may appear unencoded in a URI (besides letters and digits), including '%'. */
	private static final String URI_CHARACTERS = "-._~:/?#[]@!$&'()*+,;=%";

	private UrlUtils() {
		// utility class
	}

	/** Percent-encodes the text as a single path segment (also encoding slashes). */
	public static String encodePathSegment(String segment) {
		return UrlEscapers.urlPathSegmentEscaper().escape(segment);
	}

	/** Encodes the text as value of a query parameter (form encoding, spaces as '+'). */
	public static String encodeQueryParameter(String value) {
		return UrlEscapers.urlFormParameterEscaper().escape(value);
	}

	/** Decodes a URL-encoded UTF-8 text (null stays null). */
	public static @Nullable String decodeFromUtf8(@Nullable String encoded) {
		if (encoded == null) {
			return null;
		}
		return URLDecoder.decode(encoded, StandardCharsets.UTF_8);
	}

	/** Parses the URI. */
	public static URI parseUri(String uri) throws URISyntaxException {
		return new URI(uri);
	}

	/**
	 * Percent-encodes all characters that may not appear in a URI (e.g. spaces or non-ASCII characters), so that
	 * {@link #parseUri(String)} can parse the result; characters with a meaning in URIs are kept.
	 */
	public static String ensureParseable(String uri) {
		StringBuilder result = new StringBuilder(uri.length());
		for (byte b : uri.trim().getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if (c < 0x80 && (Character.isLetterOrDigit(c) || URI_CHARACTERS.indexOf(c) >= 0)) {
				result.append(c);
			} else {
				result.append('%').append(String.format("%02X", b & 0xff));
			}
		}
		return result.toString();
	}
}
