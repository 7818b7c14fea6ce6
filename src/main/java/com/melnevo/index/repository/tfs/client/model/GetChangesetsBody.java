package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** DTO for a request body through which multiple changesets can be fetched at once. */
public class GetChangesetsBody {
	@JsonProperty
	private List<Integer> changesetIds;

	/**
	 * Zero asks the server to return changesets without comment text.
	 */
	@JsonProperty
	private int commentLength = 0;

	/**
	 * Serialized as false so links are left out of the response.
	 */
	@JsonProperty
	private boolean includeLinks = false;

	public GetChangesetsBody(List<Integer> changesetIds) {
		this.changesetIds = changesetIds;
	}
}
