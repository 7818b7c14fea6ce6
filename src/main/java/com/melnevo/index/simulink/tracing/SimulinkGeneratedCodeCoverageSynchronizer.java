package com.melnevo.index.simulink.tracing;

import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.AnalysisStep;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.SimulinkModelInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testcoverage.LineCoverageIndex;

/**
 * Derives the test coverage of the elements of Simulink models from the line coverage of the code generated from
 * them: each code line belongs to the element referenced last before it. Stores the coverage per model and the
 * coverable and covered lines of the whole model as metrics.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class SimulinkGeneratedCodeCoverageSynchronizer extends SimulinkGeneratedCodeSynchronizerBase {

	/** The metric of coverable model lines. */
	public static final String COVERABLE_LINES_METRIC = "model-coverable-lines";

	/** The metric of covered model lines. */
	public static final String COVERED_LINES_METRIC = "model-covered-lines";

	/** The changes of the coverage. */
	@DeltaSource(LineCoverageIndex.class)
	private KeyDelta coverageDelta;

	/** The line coverage. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private LineCoverageIndex lineCoverageIndex;

	/** The derived coverage to update. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private DerivedTestCoverageIndex derivedTestCoverageIndex;

	/** The metrics to update. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "metrics")
	private MetricsIndex metricsIndex;

	@Override
	public void execute() throws StorageException {
		List<String> metrics = List.of(COVERABLE_LINES_METRIC, COVERED_LINES_METRIC);
		derivedTestCoverageIndex.removeCoverageInfos(modelDelta.getDeletedKeysAsStrings());
		metricsIndex.removeEntries(modelDelta.getDeletedKeysAsStrings(), metrics);
		PairList<String, DerivedTestCoverageInfo> infos = new PairList<>();
		PairList<String, Integer> coverableLines = new PairList<>();
		PairList<String, Integer> coveredLines = new PairList<>();
		List<String> partitions = lineCoverageIndex.getPartitions();
		for (GeneratedCode code : determineAffectedCode(!coverageDelta.isEmpty()).values()) {
			Map<String, LineCoverageInfo> coverage = loadCoverage(code.codeFiles(), partitions);
			List<TokenElementInfo> elements = contentIndex.getTokenElements(code.codeFiles());
			for (String modelPath : modelInfoIndex.getUniformPathsForModelName(code.modelName())) {
				SimulinkModelInfo modelInfo = modelInfoIndex.getModelInfo(modelPath);
				if (modelInfo == null) {
					continue;
				}
				DerivedTestCoverageInfo info = new DerivedTestCoverageInfo();
				info.adjustToModel(modelInfo);
				for (TokenElementInfo element : elements) {
					if (element != null) {
						insertTracedRegions(info, element, code.abbreviations());
					}
				}
				info.recalculateCoverage(coverage);
				info.sort();
				infos.add(modelPath, info);
				coverableLines.add(modelPath, info.getFirstInfoCoverableLines());
				coveredLines.add(modelPath, info.getFirstInfoCoveredLines());
			}
		}
		derivedTestCoverageIndex.setCoverageInfos(infos);
		metricsIndex.setMetricValues(List.of(coverableLines, coveredLines), metrics);
	}

	/** Loads the coverage of the code files, merged over all partitions; files without coverage get none. */
	private Map<String, LineCoverageInfo> loadCoverage(List<String> codeFiles, List<String> partitions)
			throws StorageException {
		Map<String, LineCoverageInfo> result = new HashMap<>();
		for (String codeFile : codeFiles) {
			result.put(codeFile, new LineCoverageInfo(false));
		}
		for (Map<String, LineCoverageInfo> partitionCoverage : lineCoverageIndex.getCoverageInfos(partitions, codeFiles)
				.values()) {
			partitionCoverage.forEach((path, info) -> result.merge(path, info, LineCoverageInfo::mergeInfos));
		}
		return result;
	}

	/** Maps the regions of code belonging to model elements to these elements. */
	private static void insertTracedRegions(DerivedTestCoverageInfo info, TokenElementInfo element,
			Map<String, String> abbreviations) {
		List<String> tracedElements = TracelinkAbbreviationIndex.determineTracedElements(element.getText(),
				abbreviations);
		int start = 0;
		for (int line = 1; line <= tracedElements.size(); line++) {
			boolean regionEnds = line == tracedElements.size()
					|| !Objects.equals(tracedElements.get(line), tracedElements.get(start));
			if (regionEnds) {
				if (tracedElements.get(start) != null) {
					info.insertSourceLocation(tracedElements.get(start),
							new TextRegionLocation(element.getUniformPath(), -1, -1, start + 1, line));
				}
				start = line;
			}
		}
	}
}
