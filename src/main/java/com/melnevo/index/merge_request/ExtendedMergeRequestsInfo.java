package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Represents a list of merge requests, extended with voting records, together with a summary.
 *
 * @see ExtendedMergeRequest
 * @see MergeRequestsSummary
 */
public class ExtendedMergeRequestsInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	public final List<ExtendedMergeRequest> mergeRequests;

	/* This property is serialized under a different name than the field name. */
	@JsonProperty("mergeRequestDetails")
	public final MergeRequestsSummary mergeRequestsSummary;

	/**
	 * The parameter name must stay "mergeRequestDetails" to match the field's JSON name, or the
	 * summary would not bind on deserialization.
	 */
	@JsonCreator
	public ExtendedMergeRequestsInfo(@JsonProperty List<ExtendedMergeRequest> mergeRequests,
			@JsonProperty("mergeRequestDetails") MergeRequestsSummary mergeRequestsSummary) {
		// The list is stored without copying, so later changes by the caller are visible here.
		this.mergeRequests = mergeRequests;
		this.mergeRequestsSummary = mergeRequestsSummary;
	}

	public List<ExtendedMergeRequest> getMergeRequests() {
		return mergeRequests;
	}
}
