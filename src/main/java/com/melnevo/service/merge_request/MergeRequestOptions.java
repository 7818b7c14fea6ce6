package com.melnevo.service.merge_request;

import com.melnevo.service.SortAndPaginationOptions;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Query options of the merge request list: which status partition (open or other) is listed, a text filter, and
 * sorting ("sort-by" takes the field names of {@code ExtendedMergeRequest.getComparatorForField}) and pagination.
 */
public class MergeRequestOptions {

	/** The status partitions the merge request list is split into. */
	@ExportToTypeScript
	public enum EMergeRequestStatusFilter {

		/** Merge requests that are still open. */
		OPEN,

		/** All merge requests that are no longer open (merged, closed, declined, ...). */
		OTHER
	}

	@Parameter(description = "Which merge requests to list: the open ones (OPEN) or all others (OTHER).")
	@QueryParam("status")
	@DefaultValue("OPEN")
	private EMergeRequestStatusFilter statusFilter = EMergeRequestStatusFilter.OPEN;

	@Parameter(description = "Only merge requests whose ID, title, source or target branch or author contains this "
			+ "text (ignoring case) are listed.")
	@QueryParam("filter")
	private @Nullable String filter;

	@BeanParam
	private SortAndPaginationOptions sortAndPaginationOptions = new SortAndPaginationOptions();

	/** Constructor for Jersey. */
	public MergeRequestOptions() {
		// filled by Jersey
	}

	/** Constructor. */
	public MergeRequestOptions(EMergeRequestStatusFilter statusFilter, @Nullable String filter,
			SortAndPaginationOptions sortAndPaginationOptions) {
		this.statusFilter = statusFilter;
		this.filter = filter;
		this.sortAndPaginationOptions = sortAndPaginationOptions;
	}

	/** Returns which status partition is listed. */
	public EMergeRequestStatusFilter getStatusFilter() {
		return statusFilter;
	}

	/** Returns the text filter, or {@code null} if none is given. */
	public @Nullable String getFilter() {
		return filter;
	}

	/** Returns the sort and pagination options. */
	public SortAndPaginationOptions getSortAndPaginationOptions() {
		return sortAndPaginationOptions;
	}
}
