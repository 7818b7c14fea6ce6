package com.melnevo.ide.commons.util;

import java.net.URI;
import java.net.URISyntaxException;

/** Converts file system paths into the path part of URIs. */
public class UriPathUtils {

	/**
	 * Converts a relative file system path (with '/' or '\' as separator) into a relative URI path with escaped
	 * characters, e.g. "my dir/a.txt" becomes "my%20dir/a.txt". A first segment containing a colon is prefixed with
	 * "./" so that it cannot be read as a URI scheme.
	 */
	public static String toRelativeUriPath(String path) {
		String uriPath = escape("/" + path.replace('\\', '/')).substring(1);
		int firstSlash = uriPath.indexOf('/');
		String firstSegment = firstSlash < 0 ? uriPath : uriPath.substring(0, firstSlash);
		if (firstSegment.contains(":")) {
			return "./" + uriPath;
		}
		return uriPath;
	}

	/**
	 * Converts an absolute file system path into an absolute URI path with escaped characters, e.g. "/home/a b"
	 * becomes "/home/a%20b" and "C:\x" becomes "/C:/x".
	 */
	public static String toAbsoluteUriPath(String path) {
		String slashed = path.replace('\\', '/');
		if (!slashed.startsWith("/")) {
			slashed = "/" + slashed;
		}
		return escape(slashed);
	}

	/** Escapes an absolute path (starting with '/', so that no part of it can be read as a scheme). */
	private static String escape(String path) {
		try {
			return new URI(null, null, path, null).getRawPath();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid path: " + path, e);
		}
	}
}
