package com.melnevo.service.issues;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.service.shared.ESortOrder;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Options for sorting the results.
 */
public class SortOptions {

	private static final String SORT_FIELD_PARAMETER = "sort-by";

	private static final String SORT_ORDER_PARAMETER = "sort-order";
	@Parameter(description = "Name of the field to sort entries by")
	@QueryParam(SORT_FIELD_PARAMETER)
	private String sortBy;

	@Parameter(description = "The sort order")
	@QueryParam(SORT_ORDER_PARAMETER)
	@DefaultValue("ascending")
	private ESortOrder sortOrder;

	public String getSortBy() {
		return sortBy;
	}

	public ESortOrder getSortOrder() {
		return sortOrder;
	}

	/**
	 * Sorts given results by field {@link #sortBy} in order {@link #sortOrder}.
	 *
	 * @param fieldComparatorFactory
	 *            factory that creates a {@link Comparator} based on the given field
	 * @return sorted list
	 */
	public <T> List<T> sort(List<T> results, Function<String, Comparator<T>> fieldComparatorFactory) {
		// Without a sort field the input list is returned unchanged and the sort order is ignored.
		if (StringUtils.isEmpty(sortBy)) {
			return results;
		}
		results = CollectionUtils.sort(results, fieldComparatorFactory.apply(sortBy));
		if (sortOrder == ESortOrder.DESCENDING) {
			// Descending order reverses the ascending result, so entries that compare equal also
			// appear in reversed order.
			return CollectionUtils.reverse(results);
		}
		return results;
	}
}
