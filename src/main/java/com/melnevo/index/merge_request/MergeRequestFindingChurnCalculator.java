package com.melnevo.index.merge_request;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.findings.calculation.BasicFindingFilterUtils;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.ExtendedFindingDelta;
import com.melnevo.index.findings.calculation.ExtendedTrackedFindingUtils;
import com.melnevo.index.findings.calculation.FilteredFindingDelta;
import com.melnevo.index.findings.calculation.FilteredFindingsList;
import com.melnevo.index.findings.calculation.FindingDelta;
import com.melnevo.index.findings.calculation.FindingDeltaCalculator;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.IFindingsRetriever;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

/**
 * Calculates the finding churn of a (possible) merge: the findings the source branch added since the merge base, the
 * findings in code it changed since then and the findings it removed, with the given filters applied.
 */
public class MergeRequestFindingChurnCalculator {

	private MergeRequestFindingChurnCalculator() {
		// static utility
	}

	/**
	 * Returns the filtered finding delta of merging the source commit into the target commit. The delta is taken
	 * between the merge base of both and the source commit, so changes on the target branch do not count.
	 */
	public static FilteredFindingDelta getFindingDeltaForMerge(CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit, BasicFindingsFilterSettings filterSettings,
			FindingsCalculationInfo calculationInfo, MergeBaseInfo mergeBase) throws StorageException {
		UniformPath root = UniformPath.codeRoot();
		IFindingsRetriever findingsRetriever = IFindingsRetriever
				.getFindingsRetriever(filterSettings.isOnlySpecItemFindings(), false, calculationInfo);
		FindingDelta delta = FindingDeltaCalculator.computeUnfilteredDelta(root, mergeBase.getMergeBase(),
				sourceCommit, false, findingsRetriever);
		ExtendedFindingDelta extendedDelta = ExtendedTrackedFindingUtils.fromFindingDelta(delta, calculationInfo,
				findingsRetriever, sourceCommit);
		return new FilteredFindingDelta(filter(extendedDelta.getAddedFindings(), filterSettings, calculationInfo),
				filter(extendedDelta.getFindingsInChangedCode(), filterSettings, calculationInfo),
				filter(extendedDelta.getRemovedFindings(), filterSettings, calculationInfo));
	}

	private static FilteredFindingsList filter(List<ExtendedTrackedFinding> findings,
			BasicFindingsFilterSettings filterSettings, FindingsCalculationInfo calculationInfo)
			throws StorageException {
		return BasicFindingFilterUtils.filterFindings(findings, filterSettings, calculationInfo);
	}
}
