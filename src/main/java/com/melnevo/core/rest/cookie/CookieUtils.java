package com.melnevo.core.rest.cookie;

import java.net.URI;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Utility methods for dealing with cookies.
 */
public class CookieUtils {

	/** Name for the parameter that can be used to pass cookies to connectors. */
	public static final String DESCRIPTOR_PARAMETER_NAME = "Cookies";

	/** Description for the parameter that can be used to pass cookies to connectors. */
	public static final String DESCRIPTOR_PARAMETER_DESCRIPTION = "Pattern: (<domain>:)?<name>=<value>";

	/** Configuration key for cookies. */
	public static final String COOKIES_PARAMETER = "cookies";

	/** Cookie entry pattern */
	private static final Pattern COOKIE_PATTERN = Pattern.compile("((.*?):)?(.*?)=(.*?)");

	/**
	 * @param url
	 * 		URL for which the cookie is.
	 * @param cookieStringList
	 * 		String representation of the cookie
	 * @return The list of parsed cookies.
	 * @throws IllegalArgumentException
	 * 		if the {@link #COOKIE_PATTERN} does not match one {@link String} in cookieList or if the
	 * 		domain cannot be retrieved from the url
	 */
	public static List<Cookie> parseCookies(URI url, List<String> cookieStringList) {
		CCSMAssert.isNotNull(url, "URI is null");
		// Each entry is parsed on its own, so a single malformed entry fails the whole list.
		return CollectionUtils.map(cookieStringList, cookie -> parseCookie(url, cookie));
	}

	/**
	 * @param url
	 * 		URL for which the cookie is.
	 * @param cookieString
	 * 		String representation of the cookie
	 * @return The parsed cookie.
	 * @throws IllegalArgumentException
	 * 		if the {@link #COOKIE_PATTERN} does not match the cookieString or if the
	 * 		domain cannot be retrieved from the url
	 */
	public static Cookie parseCookie(URI url, String cookieString) {
		// matches() requires the whole string to fit; the lazy groups make the first colon end the
		// domain and the first equals sign end the name, so "a=b=c" gives name "a" and value
		// "b=c".
		Matcher matcher = COOKIE_PATTERN.matcher(cookieString);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Cookie string cannot be parsed: " + cookieString);
		}

		// Group 2 is null when no "domain:" prefix is given, which makes the URL host the
		// fallback.
		String domain = determineDomain(matcher.group(2), url);
		String name = matcher.group(3);
		String value = matcher.group(4);

		return new Cookie(name, value, domain);
	}

	private static String determineDomain(String matchedDomain, URI url) {
		if (matchedDomain != null) {
			return matchedDomain;
		} else if (url.getHost() != null) {
			return "." + url.getHost();
		} else {
			// A URI without a host, such as a relative or opaque one, leaves no domain to derive.
			throw new IllegalArgumentException(
					"The domain for the cookie cannot be retrieved from the URL. Therefore, the cookie domain must be specified.");
		}
	}
}
