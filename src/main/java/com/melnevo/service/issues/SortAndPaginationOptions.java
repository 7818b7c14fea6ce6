package com.melnevo.service.issues;

import jakarta.ws.rs.BeanParam;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

/**
 * Combines {@link SortOptions} and {@link PaginationOptions} into a single bean param.
 */
public class SortAndPaginationOptions {

	@BeanParam
	private PaginationOptions paginationOptions;

	@BeanParam
	private SortOptions sortOptions;

	/**
	 * Sorts results first, then paginates them. Which comparator to use is
	 * determined by {@link #sortOptions} based on the field to sort by.
	 *
	 * @param fieldComparatorFactory
	 *            factory that creates a {@link Comparator} based on the given field
	 * @return sorted and paginated list
	 */
	public <T> List<T> sortAndPaginate(List<T> results, Function<String, Comparator<T>> fieldComparatorFactory) {
		List<T> sorted = sortOptions.sort(results, fieldComparatorFactory);
		// Sorting must happen before pagination so that each page is a slice of the globally
		// sorted order.
		return paginationOptions.applyFilter(sorted);
	}

	public int getNextStartIndex() {
		// For example, start 0 and max 300 gives 300. After applyFilter has run with a negative
		// max, this uses the list size instead.
		return paginationOptions.getStartIndex() + paginationOptions.getMaxResults();
	}

	public SortOptions getSortOptions() {
		return sortOptions;
	}
}
