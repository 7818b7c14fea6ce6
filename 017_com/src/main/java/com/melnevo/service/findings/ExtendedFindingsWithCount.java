package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.wia.SpecItem;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** A record keeping the extended findings with count.  */
record ExtendedFindingsWithCount(

	@JsonProperty("findings") List<TrackedFindingWithTasks> findings,

	@JsonProperty("nonBlacklistedFindingsCount") int nonBlacklistedFindingsCount,

	@JsonProperty("toleratedFindingsCount") int toleratedFindingsCount,

	@JsonProperty("falsePositivesCount") int falsePositivesCount,

	@JsonProperty("referencedSpecItems") Map<String, SpecItem> referencedSpecItems,

	@JsonProperty("nextStartIndex") @Nullable Integer nextStartIndex,

	@JsonProperty("resultSize") int resultSize,

	@JsonProperty("hasFindingsWithTasks") boolean hasFindingsWithTasks,

	@JsonProperty("commonProperties") List<String> commonProperties) {

	private static final String REFERENCED_SPEC_ITEMS_PROPERTY = "referencedSpecItems";

	@JsonCreator
	ExtendedFindingsWithCount {
	}

	/**
	 * Builds the response from the full filtered list and one page of it. The task flag, result
	 * size and common properties come from allFindings, so they describe all results, not just the
	 * page.
	 */
	static ExtendedFindingsWithCount from(FindingsWithCount findingsWithCount,
		List<TrackedFindingWithTasks> allFindings,
		List<TrackedFindingWithTasks> paginatedFindingsWithTask, Map<String, SpecItem> referencedSpecItems,
		@Nullable Integer nextStartIndex) {
		// True if any finding in the full list has at least one task, even if none of those are on
		// the current page.
		boolean hasFindingsWithTasks = allFindings.stream().anyMatch(finding -> finding.getNumberOfTasks() > 0);
		// Computed over allFindings so the property set stays the same across pages.
		List<String> commonProperties = getCommonFindingProperties(allFindings);
		return new ExtendedFindingsWithCount(paginatedFindingsWithTask,
			findingsWithCount.getNonBlacklistedFindingsCount(),
			findingsWithCount.getToleratedFindingsCount(), findingsWithCount.getFalsePositivesCount(),
			referencedSpecItems,
			nextStartIndex, allFindings.size(), hasFindingsWithTasks, commonProperties);
	}

	/** Returns the intersection of all property names. */
	private static List<String> getCommonFindingProperties(List<TrackedFindingWithTasks> findings) {
		// With no findings there is nothing to intersect, and get(0) below would throw.
		if (findings.isEmpty()) {
			return List.of();
		}
		// Seeds the intersection with the first finding's keys. The loop then narrows it, and
		// intersecting with the first finding again changes nothing. Example: keys {a,b}, {b,c}
		// give [b].
		Set<String> properties = Set.copyOf(findings.get(0).getProperties().keySet());
		for (TrackedFindingWithTasks finding : findings) {
			properties = CollectionUtils.intersectionSet(properties, finding.getProperties().keySet());
		}
		// Sorted so the list order is stable between requests.
		return CollectionUtils.sort(properties);
	}

	@JsonProperty("findings")
	@Override
	public List<TrackedFindingWithTasks> findings() {
		return findings;
	}

	@JsonProperty("nonBlacklistedFindingsCount")
	@Override
	public int nonBlacklistedFindingsCount() {
		return nonBlacklistedFindingsCount;
	}

	@JsonProperty("toleratedFindingsCount")
	@Override
	public int toleratedFindingsCount() {
		return toleratedFindingsCount;
	}

	@JsonProperty("falsePositivesCount")
	@Override
	public int falsePositivesCount() {
		return falsePositivesCount;
	}

	@JsonProperty("referencedSpecItems")
	@Override
	public Map<String, SpecItem> referencedSpecItems() {
		return referencedSpecItems;
	}

	@JsonProperty("nextStartIndex")
	@Override
	public @Nullable Integer nextStartIndex() {
		return nextStartIndex;
	}

	@JsonProperty("resultSize")
	@Override
	public int resultSize() {
		return resultSize;
	}

	@JsonProperty("hasFindingsWithTasks")
	@Override
	public boolean hasFindingsWithTasks() {
		return hasFindingsWithTasks;
	}

	@JsonProperty("commonProperties")
	@Override
	public List<String> commonProperties() {
		return commonProperties;
	}
}
