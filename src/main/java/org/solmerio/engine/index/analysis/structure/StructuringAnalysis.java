package org.solmerio.engine.index.analysis.structure;

import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.analysis.CyclomaticComplexityAnalyzer;
import org.solmerio.engine.index.analysis.FindingsBasedMethodAssessor;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.metrics.ChangeMetricsSynchronizer;
import com.melnevo.core.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndexSynchronizer;
import org.solmerio.engine.index.shared.IndexFinding;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This analysis calculates metrics based on files and generates base findings
 * for structuring issues in files (based on file size, nesting depth, etc.).
 */
public class StructuringAnalysis extends FindingsSynchronizingAnalyzingStepBase {

	/** Partition that stores the number of files. */
	public static final String NUMBER_OF_FILES_METRICS_INDEX_PARTITION = "elements";

	/** Parameter for the LOC red threshold. */
	public static final String LOC_RED_THRESHOLD_PARAMETER = "loc-red-threshold";

	/** Parameter for the LOC yellow threshold. */
	public static final String LOC_YELLOW_THRESHOLD_PARAMETER = "loc-yellow-threshold";

	/** Parameter for the SLOC red threshold. */
	public static final String SLOC_RED_THRESHOLD_PARAMETER = "sloc-red-threshold";

	/** Parameter for the SLOC yellow threshold. */
	public static final String SLOC_YELLOW_THRESHOLD_PARAMETER = "sloc-yellow-threshold";

	/** Parameter for the LSL red threshold. */
	public static final String LSL_RED_THRESHOLD_PARAMETER = "lsl-red-threshold";

	/** Parameter for the LSL yellow threshold. */
	public static final String LSL_YELLOW_THRESHOLD_PARAMETER = "lsl-yellow-threshold";

	/** Parameter for the nesting red threshold. */
	public static final String NESTING_RED_THRESHOLD_PARAMETER = "nesting-red-threshold";

	/** Parameter for the nesting yellow threshold. */
	public static final String NESTING_YELLOW_THRESHOLD_PARAMETER = "nesting-yellow-threshold";

	/** Parameter for the complexity red threshold. */
	public static final String COMPLEXITY_RED_THRESHOLD_PARAMETER = "complexity-red-threshold";

	/** Parameter for the complexity yellow threshold. */
	public static final String COMPLEXITY_YELLOW_THRESHOLD_PARAMETER = "complexity-yellow-threshold";

	/** Parameter that indicates if maximum lsl shall be sloc-based. */
	public static final String LSL_SLOC_BASED_PARAMETER = "lsl-sloc-based";

	/** Parameter that indicates if lsl should be statement-based. */
	public static final String LSL_STATEMENT_BASED_PARAMETER = "lsl-statement-based";

	/** Parameter that indicates if lsl assessments should be sloc-based. */
	public static final String LSL_ASSESSMENT_SLOC_BASED_PARAMETER = "lsl-assessment-sloc-based";

	/** Parameter that indicates if nesting assessments should be sloc-based. */
	public static final String NESTING_ASSESSMENT_SLOC_BASED_PARAMETER = "nesting-assessment-sloc-based";

	/** Parameter that indicates if complexity assessments should be sloc-based. */
	public static final String COMPLEXITY_ASSESSMENT_SLOC_BASED_PARAMETER = "complexity-assessment-sloc-based";

	/** LOC red threshold. */
	@StepParameter(LOC_RED_THRESHOLD_PARAMETER)
	private int locRedThreshold;

	/** LOC yellow threshold. */
	@StepParameter(LOC_YELLOW_THRESHOLD_PARAMETER)
	private int locYellowThreshold;

	/** SLOC red threshold. */
	@StepParameter(SLOC_RED_THRESHOLD_PARAMETER)
	private int slocRedThreshold;

	/** SLOC yellow threshold. */
	@StepParameter(SLOC_YELLOW_THRESHOLD_PARAMETER)
	private int slocYellowThreshold;

	/** LSL red threshold. */
	@StepParameter(LSL_RED_THRESHOLD_PARAMETER)
	private int lslRedThreshold;

	/** LSL yellow threshold. */
	@StepParameter(LSL_YELLOW_THRESHOLD_PARAMETER)
	private int lslYellowThreshold;

	/** Nesting red threshold. */
	@StepParameter(NESTING_RED_THRESHOLD_PARAMETER)
	private int nestingRedThreshold;

	/** Nesting yellow threshold. */
	@StepParameter(NESTING_YELLOW_THRESHOLD_PARAMETER)
	private int nestingYellowThreshold;

	/** Complexity red threshold. */
	@StepParameter(COMPLEXITY_RED_THRESHOLD_PARAMETER)
	private int complexityRedThreshold;

	/** Complexity yellow threshold. */
	@StepParameter(COMPLEXITY_YELLOW_THRESHOLD_PARAMETER)
	private int complexityYellowThreshold;

	/** Should maximum LSL be SLOC-based? */
	@StepParameter(value = LSL_SLOC_BASED_PARAMETER, optional = true)
	private boolean lslSlocBased = false;

	/** Should maximum LSL be statement-based? */
	@StepParameter(value = LSL_STATEMENT_BASED_PARAMETER, optional = true)
	private boolean lslStatementBased = false;

	/** Should LSL assessments be SLOC-based? */
	@StepParameter(value = LSL_ASSESSMENT_SLOC_BASED_PARAMETER, optional = true)
	private boolean lslAssessmentSlocBased = false;

	/** Should nesting assessments be SLOC-based? */
	@StepParameter(value = NESTING_ASSESSMENT_SLOC_BASED_PARAMETER, optional = true)
	private boolean nestingAssessmentSlocBased = false;

	/** Should complexity assessments be SLOC-based? */
	@StepParameter(value = COMPLEXITY_ASSESSMENT_SLOC_BASED_PARAMETER, optional = true)
	private boolean complexityAssessmentSlocBased = false;

	/** The metrics index used for computing the metrics. */
	@IndexAccess(indexName = "metrics", value = EIndexAccessMode.READ_WRITE)
	private MetricsIndex metricsIndex;

	/** The metrics index from the previous revision (used to get change metrics). */
	@IndexAccess(indexName = "metrics", value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private MetricsIndex previousMetricsIndex;

	/** The element history index used to calculate the change metrics. */
	@IndexAccess(indexName = "elementhistory", value = EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex elementHistoryIndex;

	/** The binary content index. */
	@IndexAccess(indexName = "binary-content", value = EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryElementIndex;

	/** The synchronizer for metrics. */
	private MetricsIndexSynchronizer metricsSynchronizer;

	/** The list of all current findings. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// The synchronizer is created per run because it is bound to this run's content delta, and
		// every analysis below adds its partitions to it.
		metricsSynchronizer = new MetricsIndexSynchronizer(metricsIndex,
				contentDelta);

		// These steps only collect partitions and findings; nothing is written until the
		// synchronizer runs further down.
		runFileCountAnalysis();
		runLocAnalysis();
		runShallowParsedAnalysis();

		// Change metrics are computed before the metrics synchronizer runs, so they are based on
		// the metrics index as it stood before this run's partitions are written.
		storeChangeMetrics();

		// All partitions collected by the preceding steps are written here in one pass.
		metricsSynchronizer.synchronize();

		// Findings from all analyses are collected in one map so they can be synchronized together
		// under the "structuring" group.
		synchronizeFindings(findings, "structuring");
	}

	/** Run the file count analysis and record data. */
	private void runFileCountAnalysis() {

		PairList<String, Serializable> fileCounts = new PairList<>();
		for (String uniformPath : getAddedOrChangedPathsWithoutArchitectures()) {
			// Each added or changed non-architecture file counts as 1.0, so summing the partition
			// gives the number of files.
			fileCounts.add(uniformPath, 1.0);
		}
		// Architecture paths get 0.0 so they still have an entry but do not add to the file count.
		addZeroValues(fileCounts, getAddedOrChangedArchitectures());

		metricsSynchronizer.addPartition(
				StructuringAnalysis.NUMBER_OF_FILES_METRICS_INDEX_PARTITION,
				fileCounts);
	}

	/** Select all non-architecture paths. */
	private List<String> getAddedOrChangedPathsWithoutArchitectures() {
		return CollectionUtils.filter(
				contentDelta.getAddedOrChangedKeysAsStrings(),
				uniformPath -> !isArchitecture(uniformPath));
	}

	/** Select all architecture paths. */
	private List<String> getAddedOrChangedArchitectures() {
		return CollectionUtils.filter(
				contentDelta.getAddedOrChangedKeysAsStrings(),
				uniformPath -> isArchitecture(uniformPath));
	}

	/** Computes the LOC and SLOC metrics and creates findings as needed. */
	private void runLocAnalysis() throws StorageException {

		List<TokenElementInfo> elements = getContentIndexCache().getValues(
				getAddedOrChangedPathsWithoutArchitectures());

		// Red is configured before yellow; the analyzer receives both thresholds with the same
		// message core.
		LOCAnalyzer locAnalysis = runStructuringAnalysis(
				new LOCAnalyzer(binaryElementIndex),
				"file size threshold (lines of code)", locRedThreshold,
				locYellowThreshold, elements);

		PairList<String, Serializable> loc = locAnalysis.getMetricValues();
		List<String> unsupportedPaths = CollectionUtils.filter(
				contentDelta.getAddedOrChangedKeysAsStrings(),
				uniformPath -> isArchitecture(uniformPath));

		// The "loc" partition is added before the zero values for architecture paths are appended,
		// unlike "sloc" below, so which architecture entries "loc" ends up holding depends on
		// whether addPartition keeps a reference to the list.
		metricsSynchronizer.addPartition("loc", loc);
		addZeroValues(loc, unsupportedPaths);
		findings.addAll(locAnalysis.getFindings());

		SLOCAnalyzer slocAnalysis = runStructuringAnalysis(new SLOCAnalyzer(),
				"file size threshold (source lines of code)",
				slocRedThreshold, slocYellowThreshold, elements);

		PairList<String, Serializable> sloc = slocAnalysis.getMetricValues();
		// Architecture paths are not analyzed, so they get 0.0 to keep an entry in the "sloc"
		// partition.
		addZeroValues(sloc, unsupportedPaths);
		metricsSynchronizer.addPartition("sloc", sloc);
		findings.addAll(slocAnalysis.getFindings());
	}

	/** Returns whether the uniform path refers to an architecture element. */
	private static boolean isArchitecture(String uniformPath) {
		// The check is purely by file suffix, so a path is an architecture only when it ends
		// exactly with ".architecture".
		return uniformPath.endsWith(".architecture");
	}

	/** Runs all analyses based on the shallow parser. */
	private void runShallowParsedAnalysis() throws StorageException {

		// Each shallow-parser analysis loads and filters the changed elements again inside
		// runStructuringAnalysisWithAssessment.
		runStructuringAnalysisWithAssessment(
				new ShallowParsedStatementNestingDepthAnalyzer(),
				"nesting depth threshold", nestingRedThreshold,
				nestingYellowThreshold, nestingAssessmentSlocBased,
				"nesting", "nesting-method-assessment");

		ShallowParsedLongestStatementListAnalyzer lslAnalyzer = new ShallowParsedLongestStatementListAnalyzer(
				lslSlocBased, lslStatementBased);
		String messageCore = "method length threshold (lines of code)";
		// The message says "source lines of code" only when LSL is SLOC-based; the statement-based
		// flag does not change the wording.
		if (lslSlocBased) {
			messageCore = "method length threshold (source lines of code)";
		}
		runStructuringAnalysisWithAssessment(lslAnalyzer, messageCore,
				lslRedThreshold, lslYellowThreshold, lslAssessmentSlocBased,
				"lsl", "lsl-method-assessment");

		runStructuringAnalysisWithAssessment(
				new CyclomaticComplexityAnalyzer(),
				"cyclomatic complexity threshold", complexityRedThreshold,
				complexityYellowThreshold, complexityAssessmentSlocBased,
				"complexity", "complexity-method-assessment");
	}

	/** Computes the change metrics and stores them in the metrics index. */
	private void storeChangeMetrics() throws StorageException {
		ChangeMetricsSynchronizer changeMetricsSynchronizer = new ChangeMetricsSynchronizer(
				getSchedulingCommit(), metricsIndex, previousMetricsIndex,
				elementHistoryIndex, contentDelta);
		changeMetricsSynchronizer.synchronize();
	}

	/**
	 * Run structuring analysis.
	 *
	 * @param <T>
	 *            analyzer type.
	 * @param instance
	 *            analyzer without configuration
	 * @param messageCore
	 *            core of the finding generation message
	 * @param redThreshold
	 *            red threshold
	 * @param yellowThreshold
	 *            yellow threshold
	 * @param elements
	 *            the list of input elements
	 */
	private static <T extends NumericMetricAnalyzerBase> T runStructuringAnalysis(
			T instance, String messageCore, int redThreshold,
			int yellowThreshold, Collection<TokenElementInfo> elements) {

		// Both thresholds are registered on the same analyzer before it runs, so one analyze call
		// produces both red and yellow findings.
		instance.setFindingThreshold(redThreshold, ETrafficLightColor.RED,
				messageCore);
		instance.setFindingThreshold(yellowThreshold, ETrafficLightColor.YELLOW,
				messageCore);
		instance.analyze(elements);
		return instance;
	}

	/** Get elements that can be shallow parsed. */
	private List<TokenElementInfo> getShallowParseableChangedElements()
			throws StorageException {
		List<TokenElementInfo> elements = getContentIndexCache().getValues(
				contentDelta.getAddedOrChangedKeysAsStrings());
		// Only elements whose language the shallow parser supports are kept; all other changed
		// paths get default values in the caller.
		elements = CollectionUtils.filter(elements, element -> ShallowParserFactory
				.supportsLanguage(element.getLanguage()));
		return elements;
	}

	/**
	 * Run structuring analysis.
	 *
	 * @param <T>
	 *            analyzer type.
	 * @param instance
	 *            analyzer without configuration
	 * @param messageCore
	 *            core of the finding generation message
	 * @param redThreshold
	 *            red threshold
	 * @param yellowThreshold
	 *            yellow threshold
	 * @param assessmentSlocBased
	 *            indicates if assessments should be SLOC-based
	 * @param metricPartition
	 *            the partition for the metric
	 * @param assessmentPartition
	 *            the partition for the metric assessments
	 */
	private <T extends NumericMetricAnalyzerBase> void runStructuringAnalysisWithAssessment(
			T instance, String messageCore, int redThreshold,
			int yellowThreshold, boolean assessmentSlocBased,
			String metricPartition, String assessmentPartition)
			throws StorageException {

		List<TokenElementInfo> elements = getShallowParseableChangedElements();
		NumericMetricAnalyzerBase analyzer = runStructuringAnalysis(instance,
				messageCore, redThreshold, yellowThreshold, elements);
		// This local map is the analyzer's own finding set; it is copied into the field and also
		// passed to the assessor, so assessments only see findings of this analysis.
		ListMap<String, IndexFinding> findings = analyzer.getFindings();
		this.findings.addAll(findings);

		PairList<String, Serializable> metrics = analyzer.getMetricValues();
		// Every added or changed path that got no metric value, including unparseable or
		// architecture files, receives 0.0 so the partition covers the whole delta.
		addZeroValues(metrics, CollectionUtils.subtract(
				contentDelta.getAddedOrChangedKeysAsStrings(),
				metrics.extractFirstList()));
		metricsSynchronizer.addPartition(metricPartition, metrics);

		FindingsBasedMethodAssessor assessor = new FindingsBasedMethodAssessor(
				assessmentSlocBased);
		PairList<String, Serializable> assessmentMetrics = assessor
				.computeAssessmentMetricValues(elements, findings);
		// Paths without a computed assessment get an empty Assessment, which keeps the partition
		// complete for the delta.
		addEmptyAssessments(assessmentMetrics, CollectionUtils.subtract(
				contentDelta.getAddedOrChangedKeysAsStrings(),
				assessmentMetrics.extractFirstList()));
		metricsSynchronizer.addPartition(assessmentPartition,
				assessmentMetrics);

	}

	/** Add empty assessments for the given paths. */
	private static void addEmptyAssessments(
			PairList<String, Serializable> metricValues,
			Collection<String> uniformPaths) {
		for (String uniformPath : uniformPaths) {
			metricValues.add(uniformPath, new Assessment());
		}
	}

	/** Add zero values for the given paths. */
	private static void addZeroValues(
			PairList<String, Serializable> metricValues,
			Collection<String> uniformPaths) {
		for (String uniformPath : uniformPaths) {
			metricValues.add(uniformPath, 0.0);
		}
	}

}
