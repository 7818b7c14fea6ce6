package com.melnevo.index.findings.calculation;

import com.melnevo.index.tracking.ExtendedTrackedFinding;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** Value class for holding filtered findings with some metadata. */
public record FilteredFindingsList(List<ExtendedTrackedFinding> filteredFindingsWithoutCategoryFilter,
								   ExcludedFindingsCount excludedFindingsCount,
								   List<ExtendedTrackedFinding> filteredFindings) {

	/**
	 * Shared empty instance whose lists are immutable; callers must not add to them.
	 */
	public static final FilteredFindingsList EMPTY = new FilteredFindingsList(Collections.emptyList(),
			ExcludedFindingsCount.EMPTY, Collections.emptyList());

	/**
	 * See {@link #calculateFindingsSummaryInfo(FindingsCalculationInfo, boolean, boolean)}. This variant does not
	 * include categories/rules that have no findings in the defects scores domain model. Uses the
	 * {@link #filteredFindingsWithoutCategoryFilter} without respecting the global list of enabled categories since some
	 * disabled categories might be relevant for projects that filter on categories.
	 *
	 * @param calculationInfo
	 *            the storage system to use
	 */
	public FindingsSummaryInfo calculateFindingsSummaryInfo(FindingsCalculationInfo calculationInfo)
			throws StorageException {
		// Same as calling the full variant with both reporting flags false.
		return calculateFindingsSummaryInfo(calculationInfo, false, false);
	}

	/**
	 * Calculates a {@link FindingsSummaryInfo}. Uses the {@link #filteredFindingsWithoutCategoryFilter} without
	 * respecting the global list of enabled categories since some disabled categories might be relevant for projects
	 * that filter on categories.
	 *
	 * @param calculationInfo
	 *            the storage system to use
	 * @param reportCategoriesWithoutFindings
	 *            see {@link FindingsSummary#categoryFindingsCounts}
	 * @param reportRulesWithoutFindings
	 *            see {@link FindingsSummary#ruleFindingsCounts}.
	 */
	public FindingsSummaryInfo calculateFindingsSummaryInfo(FindingsCalculationInfo calculationInfo,
			boolean reportCategoriesWithoutFindings, boolean reportRulesWithoutFindings) throws StorageException {
		// Only filteredFindingsWithoutCategoryFilter enters the summary; filteredFindings does not
		// affect it.
		return FindingsSummaryCalculator.createFindingsSummary(filteredFindingsWithoutCategoryFilter,
				reportCategoriesWithoutFindings, reportRulesWithoutFindings, calculationInfo);
	}

	public static FilteredFindingsList merge(FilteredFindingsList... lists) {
		// With no lists given, the excluded count falls back to the EMPTY count instead of
		// failing.
		ExcludedFindingsCount mergedExcludedFindingsCount = Arrays.stream(lists).map(FilteredFindingsList::excludedFindingsCount).
				reduce(ExcludedFindingsCount::merge).orElse(ExcludedFindingsCount.EMPTY);

		// Lists are concatenated in argument order without removing duplicates, so a finding
		// present in two inputs appears twice.
		List<ExtendedTrackedFinding> mergedFilteredFindingsWithoutCategoryFilter =
				Arrays.stream(lists).flatMap(list -> list.filteredFindingsWithoutCategoryFilter.stream()).toList();

		List<ExtendedTrackedFinding> mergedFilteredFindings =
				Arrays.stream(lists).flatMap(list -> list.filteredFindings.stream()).toList();

		return new FilteredFindingsList(mergedFilteredFindingsWithoutCategoryFilter, mergedExcludedFindingsCount,
				mergedFilteredFindings);
	}
}
