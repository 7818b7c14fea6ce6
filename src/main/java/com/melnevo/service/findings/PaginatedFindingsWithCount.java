/*
 * Carries one page of findings plus values computed over the full, unpaginated result. from() gets
 * resultSize, the task flag and the shared property keys from allFindings, but stores only the
 * page list as findings, so the totals stay correct whatever page is shown. Jackson writes each
 * component as its own property, except excludedFindingsCount, whose fields are unwrapped into the
 * top-level object.
 */
package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.index.findings.calculation.ExcludedFindingsCount;
import com.melnevo.index.findings.calculation.FindingsSummaryInfo;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.wia.SpecItem;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.Nullable;

/** A page of findings together with the summary and counts of a findings query. */
public record PaginatedFindingsWithCount(@JsonProperty List<ExtendedTrackedFinding> findings,
										 @JsonProperty FindingsSummaryInfo summary,
										 @JsonUnwrapped ExcludedFindingsCount excludedFindingsCount,
										 @JsonProperty Map<String, SpecItem> referencedSpecItems,
										 @JsonProperty @Nullable Integer nextStartIndex,
										 @JsonProperty int resultSize,
										 @JsonProperty boolean hasFindingsWithTasks,
										 @JsonProperty List<String> commonProperties) {
	public static PaginatedFindingsWithCount from(ExcludedFindingsCount excludedFindingsCount,
												  FindingsSummaryInfo summary, List<ExtendedTrackedFinding> allFindings,
												  List<ExtendedTrackedFinding> paginatedFindingsWithTask,
												  Map<String, SpecItem> referencedSpecItems,
												  @Nullable Integer nextStartIndex) {
		// Checked over all findings rather than the page, so the flag reports tasks that may sit
		// on other pages.
		boolean hasFindingsWithTasks = allFindings.stream().anyMatch(finding -> finding.getNumberOfTasks() > 0);
		List<String> commonProperties = getCommonFindingProperties(allFindings);
		// resultSize is the size of allFindings, not of the page; for 120 findings paged by 50 it
		// is 120.
		return new PaginatedFindingsWithCount(paginatedFindingsWithTask, summary, excludedFindingsCount,
				referencedSpecItems, nextStartIndex, allFindings.size(), hasFindingsWithTasks, commonProperties);
	}

	/** Returns the sorted property keys shared by all given findings. */
	private static List<String> getCommonFindingProperties(List<ExtendedTrackedFinding> findings) {
		// Returning early also keeps getFirst from throwing on an empty list.
		if (findings.isEmpty()) {
			return List.of();
		}
		// Seeding with the first finding's keys and intersecting with each finding narrows the
		// set; keys {a,b,c}, {b,c}, {c,d} leave {c}.
		Set<String> properties = Set.copyOf(findings.getFirst().getProperties().keySet());
		for (ExtendedTrackedFinding finding : findings) {
			properties = CollectionUtils.intersectionSet(properties, finding.getProperties().keySet());
		}
		// Sorting gives the keys a stable order in the response regardless of set iteration order.
		return CollectionUtils.sort(properties);
	}
}
