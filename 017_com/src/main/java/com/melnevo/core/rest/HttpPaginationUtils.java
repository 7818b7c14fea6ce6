package com.melnevo.core.rest;

import com.google.common.annotations.VisibleForTesting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Common implementation details when working with paged REST services
 */
public class HttpPaginationUtils {

	private static final Pattern LINK_HEADER_PARSE_PATTERN = Pattern.compile("<(.*?)>;\\s*rel=\"(.*?)\"");

	/**
	 * @see #extractNextLink(String)
	 */
	public static String extractNextLink(HttpResponse httpResponse) {
		Header linkHeader = httpResponse.getFirstHeader("Link");
		if (linkHeader == null) {
			return null;
		}
		return extractNextLink(linkHeader.getValue());
	}

	/**
	 * Navigation between pages is done through links passed in the `Link` HTTP header.
	 * This method returns the URL of the link with the `rel` parameter `next`, or null if there is none.
	 */
	@VisibleForTesting
	static String extractNextLink(String linkHeader) {
		String[] rawLinks = linkHeader.split(",");
		for (String link : rawLinks) {
			Matcher matcher = LINK_HEADER_PARSE_PATTERN.matcher(link);
			if (matcher.find() && "next".equals(matcher.group(2))) {
				return matcher.group(1);
			}
		}
		return null;
	}

}
