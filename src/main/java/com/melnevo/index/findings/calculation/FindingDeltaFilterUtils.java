package com.melnevo.index.findings.calculation;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.tracking.ExtendedTrackedFinding;

/** Calculates finding deltas between two commits and applies finding filters to them. */
public final class FindingDeltaFilterUtils {

	private FindingDeltaFilterUtils() {
		// utility class
	}

	/**
	 * Calculates the delta of the findings at the given path between start and end (added findings, findings in
	 * changed code and removed findings), with the filters applied.
	 *
	 * @param numericDeltaOnly if true, the death commits of the added findings are not updated
	 */
	public static ExtendedFindingDelta calculateFindingDeltaForPath(CommitDescriptor start, CommitDescriptor end,
			BasicFindingsFilterSettings filterSettings, boolean numericDeltaOnly, String uniformPath,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		UniformPath path = UniformPath.parse(uniformPath);
		IFindingsRetriever findingsRetriever = IFindingsRetriever.getFindingsRetriever(
				filterSettings.isOnlySpecItemFindings(), path.isNonCodePath(), calculationInfo);
		FindingDelta delta = FindingDeltaCalculator.computeUnfilteredDelta(path, start, end, numericDeltaOnly,
				findingsRetriever);
		ExtendedFindingDelta extendedDelta = ExtendedTrackedFindingUtils.fromFindingDelta(delta, calculationInfo,
				findingsRetriever, end);
		return applyFiltersToFindingDelta(filterSettings, calculationInfo, extendedDelta);
	}

	/** Calculates the numbers of the finding delta at the given path between start and end. */
	public static FindingDeltaCount calculateFindingDeltaCountForPath(CommitDescriptor start, CommitDescriptor end,
			BasicFindingsFilterSettings filterSettings, UniformPath uniformPath,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		return FindingDeltaCount.create(
				calculateFindingDeltaForPath(start, end, filterSettings, true, uniformPath.toString(), calculationInfo));
	}

	/** Filters all parts of the given delta and recalculates their summaries. */
	public static ExtendedFindingDelta applyFiltersToFindingDelta(BasicFindingsFilterSettings filterSettings,
			FindingsCalculationInfo calculationInfo, ExtendedFindingDelta delta) throws StorageException {
		List<ExtendedTrackedFinding> added = filter(delta.getAddedFindings(), filterSettings, calculationInfo);
		List<ExtendedTrackedFinding> inChangedCode = filter(delta.getFindingsInChangedCode(), filterSettings,
				calculationInfo);
		List<ExtendedTrackedFinding> removed = filter(delta.getRemovedFindings(), filterSettings, calculationInfo);
		List<ExtendedTrackedFinding> addedOrChanged = new ArrayList<>(added);
		addedOrChanged.addAll(inChangedCode);
		return ExtendedFindingDelta.create(added, summarize(added, calculationInfo), inChangedCode,
				summarize(inChangedCode, calculationInfo), removed, summarize(removed, calculationInfo),
				summarize(addedOrChanged, calculationInfo));
	}

	private static List<ExtendedTrackedFinding> filter(List<ExtendedTrackedFinding> findings,
			BasicFindingsFilterSettings filterSettings, FindingsCalculationInfo calculationInfo)
			throws StorageException {
		return BasicFindingFilterUtils.filterFindings(findings, filterSettings, calculationInfo).filteredFindings();
	}

	private static FindingsSummaryInfo summarize(List<ExtendedTrackedFinding> findings,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		return FindingsSummaryCalculator.createFindingsSummary(findings, false, false, calculationInfo);
	}
}
