package com.melnevo.service;

import jakarta.ws.rs.BeanParam;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.service.shared.ESortOrder;

/** A utility class to hold sorting and pagination options. */
public class SortAndPaginationOptions {

	@BeanParam
	private PaginationOptions paginationOptions;

	@BeanParam
	private SortOptions sortOptions;

	/** Empty {@link SortAndPaginationOptions}, used for jersey dependency injection */
	public SortAndPaginationOptions() {
		// For Jersey
	}

	/** Constructor */
	public SortAndPaginationOptions(int startIndex, int maxResults, String sortBy, ESortOrder sortOrder) {
		// Both option objects are built here. The no-arg constructor leaves them to Jersey's bean
		// injection, and until then they are null.
		this.paginationOptions = new PaginationOptions(startIndex, maxResults);
		this.sortOptions = new SortOptions(sortBy, sortOrder);
	}

	/** Sort and paginate the given list according to the given options. */
	public <T> List<T> sortAndPaginate(List<T> results, Function<String, Comparator<T>> fieldComparatorFactory) {
		// Sorting has to run before pagination so that a page is a slice of the sorted order, not
		// a sorted slice of an arbitrary order.
		List<T> sortedResults = sortOptions.sort(results, fieldComparatorFactory);
		return paginationOptions.applyFilter(sortedResults);
	}

	/**
	 * Sorts and paginates the given list according to the given options and creates the page of the result with the
	 * given factory.
	 */
	public <T, P> P sortAndPaginate(List<T> results, Function<PaginationOptions.Paginated<T>, P> pageFactory,
			Function<String, Comparator<T>> fieldComparatorFactory) {
		return paginationOptions.paginate(sortOptions.sort(results, fieldComparatorFactory), pageFactory);
	}

	/** Returns the start index for the next page */
	public int getNextStartIndex() {
		// This assumes the current page was full. For example, start 20 and max 10 give 30 even
		// when fewer results came back.
		return paginationOptions.getStartIndex() + paginationOptions.getMaxResults();
	}

	/** Get the sort option. */
	public SortOptions getSortOptions() {
		return sortOptions;
	}
}
