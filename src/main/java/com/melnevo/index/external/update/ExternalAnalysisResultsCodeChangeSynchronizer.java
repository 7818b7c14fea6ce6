package com.melnevo.index.external.update;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.external.ExternalAnalysisValueIndex;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorBase;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultProcessorManager;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Keeps the stored external analysis results in line with the code: when code files change, their uploaded results
 * of all partitions are extracted again for the new content (so that e.g. findings are placed on the new code), and
 * the results of deleted code files are removed.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ExternalAnalysisResultsCodeChangeSynchronizer extends ChangeProcessorAnalysisStep {

	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta contentDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalAnalysisValueIndex externalAnalysisValueIndex;

	/** The processors storing the results (findings, line coverage and test executions). */
	@StepParameterObject
	private final ExternalAnalysisResultProcessorManager processorManager = new ExternalAnalysisResultProcessorManager();

	@Override
	public void execute() throws Exception {
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		List<String> deletedPaths = contentDelta.getDeletedKeysAsStrings();
		List<BasicTokenElementInfo> elements = basicTokenElementIndex.getValues(changedPaths);
		for (String partition : externalAnalysisValueIndex.getPartitions()) {
			reextract(partition, changedPaths, elements);
			removeDeleted(partition, deletedPaths);
		}
		processorManager.persistAll(getSchedulingCommit());
	}

	/** Extracts the stored results of the changed files of the partition again, for their current content. */
	private void reextract(String partition, List<String> changedPaths, List<BasicTokenElementInfo> elements)
			throws Exception {
		List<ExternalAnalysisResults> results = externalAnalysisValueIndex.getExternalAnalysisResults(partition,
				changedPaths);
		for (int i = 0; i < changedPaths.size(); i++) {
			if (results.get(i) == null || elements.get(i) == null) {
				continue;
			}
			UniformPath path = UniformPathCompatibilityUtil.convert(changedPaths.get(i));
			for (ExternalAnalysisResultProcessorBase<?> processor : processorManager.getAllProcessors()) {
				extract(processor, partition, path, results.get(i), elements.get(i));
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void extract(ExternalAnalysisResultProcessorBase processor, String partition, UniformPath path,
			ExternalAnalysisResults results, BasicTokenElementInfo element) throws Exception {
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
