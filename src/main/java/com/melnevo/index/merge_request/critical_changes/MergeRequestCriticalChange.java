package com.melnevo.index.merge_request.critical_changes;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change.CriticalChangeBadgesConfigurationEntry;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A critical change in a merge request.
 *
 * @param criticalChangeBadgeConfigurationEntry The {@link CriticalChangeBadgesConfigurationEntry} used to define the
 *                                              specific badge for this merge request.
 * @param criticalChangeLocations               The list of locations in the merge request where the critical change
 *                                              occurred.
 */
@IndexValueClass
public record MergeRequestCriticalChange(
		@JsonProperty CriticalChangeBadgesConfigurationEntry criticalChangeBadgeConfigurationEntry,
		@JsonProperty List<MergeRequestCriticalChangeLocation> criticalChangeLocations) implements Serializable {

	/**
	 * Records written to the index are serialized; changing the components breaks stored data
	 * unless this is updated.
	 */
	@Serial
	private static final long serialVersionUID = 1L;

	@JsonProperty
	@Override
	public CriticalChangeBadgesConfigurationEntry criticalChangeBadgeConfigurationEntry() {
		// Explicit accessors repeat the JSON mapping so Jackson uses these property names.
		return criticalChangeBadgeConfigurationEntry;
	}

	@JsonProperty
	@Override
	public List<MergeRequestCriticalChangeLocation> criticalChangeLocations() {
		return criticalChangeLocations;
	}
}
