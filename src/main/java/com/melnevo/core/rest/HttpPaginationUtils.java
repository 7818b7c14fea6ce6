package com.melnevo.core.rest;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.Retrofit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Common implementation details when working with paged REST services
 */
public class HttpPaginationUtils {

	private static final Pattern LINK_HEADER_PARSE_PATTERN = Pattern.compile("<(.*?)>;\\s*rel=\"(.*?)\"");

	/**
	 * Executes the first call and then the calls for the pages that the `Link` header of each response names as
	 * `next`, and returns the items of all pages in page order.
	 *
	 * @param firstPageCall
	 *            creates the call for the first page.
	 * @param nextPageCall
	 *            creates the call for a page from its URL.
	 */
	public static <T> List<T> executeGetWithLinkHeaderPagination(Supplier<Call<T[]>> firstPageCall,
			Function<String, Call<T[]>> nextPageCall) throws ServiceCallException {
		return executeGetWithLinkHeaderPagination(firstPageCall, nextPageCall, Arrays::asList);
	}

	/**
	 * Like {@link #executeGetWithLinkHeaderPagination(Supplier, Function)} for pages whose body is a wrapper object:
	 * the given function takes the items out of each page.
	 */
	public static <P, T> List<T> executeGetWithLinkHeaderPagination(Supplier<Call<P>> firstPageCall,
			Function<String, Call<P>> nextPageCall, Function<P, ? extends Collection<T>> unpackPage)
			throws ServiceCallException {
		List<T> result = new ArrayList<>();
		Call<P> call = firstPageCall.get();
		while (call != null) {
			Response<P> response = Retrofit.executeSuccessfully(call);
			P page = response.body();
			if (page != null) {
				result.addAll(unpackPage.apply(page));
			}
			String linkHeader = response.headers().get("Link");
			String nextLink = null;
			if (linkHeader != null) {
				nextLink = extractNextLink(linkHeader);
			}
			call = nextLink == null ? null : nextPageCall.apply(nextLink);
		}
		return result;
	}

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
