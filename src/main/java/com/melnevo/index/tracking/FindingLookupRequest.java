package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Finding lookup batch request used to resolve finding IDs.
 *
 * @param entries The entries to resolve.
 */
public record FindingLookupRequest(@JsonProperty List<FindingLookupEntry> entries) {

	/**
	 * The list is returned as stored, without a copy.
	 */
	@JsonProperty
	@Override
	public List<FindingLookupEntry> entries() {
		return entries;
	}

}
