package com.melnevo.core.rest.client.cookie;

import java.net.URI;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class for parsing cookies. Cookies can be parsed in the format <code>[domain:]name=value</code>.
 */
public class CookieUtils {

	public static final String DESCRIPTOR_PARAMETER_NAME = "Cookies";

	public static final String DESCRIPTOR_PARAMETER_DESCRIPTION = "Pattern: (<domain>:)?<name>=<value>";

	public static final String COOKIES_PARAMETER = "cookies";

	/**
	 * Lazy groups let the first colon end the domain and the first '=' end the name, so "a:b=c=d"
	 * gives domain "a", name "b", value "c=d".
	 */
	private final static Pattern COOKIE_PATTERN = Pattern.compile("((.*?):)?(.*?)=(.*?)");

	/**
	 * Builds a list of cookies by the given <code>cookieStrings</code>
	 *
	 * @param uri - URI
	 * @param cookieStringList - list of cookie strings
	 * @return Returns a list of cookies
	 */
	public static List<Cookie> parseCookies(URI uri, List<String> cookieStringList) {
		CCSMAssert.isNotNull(uri, "URI is null");
		return CollectionUtils.map(cookieStringList, cookie -> parseCookie(uri, cookie));
	}

	/**
	 * Splits and validates a cookie which is provided as a string.
	 * <p>
	 * If the splitting of the cookie fails due to invalid format, an exception is thrown.
	 */
	public static Cookie parseCookie(URI uri, String cookieString) {
		// matches() needs the whole string, so a string without '=' is rejected.
		Matcher matcher = COOKIE_PATTERN.matcher(cookieString);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Cookie string cannot be parsed: " + cookieString);
		}

		// Group 2 is null when no "domain:" prefix was given.
		String domain = determineDomain(matcher.group(2), uri);
		String name = matcher.group(3);
		String value = matcher.group(4);

		return new Cookie(name, value, domain);
	}

	private static String determineDomain(String matchedDomain, URI uri) {
		if (matchedDomain != null) {
			// A leading dot is stripped, so ".example.com" becomes "example.com".
			return StringUtils.stripPrefix(matchedDomain, ".");
		}

		// Without an explicit domain the URI host is used; a URI without a host requires one.
		if (uri.getHost() != null) {
			return uri.getHost();
		}

		throw new IllegalArgumentException(
				"The domain for the cookie cannot be retrieved from the URL. Therefore, the cookie domain must be specified.");
	}
}
