package com.melnevo.service.issues;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.service.shared.ESortOrder;

/** Class for mapping issue query parameters to a simple POJO. */
public class IssueServiceQueryOptions {

	private static final String START_INDEX_PARAMETER = "start";

	private static final String MAX_RESULTS_PARAMETER = "max";

	private static final String MAX_RESULTS_DEFAULT = "100";

	private static final String SORT_FIELD_PARAMETER = "sort-by";

	private static final String SORT_ORDER_PARAMETER = "sort-order";

	/**
	 * Index of the issue to start generating records from (for paging,
	 * optional).
	 */
	@Parameter(description = "Index of the start issue")
	@QueryParam(START_INDEX_PARAMETER)
	private int startIndex;

	/**
	 * Maximum number of records that will be contained in the resulting page
	 * (optional).
	 */
	@Parameter(description = "Maximum count of issues to return")
	@QueryParam(MAX_RESULTS_PARAMETER)
	@DefaultValue(MAX_RESULTS_DEFAULT)
	private int maxResults;

	/** Sort by a given field (optional). */
	@Parameter(description = "Name of the field to sort issues by")
	@QueryParam(SORT_FIELD_PARAMETER)
	private EIssueSortFields sortBy;

	/** Descending or ascending sort order (optional, default: ascending). */
	@Parameter(description = "The sort order for issues")
	@QueryParam(SORT_ORDER_PARAMETER)
	@DefaultValue("ascending")
	private ESortOrder sortOrder;

	/**
	 * Index of the issue to start generating records from (for paging,
	 * optional).
	 */
	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * Maximum number of records that will be contained in the resulting page
	 * (optional).
	 */
	public int getMaxResults() {
		return maxResults;
	}

	/** Sort by a given field. */
	public EIssueSortFields getSortBy() {
		return sortBy;
	}

	/** Descending or ascending sort order (optional, default: ascending). */
	public ESortOrder getSortOrder() {
		return sortOrder;
	}
}
