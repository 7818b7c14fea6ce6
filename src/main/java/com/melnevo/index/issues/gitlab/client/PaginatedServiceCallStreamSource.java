package com.melnevo.index.issues.gitlab.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.RestClientUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.stream.IIteratorWithException;
import org.solmerio.engine.core.stream.IStreamSource;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Source of the elements of a paginated REST result. The first page comes from the initial call; each further page
 * is fetched with the URL of the "next" relation of the previous response's {@code Link} header, only once the
 * elements of the previous page are consumed.
 */
public class PaginatedServiceCallStreamSource<T> implements IStreamSource<T, ServiceCallException> {

	/** Matches one entry of a {@code Link} header, e.g. {@code <https://host/page2>; rel="next"}. */
	private static final Pattern LINK_PATTERN = Pattern.compile("<([^>]*)>\\s*;\\s*rel=\"([^\"]*)\"");

	private final Call<? extends Iterable<T>> initialRequest;

	private final Function<String, Call<? extends Iterable<T>>> followupRequest;

	/**
	 * Constructor.
	 *
	 * @param initialRequest
	 *            the call for the first page (cloned for each pass over the elements)
	 * @param followupRequest
	 *            creates the call for a further page from its full URL
	 */
	public PaginatedServiceCallStreamSource(Call<? extends Iterable<T>> initialRequest,
			Function<String, Call<? extends Iterable<T>>> followupRequest) {
		this.initialRequest = initialRequest;
		this.followupRequest = followupRequest;
	}

	/** {@inheritDoc} */
	@Override
	public IIteratorWithException<T, ServiceCallException> iterator() {
		return new IIteratorWithException<>() {

			private @Nullable Call<? extends Iterable<T>> nextCall = initialRequest.clone();

			private Iterator<T> page = Collections.emptyIterator();

			@Override
			public boolean hasNext() throws ServiceCallException {
				while (!page.hasNext() && nextCall != null) {
					page = fetchPage();
				}
				return page.hasNext();
			}

			@Override
			public T next() throws ServiceCallException {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return page.next();
			}

			@Override
			public void close() {
				nextCall = null;
			}

			/** Executes the next call, remembers the call of the page after it and returns the page's elements. */
			private Iterator<T> fetchPage() throws ServiceCallException {
				Call<? extends Iterable<T>> call = nextCall;
				Response<? extends Iterable<T>> response = RestClientUtils.executeRaw(call);
				if (!response.isSuccessful()) {
					throw new ServiceCallException(call.request().url().uri(), response.message(), response.code(),
							RestClientUtils.getErrorBodyAsString(response));
				}
				String nextLink = extractNextLink(response.headers().get("Link"));
				nextCall = nextLink == null ? null : followupRequest.apply(nextLink);
				Iterable<T> body = response.body();
				if (body == null) {
					return Collections.emptyIterator();
				}
				return body.iterator();
			}
		};
	}

	/** Returns the URL of the "next" relation of the given {@code Link} header, or <code>null</code>. */
	private static @Nullable String extractNextLink(@Nullable String linkHeader) {
		if (linkHeader == null) {
			return null;
		}
		Matcher matcher = LINK_PATTERN.matcher(linkHeader);
		while (matcher.find()) {
			if ("next".equals(matcher.group(2))) {
				return matcher.group(1);
			}
		}
		return null;
	}
}
