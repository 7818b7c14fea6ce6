package com.melnevo.ide.commons.util;

import java.net.URI;

/** Utilities for {@link URI}s. */
public class UriUtils {

	/**
	 * Returns the given URI with a path ending in a slash, so that resolving a relative reference against it appends
	 * to the path. For example, "http://host/ts" becomes "http://host/ts/"; query and fragment are kept.
	 */
	public static URI ensurePathHasTrailingSlash(URI uri) {
		String path = uri.getRawPath();
		if (uri.isOpaque() || path.endsWith("/")) {
			return uri;
		}
		StringBuilder result = new StringBuilder();
		if (uri.getScheme() != null) {
			result.append(uri.getScheme()).append(':');
		}
		if (uri.getRawAuthority() != null) {
			result.append("//").append(uri.getRawAuthority());
		}
		result.append(path).append('/');
		if (uri.getRawQuery() != null) {
			result.append('?').append(uri.getRawQuery());
		}
		if (uri.getRawFragment() != null) {
			result.append('#').append(uri.getRawFragment());
		}
		return URI.create(result.toString());
	}
}
