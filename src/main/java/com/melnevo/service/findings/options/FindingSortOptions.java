package com.melnevo.service.findings.options;

import org.solmerio.engine.service.shared.ESortOrder;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.Objects;

/** The options for sorting the returned findings */
public class FindingSortOptions {

	/** The parameter name of {@link #sortBy} */
	public static final String SORT_BY_PARAMETER_NAME = "sort-by";

	/** The parameter name of {@link #sortOrder} */
	public static final String SORT_ORDER_PARAMETER_NAME = "sort-order";

	/** The column the results are supposed to be sorted by. */
	@Parameter(description = "The finding property by which the result is sorted. If none is given the result is not sorted. One of group, uniformpath, message, or a finding property, or random")
	@QueryParam(SORT_BY_PARAMETER_NAME)
	private String sortBy;

	/** The sort order (ascending or descending) */
	@Parameter(description = "The sort order")
	@QueryParam(SORT_ORDER_PARAMETER_NAME)
	@DefaultValue("ASCENDING")
	private ESortOrder sortOrder = ESortOrder.ASCENDING;

	/** Creates empty sort options. */
	public FindingSortOptions() {
		// No sorting by default.
	}

	/** Creates sort options; a null sort order falls back to ascending. */
	public FindingSortOptions(String sortBy, ESortOrder sortOrder) {
		// A null sortBy is kept and means the result is not sorted.
		this.sortBy = sortBy;
		// Keeps sortOrder non-null so callers never have to check it.
		this.sortOrder = Objects.requireNonNullElse(sortOrder, ESortOrder.ASCENDING);
	}

	/** The property by which findings are to be sorted. */
	public String getSortBy() {
		return sortBy;
	}

	/** The sort order. */
	public ESortOrder getSortOrder() {
		return sortOrder;
	}

}
