package com.melnevo.index.merge_request.testcoverage;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testcoverage.LineCoverageIndex;

/**
 * Calculates how many of the lines a merge request added or changed are covered by tests. Only coverage uploaded for
 * the last code commit of the merge request or later counts.
 */
public class MergeRequestLineCoverageCalculator {

	private MergeRequestLineCoverageCalculator() {
		// static utility
	}

	/** Calculates the coverage of the merge request's changes, assessed against the given threshold (in percent). */
	public static TestCoverageDeltaInfo getLineCoverageDelta(ProjectStorageSystem projectStorageSystem,
			CommitDescriptor sourceCommit, MergeBaseInfo mergeBase, int thresholdPercent) throws StorageException {
		return calculateLineCoverageDelta(projectStorageSystem, sourceCommit, mergeBase, thresholdPercent);
	}

	/** Calculates the coverage of the changes of the given merge request, without a threshold. */
	public static TestCoverageDeltaInfo getLineCoverageDelta(ProjectStorageSystem projectStorageSystem,
			CommitDescriptor sourceCommit, MergeBaseInfo mergeBase, MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException {
		try {
			return calculateLineCoverageDelta(projectStorageSystem, sourceCommit, mergeBase, null);
		} catch (StorageException e) {
			throw new StorageException(
					"Could not calculate the test coverage of merge request " + mergeRequestIdentifier, e);
		}
	}

	private static TestCoverageDeltaInfo calculateLineCoverageDelta(ProjectStorageSystem projectStorageSystem,
			CommitDescriptor sourceCommit, MergeBaseInfo mergeBase, @Nullable Integer thresholdPercent)
			throws StorageException {
		RepositoryLogIndex repositoryLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		HistoryAccessOption headAccess = HistoryAccessOption.readCommit(sourceCommit);
		TokenElementIndex headContent = TokenElementIndex.open(projectStorageSystem, headAccess);
		TokenElementIndex baselineContent = TokenElementIndex.open(projectStorageSystem,
				HistoryAccessOption.readCommit(mergeBase.getMergeBase()));
		LineCoverageIndex coverageIndex = projectStorageSystem.openProjectIndex(LineCoverageIndex.class, headAccess);
		List<String> partitions = MergeRequestUtils.getUpdatedTestCoveragePartitions(
				projectStorageSystem.openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class, headAccess),
				MergeRequestUtils.determineRelevantCommitsInMergeRequest(repositoryLogIndex, mergeBase),
				coverageIndex.getPartitions());

		int coveredLines = 0;
		int coverableLines = 0;
		List<TestCoverageDeltaInfo.FileCoverageDelta> files = new ArrayList<>();
		for (TokenElementChurnWithOriginInfo file : MergeRequestUtils.getMergeRequestAffectedCodeFiles(mergeBase,
				repositoryLogIndex, projectStorageSystem)) {
			String path = file.getUniformPath();
			String originPath = file.getOriginPath() != null ? file.getOriginPath() : path;
			LineCoverageInfo coverage = mergeCoverage(
					coverageIndex.getAllCoverageForFile(partitions, UniformPath.parse(path)));
			TokenElementInfo head = headContent.getTokenElement(path);
			if (coverage == null || head == null) {
				continue;
			}
			CompactLines changedLines = calculateNewAndChangedLines(baselineContent.getTokenElement(originPath), head);
			CompactLines coverable = new CompactLines(coverage.getAllCoverableLines());
			coverable.retainAll(changedLines);
			CompactLines covered = new CompactLines(coverage.getCoveredLines());
			covered.retainAll(coverable);
			if (!coverable.isEmpty()) {
				files.add(new TestCoverageDeltaInfo.FileCoverageDelta(path, file.getOriginPath(), covered.size(),
						coverable.size()));
				coveredLines += covered.size();
				coverableLines += coverable.size();
			}
		}
		return new TestCoverageDeltaInfo(coveredLines, coverableLines, thresholdPercent, files);
	}

	/** Merges the coverage of all partitions, {@code null} if there is none. */
	private static @Nullable LineCoverageInfo mergeCoverage(List<@Nullable LineCoverageInfo> coverageInfos) {
		LineCoverageInfo merged = null;
		for (LineCoverageInfo info : coverageInfos) {
			if (info != null) {
				merged = merged == null ? info : LineCoverageInfo.mergeInfos(merged, info);
			}
		}
		return merged;
	}

	/**
	 * Returns the (1-based) lines of the head content that are new or changed compared to the baseline content. All
	 * lines are new if there is no baseline; none if there is no head content.
	 */
	public static CompactLines calculateNewAndChangedLines(@Nullable TokenElementInfo baselineContent,
			@Nullable TokenElementInfo headContent) {
		CompactLines lines = new CompactLines();
		if (headContent == null) {
			return lines;
		}
		if (baselineContent == null) {
			lines.addRange(1, headContent.calculateNumberOfLines());
			return lines;
		}
		DiffDescription diff = new LineBasedDiffer(false).performDiff(baselineContent.getText(),
				headContent.getText());
		List<Integer> changeLines = diff.getRightChangeLines();
		for (int i = 0; i + 1 < changeLines.size(); i += 2) {
			// the end line of a changed region is exclusive
			lines.addRange(changeLines.get(i), changeLines.get(i + 1) - 1);
		}
		return lines;
	}
}
