/*
 * Pairs a metric directory entry with a map from String keys to resource types so both serialize
 * as one JSON object; the constructor stores both references as given and is also what Jackson
 * uses to rebuild instances.
 */
package com.melnevo.service.metrics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.resource.utils.EResourceType;

import java.util.Map;

/**
 * JSON serializable class that wraps a {@link MetricDirectoryEntry} together with a map of child types.
 */
public class MetricDirectoryEntryWithChildTypes {

	@JsonProperty
	private final MetricDirectoryEntry entry;
	@JsonProperty
	private final Map<String, EResourceType> childResourceTypes;

	@JsonCreator
	public MetricDirectoryEntryWithChildTypes(@JsonProperty MetricDirectoryEntry entry,
											  @JsonProperty Map<String, EResourceType> childResourceTypes) {
		this.entry = entry;
		this.childResourceTypes = childResourceTypes;
	}

	public MetricDirectoryEntry getEntry() {
		return entry;
	}

	public Map<String, EResourceType> getChildResourceTypes() {
		return childResourceTypes;
	}
}
