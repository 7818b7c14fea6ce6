package com.melnevo.service;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.service.shared.ESortOrder;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** A utility class to hold sorting options. */
public class SortOptions {

	/**
	 * These names are the query parameter names the REST API exposes, so renaming them changes the
	 * API.
	 */
	private static final String SORT_FIELD_PARAMETER = "sort-by";
	private static final String SORT_ORDER_PARAMETER = "sort-order";

	@Parameter(description = "Name of the field to sort entries by")
	@QueryParam(SORT_FIELD_PARAMETER)
	private String sortBy;

	@Parameter(description = "The sort order")
	@QueryParam(SORT_ORDER_PARAMETER)
	@DefaultValue("ascending")
	private ESortOrder sortOrder;

	/** Empty {@link SortOptions}, used for jersey dependency injection */
	public SortOptions() {
		// For Jersey
	}

	/** Constructor */
	public SortOptions(String sortBy, ESortOrder sortOrder) {
		this.sortBy = sortBy;
		this.sortOrder = sortOrder;
	}

	/** Get the sort-by value. */
	public String getSortBy() {
		return sortBy;
	}

	/** Get the sort-order value. */
	public ESortOrder getSortOrder() {
		return sortOrder;
	}

	/** Sort the given list according to the set sort values. */
	public <T> List<T> sort(List<T> results, Function<String, Comparator<T>> fieldComparatorFactory) {
		// A null or empty sort field returns the input list itself, unsorted, and the sort order
		// is ignored.
		if (StringUtils.isEmpty(sortBy)) {
			return results;
		}

		// The comparator is looked up by the raw query value, so the factory decides what happens
		// with an unknown field name.
		results = CollectionUtils.sort(results, fieldComparatorFactory.apply(sortBy));

		// Descending order is produced by reversing the ascending result. Any order other than
		// DESCENDING, including null, is treated as ascending.
		if (sortOrder == ESortOrder.DESCENDING) {
			return CollectionUtils.reverse(results);
		}

		return results;
	}
}
