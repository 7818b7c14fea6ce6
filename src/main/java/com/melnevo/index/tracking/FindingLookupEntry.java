package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.jspecify.annotations.Nullable;

/**
 * Entry of a finding lookup request.
 *
 * @param entryId   Identifier of this entry
 * @param location  The location of the finding
 * @param checkId   The group name of the finding
 * @param message   An optional finding message
 */
public record FindingLookupEntry(@JsonProperty String entryId,
		@JsonProperty ElementLocation location,
		@JsonProperty String checkId,
		@JsonProperty @Nullable String message) {

	/**
	 * Builds a lookup entry from a tracked finding, using the finding's ID as the entry ID and its
	 * group name as the check ID.
	 */
	public FindingLookupEntry(TrackedFinding entry) {
		this(entry.getId(), entry.getLocation(), entry.getGroupName(), entry.getMessage());
	}

	@JsonProperty
	@Override
	public String entryId() {
		return entryId;
	}

	@JsonProperty
	@Override
	public ElementLocation location() {
		return location;
	}

	@JsonProperty
	@Override
	public String checkId() {
		return checkId;
	}

	@JsonProperty
	@Override
	public @Nullable String message() {
		return message;
	}
}
