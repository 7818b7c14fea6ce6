/*
 * Combines a filtered findings delta and an excluded-findings delta into one JSON-serialized
 * record. The record holds seven findings lists, each paired with its own summary, plus a combined
 * summary. The static create method first merges all seven lists to compute the combined summary.
 * It then passes each list through calculateSummary with the same calculation info. A
 * StorageException from any summary calculation propagates out of create, so no record is built
 * from a partial set of summaries.
 */
package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.findings.calculation.FilteredFindingDelta;
import com.melnevo.index.findings.calculation.FilteredFindingsList;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsSummaryInfo;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;

/**
 * A {@link FilteredFindingDelta}, in which the excluded findings are also provided.
 */
public record ExtendedFindingDeltaWithExcludedFindings(@JsonProperty FindingsSummaryInfo findingSummary,
													   @JsonProperty FindingsWithSummary addedFindings,
													   @JsonProperty FindingsWithSummary findingsInChangedCode,
													   @JsonProperty FindingsWithSummary removedFindings,
													   @JsonProperty FindingsWithSummary toleratedFindings,
													   @JsonProperty FindingsWithSummary pendingToleratedFindings,
													   @JsonProperty FindingsWithSummary falsePositiveFindings,
													   @JsonProperty FindingsWithSummary pendingFalsePositiveFindings) {

	/** Creates the delta, calculating a combined summary and a summary for each findings list. */
	public static ExtendedFindingDeltaWithExcludedFindings create(
			FilteredFindingDelta filteredFindingDelta,
			ExcludedFindingsUtils.ExcludedFindingsDelta excludedFindingsDelta,
			FindingsCalculationInfo calculationInfo
	) throws StorageException {
		// The combined summary is calculated once over a merge of all seven lists: the three
		// filtered ones (added, in changed code, removed) and the four excluded ones (tolerated,
		// pending tolerated, false positive, pending false positive). It is computed separately,
		// not added up from the per-list summaries below.
		FindingsSummaryInfo combinedSummary = FilteredFindingsList
				.merge(filteredFindingDelta.addedFindings(),
						filteredFindingDelta.findingsInChangedCode(),
						filteredFindingDelta.removedFindings(), excludedFindingsDelta.toleratedFindings(),
						excludedFindingsDelta.pendingToleratedFindings(),
						excludedFindingsDelta.falsePositiveFindings(),
						excludedFindingsDelta.pendingFalsePositiveFindings())
				.calculateFindingsSummaryInfo(calculationInfo);
		// Each list is summarized on its own, and all eight summaries use the same calculationInfo
		// instance.
		FindingsWithSummary addedFindings = calculateSummary(filteredFindingDelta.addedFindings(), calculationInfo);
		FindingsWithSummary findingsInChangedCode = calculateSummary(filteredFindingDelta.findingsInChangedCode(),
				calculationInfo);
		FindingsWithSummary removedFindings = calculateSummary(filteredFindingDelta.removedFindings(), calculationInfo);
		FindingsWithSummary toleratedFindings = calculateSummary(excludedFindingsDelta.toleratedFindings(),
				calculationInfo);
		FindingsWithSummary pendingToleratedFindings = calculateSummary(excludedFindingsDelta.pendingToleratedFindings(),
				calculationInfo);
		FindingsWithSummary falsePositiveFindings = calculateSummary(excludedFindingsDelta.falsePositiveFindings(),
				calculationInfo);
		FindingsWithSummary pendingFalsePositiveFindings = calculateSummary(excludedFindingsDelta.pendingFalsePositiveFindings(),
				calculationInfo);
		return new ExtendedFindingDeltaWithExcludedFindings(combinedSummary, addedFindings, findingsInChangedCode,
				removedFindings, toleratedFindings, pendingToleratedFindings, falsePositiveFindings,
				pendingFalsePositiveFindings);
	}

	/**
	 * Pairs the list's filteredFindings() with the summary calculated for that same list. The list
	 * is passed on as returned and is not copied here.
	 */
	private static @NonNull FindingsWithSummary calculateSummary(FilteredFindingsList findings,
																 FindingsCalculationInfo calculationInfo)
			throws StorageException {
		return new FindingsWithSummary(findings.filteredFindings(),
				findings.calculateFindingsSummaryInfo(calculationInfo));
	}

	@JsonProperty
	public FindingsWithSummary addedFindings() {
		return addedFindings;
	}

	@JsonProperty
	public FindingsWithSummary findingsInChangedCode() {
		return findingsInChangedCode;
	}

	@JsonProperty
	public FindingsWithSummary removedFindings() {
		return removedFindings;
	}

	@JsonProperty
	public FindingsWithSummary toleratedFindings() {
		return toleratedFindings;
	}

	@JsonProperty
	public FindingsWithSummary pendingToleratedFindings() {
		return pendingToleratedFindings;
	}

	@JsonProperty
	public FindingsWithSummary falsePositiveFindings() {
		return falsePositiveFindings;
	}

	@JsonProperty
	public FindingsWithSummary pendingFalsePositiveFindings() {
		return pendingFalsePositiveFindings;
	}

	/**
	 * Serialized as an object with a findings array and its summary.
	 */
	public record FindingsWithSummary(@JsonProperty List<ExtendedTrackedFinding> findings,
									  @JsonProperty FindingsSummaryInfo summary) {}
}
