package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.NullMarked;

/**
 * Combines a {@link ExtendedMergeRequest} with its resolved information regarding the connector to a repository in the configuration
 * and the style of CVN identifier.
 *
 * @param mergeRequest       the merge request
 * @param userResolution     the resolved identifier and shared repository in the users target repository
 */
@NullMarked
public record UserResolvedMergeRequest(
		@JsonProperty ExtendedMergeRequest mergeRequest,
		@JsonProperty MergeRequestUserResolution userResolution) {

	/**
	 * An empty compact constructor only marks the canonical constructor as Jackson's creator; no
	 * checks are done.
	 */
	@JsonCreator
	public UserResolvedMergeRequest {
	}

	@JsonProperty
	@Override
	public ExtendedMergeRequest mergeRequest() {
		return mergeRequest;
	}

	@JsonProperty
	@Override
	public MergeRequestUserResolution userResolution() {
		return userResolution;
	}
}
