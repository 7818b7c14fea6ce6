package com.melnevo.index.external.update;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.core.findings.LocationAdjuster;
import com.melnevo.index.external.ExternalAnalysisValueIndex;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultFindings;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.report.ExternalAnalysisImportInfoFingerprintsForPathIndex;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultFindingsProcessor;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorBase;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorManager;
import com.melnevo.index.repository.history.ElementHistoryIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Keeps the stored external analysis results in line with the code: when code files change, their uploaded findings
 * of all partitions are moved to their code in the new content (as at an upload), the uploaded results of a moved file
 * go with it to its new path, and the results of deleted code files are removed. The line coverage of a changed file
 * is left to the partition's next upload (see {@link ExternalAnalysisResultsProcessor}), as a code commit is no test
 * run.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ExternalAnalysisResultsCodeChangeSynchronizer extends ChangeProcessorAnalysisStep {

	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta contentDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private BasicTokenElementIndex parentBasicTokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAnalysisValueIndex externalAnalysisValueIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex elementHistoryIndex;

	/** The stored findings, written by the findings processor. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/** The stored findings as of the parent commit, which are moved to the new content. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private FindingsIndex parentFindingsIndex;

	/** The fingerprints of the reports' results of each file, which change when a report of this commit brings them. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAnalysisImportInfoFingerprintsForPathIndex fingerprintsIndex;

	/** The fingerprints of the reports' results of each file as of the parent commit. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private ExternalAnalysisImportInfoFingerprintsForPathIndex parentFingerprintsIndex;

	/** The processors storing the results (findings, coverage, test executions and execution units). */
	@StepParameterObject
	private final ExternalAnalysisResultProcessorManager processorManager = new ExternalAnalysisResultProcessorManager();

	@Override
	public void execute() throws Exception {
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		List<String> deletedPaths = contentDelta.getDeletedKeysAsStrings();
		List<BasicTokenElementInfo> elements = basicTokenElementIndex.getValues(changedPaths);
		// a moved file (its origin deleted) takes the results of its origin, a copy keeps its own
		List<String> sourcePaths = new ArrayList<>(changedPaths);
		List<@Nullable String> originPaths = elementHistoryIndex.getOriginPaths(changedPaths, getSchedulingCommit());
		Set<String> deleted = new HashSet<>(deletedPaths);
		for (int i = 0; i < changedPaths.size(); i++) {
			if (deleted.contains(originPaths.get(i))) {
				sourcePaths.set(i, originPaths.get(i));
			}
		}
		List<BasicTokenElementInfo> parentElements = parentBasicTokenElementIndex.getValues(sourcePaths);
		for (String partition : externalAnalysisValueIndex.getPartitions()) {
			reextract(partition, changedPaths, sourcePaths, elements, parentElements);
			removeDeleted(partition, deletedPaths);
		}
		processorManager.persistAll(getSchedulingCommit());
	}

	/**
	 * Extracts the results of the partition for the changed files: the findings stored at their source paths in the
	 * parent commit, adjusted to the new content, unless a report of this commit brings the file's findings (which the
	 * results processor stores at their own lines, before or after this step); the other uploaded results only for a
	 * file new at its path (moved there, or added, which also takes its uploaded findings as they are).
	 */
	private void reextract(String partition, List<String> changedPaths, List<String> sourcePaths,
			List<BasicTokenElementInfo> elements, List<BasicTokenElementInfo> parentElements) throws Exception {
		List<ExternalAnalysisResults> results = externalAnalysisValueIndex.getExternalAnalysisResults(partition,
				sourcePaths);
		List<@Nullable ArrayList<IndexFinding>> findings = parentFindingsIndex.getFindings(
				ExternalAnalysisResultFindingsProcessor.makeExternalFindingsPartition(partition), sourcePaths);
		List<@Nullable HashSet<String>> reported = fingerprintsIndex.getValues(partition, changedPaths);
		List<@Nullable HashSet<String>> parentReported = parentFingerprintsIndex.getValues(partition, changedPaths);
		for (int i = 0; i < changedPaths.size(); i++) {
			BasicTokenElementInfo parentElement = parentElements.get(i);
			if (elements.get(i) == null) {
				continue;
			}
			ExternalAnalysisResults adjustedFindings = results.get(i);
			if (!Objects.equals(reported.get(i), parentReported.get(i))) {
				adjustedFindings = null;
			} else if (parentElement != null) {
				List<IndexFinding> adjusted = adjustFindings(findings.get(i), parentElement, elements.get(i),
						changedPaths.get(i));
				adjustedFindings = adjusted == null ? null
						: new ExternalAnalysisResults(List.of(new ExternalAnalysisResultFindings(adjusted)));
				if (adjusted != null && ExternalAnalysisResultFindingsProcessor.isReviewFindingPartition(partition)) {
					// the processor adds review findings to the stored ones (numbered anew), so these replace them
					findingsIndex.setFindings(ExternalAnalysisResultFindingsProcessor.makeExternalFindingsPartition(
							partition), changedPaths.get(i), new ArrayList<>(adjusted), null);
					adjustedFindings = null;
				}
			}
			boolean newAtPath = parentElement == null || !sourcePaths.get(i).equals(changedPaths.get(i));
			UniformPath path = UniformPathCompatibilityUtil.convert(changedPaths.get(i));
			for (ExternalAnalysisResultProcessorBase<?> processor : processorManager.getAllProcessors()) {
				if (processor.getResultClass() == ExternalAnalysisResultFindings.class) {
					extract(processor, partition, path, adjustedFindings, elements.get(i));
				} else if (newAtPath) {
					extract(processor, partition, path, results.get(i), elements.get(i));
				}
			}
		}
	}

	/**
	 * Returns the findings moved from the parent's content to their code in the new content at the path (findings
	 * whose code is gone are dropped), or {@code null} if there are none.
	 */
	private static @Nullable List<IndexFinding> adjustFindings(@Nullable List<IndexFinding> findings,
			BasicTokenElementInfo parentElement, BasicTokenElementInfo element, String path) {
		if (findings == null || findings.isEmpty()) {
			return null;
		}
		LocationAdjuster adjuster = new LocationAdjuster(parentElement.getText(), element.getText(), path);
		return IndexFindingUtils.adjustFindingLocations(adjuster, findings, IndexFinding::new);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void extract(ExternalAnalysisResultProcessorBase processor, String partition, UniformPath path,
			@Nullable ExternalAnalysisResults results, BasicTokenElementInfo element) throws Exception {
		if (results == null) {
			return;
		}
		for (ExternalAnalysisResult<?> result : (List<ExternalAnalysisResult<?>>) results
				.getByType(processor.getResultClass())) {
			processor.extract(partition, path, result, getSchedulingCommit(), getSchedulingCommit(), element);
		}
	}

	/** Removes the stored data of the partition for the deleted code files. */
	private void removeDeleted(String partition, List<String> deletedPaths) throws Exception {
		if (deletedPaths.isEmpty()) {
			return;
		}
		for (ExternalAnalysisResultProcessorBase<?> processor : processorManager.getAllProcessors()) {
			List<PartitionAndPath> relevant = new ArrayList<>();
			for (String path : processor.filterToRelevantStringPaths(deletedPaths)) {
				relevant.add(new PartitionAndPath(partition, path));
			}
			if (!relevant.isEmpty()) {
				processor.processDeleted(relevant, getSchedulingCommit());
			}
		}
	}
}
