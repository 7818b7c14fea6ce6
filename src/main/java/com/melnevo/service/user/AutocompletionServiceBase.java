package com.melnevo.service.user;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.rest.EHttpMethod;

/**
 * Base of the older-framework services that suggest completions for a search term (parameter
 * {@value #TOKEN_PARAMETER}): the elements whose text ({@link String#valueOf(Object)}) contains the term, ignoring
 * case, are handed to the subclass, which turns at most {@value #MAX_MATCHES_PARAMETER} (default
 * {@value #DEFAULT_MAX_MATCHES}) of them into suggestions.
 *
 * @param <T>
 *            the type of the elements to complete
 */
public abstract class AutocompletionServiceBase<T> extends SolmeRioServiceBase {

	/** The parameter holding the search term. */
	public static final String TOKEN_PARAMETER = "token";

	/** The parameter holding the maximal number of suggestions. */
	public static final String MAX_MATCHES_PARAMETER = "max_matches";

	/** The maximal number of suggestions if none is given. */
	public static final int DEFAULT_MAX_MATCHES = 50;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		String term = StringUtils.emptyIfNull(query.getStringParameter(TOKEN_PARAMETER)).toLowerCase(Locale.ROOT);
		int maxResults = query.getIntParameter(MAX_MATCHES_PARAMETER, DEFAULT_MAX_MATCHES);
		Predicate<T> filter = element -> String.valueOf(element).toLowerCase(Locale.ROOT).contains(term);
		return serializeObjectToHttp(filterByQuerySearchTerm(filter, getResults(), maxResults), query);
	}

	/** Returns the suggestions for the elements that pass the filter, at most the given number. */
	protected abstract List<String> filterByQuerySearchTerm(Predicate<T> filter, List<T> elements, int maxResults);

	/** Returns the elements that may be suggested. */
	protected abstract List<T> getResults() throws StorageException;
}
