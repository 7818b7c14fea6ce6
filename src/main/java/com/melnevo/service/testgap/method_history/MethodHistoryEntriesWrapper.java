package com.melnevo.service.testgap.method_history;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * Wrapper around the method history entries together with the data needed to display them.
 */
public class MethodHistoryEntriesWrapper {

	/**
	 * All method history entries.
	 */
	@JsonProperty
	private final SortedSet<UserResolvedMethodHistoryEntry> methodEntries = new TreeSet<UserResolvedMethodHistoryEntry>()
			.descendingSet();
	/**
	 * Cross test annotation execution projects used for determining test-gap.
	 */
	@JsonProperty
	private final List<PublicProjectId> crossAnnotationProjects = new ArrayList<>();
	/**
	 * Last timestamp when tests ran that executed the method.
	 */
	@JsonProperty
	private final long lastTestedTimestamp;
	/**
	 * The line region of the method requested to fetch change history for.
	 */
	@JsonProperty
	private final LineBasedRegion methodLineRegion;

	/**
	 * Constructor for Jackson.
	 */
	@JsonCreator
	public MethodHistoryEntriesWrapper(@JsonProperty SortedSet<UserResolvedMethodHistoryEntry> methodEntries,
									   @JsonProperty List<PublicProjectId> crossAnnotationProjects,
									   @JsonProperty long lastTestedTimestamp, @JsonProperty LineBasedRegion methodLineRegion) {
		// Entries are copied into a set ordered in descending order, so the newest commit comes
		// first whatever order the caller's set used; entries comparing equal (same commit and
		// change type) collapse into one.
		this.methodEntries.addAll(methodEntries);
		// Copied rather than stored, so later changes to the caller's list do not show up in the
		// serialized result.
		this.crossAnnotationProjects.addAll(crossAnnotationProjects);
		this.lastTestedTimestamp = lastTestedTimestamp;
		this.methodLineRegion = methodLineRegion;
	}

	/**
	 * Change entries of a method over the history of a repository.
	 */
	public SortedSet<UserResolvedMethodHistoryEntry> getMethodEntries() {
		return methodEntries;
	}
}
