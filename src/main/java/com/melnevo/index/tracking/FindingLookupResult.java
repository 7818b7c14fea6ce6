package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Result of a finding lookup for a single entry.
 *
 * @param entryId    The ID of the looked-up entry.
 * @param findingIds The IDs resolved for the entry.
 */
public record FindingLookupResult(@JsonProperty String entryId, @JsonProperty List<String> findingIds) {

	/**
	 * Overridden so that Jackson serializes these properties. findingIds may contain several IDs
	 * for one entry.
	 */
	@Override
	@JsonProperty
	public String entryId() {
		return entryId;
	}

	@Override
	@JsonProperty
	public List<String> findingIds() {
		return findingIds;
	}
}
