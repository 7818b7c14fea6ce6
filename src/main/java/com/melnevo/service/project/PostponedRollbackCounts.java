package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;

/** Data structure representing the current postponed rollback count for each project. */
public class PostponedRollbackCounts {

	/**
	 * The map is serialized as-is, with project ids as keys.
	 */
	@JsonProperty
	private final Map<PublicProjectId, Integer> counts;

	/** Creates a new instance from a map of counts. */
	@JsonCreator
	public PostponedRollbackCounts(@JsonProperty Map<PublicProjectId, Integer> counts) {
		// The caller's map is stored without copying, so later changes to it show up in this
		// instance.
		this.counts = counts;
	}

}
