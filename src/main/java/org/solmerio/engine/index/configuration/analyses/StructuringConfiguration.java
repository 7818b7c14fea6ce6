package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.analysis.structure.StructuringAnalysis;
import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.core.metrics.AssessedRange;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * This is the configuration of the structuring analysis (file size, method
 * length, nesting depth).
 */
public class StructuringConfiguration extends AnalysisConfigurationBase {

	/** {@value} */
	public static final String NESTING_DEPTH_ANALYSIS_GROUP_NAME = "Nesting Depth";

	/** Identifier for a nesting depth violation in the findings schema. */
	public static final String NESTING_DEPTH_TYPE_ID = IndexFinding
			.makeFindingTypeId("Metric Violations", NESTING_DEPTH_ANALYSIS_GROUP_NAME);

	/** {@value} */
	public static final String METHOD_LENGTH_ANALYSIS_GROUP_NAME = "Method Length";

	/** Identifier for a method length violation in the findings schema. */
	public static final String METHOD_LENGTH_TYPE_ID = IndexFinding
			.makeFindingTypeId("Metric Violations", "LSL");

	/** {@value} */
	public static final String FILE_SIZE_ANALYSIS_GROUP_NAME = "File Size";

	/** {@value} */
	public static final String COMPLEXITY_ANALYSIS_GROUP_NAME = "Cyclomatic Complexity";

	/** Identifier for a cyclomatic complexity violation in the findings schema. */
	public static final String COMPLEXITY_TYPE_ID = IndexFinding
			.makeFindingTypeId("Metric Violations", COMPLEXITY_ANALYSIS_GROUP_NAME);

	/** Name of the loc metric */
	public static final String LOC_METRIC = "loc";

	/** Name of the sloc metric */
	public static final String SLOC_METRIC = "sloc";

	/** {@value} */
	private static final String STRUCTURE_QUALITY_INDICATOR_NAME = "Structure";

	/** Disables the LOC and SLOC metrics entirely. */
	@ConfigExposed(name = "Disable LOC metrics", description = "Diables calculation of LOC "
			+ "and SLOC.", visibility = EConfigVisibility.EXPERT)
	private boolean disableLocMetrics = false;

	/** Measure file size in SLOC? LOC otherwise. */
	@ConfigExposed(name = "SLOC-Based", description = "Measure file size in SLOC instead of LOC.")
	private boolean fileSizeSLOCBased = true;

	/** Thresholds for the file size metric. */
	@ConfigExposed(name = "Thresholds", description = "Thresholds for file size.")
	private NumericThresholds fileSizeThresholds = new NumericThresholds(300, 750);

	/** File size assessment metric configuration. */
	private final MetricDescriptor fileSizeAssessmentMetric = new MetricDescriptor(
			"File Size Assessment",
			"Assessment metric for the file size which measures what fraction of the code is part "
					+ "of long files.");

	/** Use SLOC instead of LOC as size for the file size assessment? */
	@ConfigExposed(name = "File Size Assessment is SLOC-Based", description = "Measure file size "
			+ "for file size assessment in SLOC instead of LOC.")
	private boolean fileSizeAssessmentMetricSLOCBased = true;

	/** File size finding configuration. */
	private final FindingDescriptor fileSizeFinding = new FindingDescriptor(
			"Long File",
			EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class),
			EFindingEnablement.AUTO,
			"Long files can complicate both locating a specific feature within a file and understanding "
					+ "the consequences of a change. Ideally, a file should contain a clearly "
					+ "defined set of features. Very long files often indicate that too many "
					+ "features are intermixed in the code.\n\n"
					+ " The reduction of file length should not be performed only syntactically "
					+ "(e.g. by folding all lines into a single line or using a preprocessor "
					+ "for splitting the files), but rather by separating the different features "
					+ "or concerns of a class and placing them into separate files or classes. ");

	/**
	 * Measure method length in SLOC? LOC otherwise.
	 */
	@ConfigExposed(name = "SLOC-Based", description = "Measure method length in SLOC instead of LOC.")
	private boolean methodLengthSLOCBased = true;

	/**
	 * Measure method length by the number of statements instead of LOC or SLOC?
	 */
	@ConfigExposed(name = "Statements-Based", description = "Measure method length by counting "
			+ "the number of Statements instead of LOC or SLOC.")
	private boolean methodLengthNumberOfStatements = false;

	/**
	 * Thresholds for the method length metric; used to compute finding
	 * assignments and assessment metrics.
	 */
	@ConfigExposed(name = "Method Length Thresholds", description = "Thresholds for method " + "length.")
	private NumericThresholds methodLengthThresholds = new NumericThresholds(30, 75);

	/** LSL metric configuration. */
	private final MetricDescriptor methodLengthMetric = new MetricDescriptor("Method Length",
			"The length of the longest method per file.");

	/**
	 * LSL assessment metric configuration.
	 */
	private final MetricDescriptor methodLengthAssessmentMetric = new MetricDescriptor(
			"Method Length Assessment",
			"Assessment metric for the method length which measures what fraction of the code is part "
					+ "of long methods.");

	/**
	 * Use SLOC instead of LOC as size for the LSL assessment?
	 */
	@ConfigExposed(name = "Method Length Assessment is SLOC-Based", description = "Measure size "
			+ "for method length assessment in SLOC instead of LOC.")
	private boolean methodLengthAssessmentMetricSLOCBased = true;

	/**
	 * Use the method-based LSL assessment metric for aggregation, or the
	 * file-based assessment metric.
	 */
	@ConfigExposed(name = "Method Length Assessment is Method-Based", description = "Aggregate "
			+ "method length assessment by method instead of by file.")
	private boolean methodLengthAssessmentMetricMethodBased = true;

	/** LSL finding configuration. */
	private final FindingDescriptor methodLengthFinding = new FindingDescriptor(
			"Long Method",
			EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class),
			EFindingEnablement.AUTO,
			"Long lists of statements in functions, methods, static initializers, or as top-level code complicate both "
					+ "code understanding and modification, as often the entire statement sequence has to be understood "
					+ "before introducing changes. Shorter functions and methods and help when browsing the source code, "
					+ "as their names can act as a summary of the functionality and release the developer from reading the "
					+ "low-level implementation.\n\nThe best way to reduce the length is typically the extraction of smaller "
					+ "methods. Often, inline comments already hint at good points for splitting a sequence of statements.");

	/**
	 * Thresholds for the nesting depth metric; used to compute finding
	 * assignments and assessment metrics.
	 */
	@ConfigExposed(name = "Nesting Depth Thresholds", description = "Thresholds for nesting "
			+ "depth.")
	private NumericThresholds nestingDepthThresholds = new NumericThresholds(3, 5);

	/** Nesting depth metric configuration. */
	private final MetricDescriptor nestingDepthMetric = new MetricDescriptor("Nesting Depth",
			"The deepest nesting per file.");

	/** Nesting depth metric assessment configuration. */
	private final MetricDescriptor nestingDepthAssessmentMetric = new MetricDescriptor(
			"Nesting Depth Assessment",
			"Assessment metric for the nesting depth which measures what fraction of the code is "
					+ "part of deeply nested methods.");

	/**
	 * Use SLOC instead of LOC as size for the nesting depth assessment?
	 */
	@ConfigExposed(name = "Nesting Depth Assessment is SLOC-Based", description = "Measure size "
			+ "for nesting depth assessment in SLOC instead of LOC.")
	private boolean nestingDepthAssessmentMetricSLOCBased = true;

	/**
	 * Use nesting depth method-based assessment metric for aggregation, or
	 * file-based assessment metric.
	 */
	@ConfigExposed(name = "Nesting Depth Assessment is Method-Based", description = "Aggregate "
			+ "nesting depth assessment by method instead of by file.")
	private boolean nestingDepthAssessmentMetricMethodBased = true;

	/** Nesting depth finding configuration. */
	private final FindingDescriptor nestingDepthFinding = new FindingDescriptor(
			"Deep Nesting",
			EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class),
			EFindingEnablement.AUTO,
			"Deep nesting of control structures, such as conditionals and loops, complicate the understanding of the context and conditions "
					+ "holding at the deeply nested statements. Often the end of each nested construct is not easy to spot.\n\n"
					+ "To resolve deep nesting, you can extract methods where the context is described in the method name and comment. "
					+ "Often deep nesting can also be reduced by merging conditional statements or by rephrasing positive conditionals to "
					+ "negative ones in combination with a return statement (early exit).");

	/**
	 * Thresholds for the cyclomatic complexity metric; used to compute finding
	 * assignments and assessment metrics.
	 */
	@ConfigExposed(name = "Cyclomatic Complexity Thresholds", description = "Thresholds for "
			+ "cyclomatic complexity.")
	private NumericThresholds complexityThresholds = new NumericThresholds(10, 20);

	/** Cyclomatic complexity metric configuration. */
	private final MetricDescriptor complexityMetric = new MetricDescriptor("Cyclomatic Complexity",
			"The deepest cyclomatic complexity per file.");

	/** Cyclomatic complexity metric assessment configuration. */
	private final MetricDescriptor complexityAssessmentMetric = new MetricDescriptor(
			"Cyclomatic Complexity Assessment",
			"Assessment for cyclomatic complexity per file.");

	/**
	 * Use SLOC instead of LOC as size for the cyclomatic complexity assessment?
	 */
	@ConfigExposed(name = "Cyclomatic Complexity Assessment is SLOC-Based", description = "Measure "
			+ "size for cyclomatic complexity assessment in SLOC instead of LOC.")
	private boolean complexityAssessmentMetricSLOCBased = true;

	/**
	 * Use cyclomatic complexity method-based assessment metric for
	 * aggregation, or file-based assessment metric.
	 */
	@ConfigExposed(name = "Cyclomatic Complexity Assessment is Method-Based", description = "Aggregate "
			+ "cyclomatic complexity assessment by method instead of by file.")
	private boolean complexityAssessmentMetricMethodBased = true;

	/** Cyclomatic complexity finding configuration. */
	private final FindingDescriptor complexityFinding = new FindingDescriptor(
			"High Cyclomatic Complexity",
			EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class),
			EFindingEnablement.AUTO,
			"High cyclomatic complexity indicates methods with many control structures, such as conditionals and loops. These complicate "
					+ "the understanding of the method and require lots of test cases to cover properly.\n\n"
					+ "To resolve high complexity, you can extract methods for specific parts of the code.");

	/** Constructor. */
	public StructuringConfiguration() {
		// The same "Value" property description is set on all four finding descriptors. This
		// happens before autoExpose runs.
		for (FindingDescriptor findingDescriptor : Arrays.asList(fileSizeFinding, methodLengthFinding,
				nestingDepthFinding, complexityFinding)) {
			findingDescriptor.setPropertyDescription("Value", "The actual value of the metric.");
		}
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The metrics are created before the findings and the trigger. The trigger's threshold
		// parameters refer to the same metric names that are registered here.
		createStructuringMetrics(proxy.getCodeMetricSchema());
		createFindings(proxy);

		createTriggers(proxy);
	}

	/** Creates triggers for the structuring analysis for this configuration. */
	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder metricsSynchronizer = new TriggerBuilder(StructuringAnalysis.class,
				ETriggerConcurrency.PARALLEL);
		// All options reach the analysis as strings produced by Boolean.toString or
		// Integer.toString, for example "true" or "30".
		metricsSynchronizer.addBlockParameter("lsl-sloc-based", Boolean.toString(methodLengthSLOCBased));
		metricsSynchronizer.addBlockParameter("lsl-statement-based",
				Boolean.toString(methodLengthNumberOfStatements));
		metricsSynchronizer.addBlockParameter("lsl-assessment-sloc-based",
				Boolean.toString(methodLengthAssessmentMetricSLOCBased));
		metricsSynchronizer.addBlockParameter("nesting-assessment-sloc-based",
				Boolean.toString(nestingDepthAssessmentMetricSLOCBased));
		metricsSynchronizer.addBlockParameter("complexity-assessment-sloc-based",
				Boolean.toString(complexityAssessmentMetricSLOCBased));
		// The same file size thresholds are passed under both the loc and the sloc prefix. The
		// analysis therefore gets a matching threshold pair whichever size measure it uses.
		addThresholds(metricsSynchronizer, LOC_METRIC, fileSizeThresholds);
		addThresholds(metricsSynchronizer, SLOC_METRIC, fileSizeThresholds);
		addThresholds(metricsSynchronizer, "lsl", methodLengthThresholds);
		addThresholds(metricsSynchronizer, "nesting", nestingDepthThresholds);
		addThresholds(metricsSynchronizer, "complexity", complexityThresholds);
		proxy.createTrigger(metricsSynchronizer);
	}

	/** Adds the thresholds to the synchronizer. */
	private static void addThresholds(TriggerBuilder metricsSynchronizer, String attributeNamePrefix,
			NumericThresholds thresholds) {
		// The parameter names are built as the prefix plus "-red-threshold" and
		// "-yellow-threshold", for example "lsl-red-threshold". The analysis reads them under
		// these names, so the prefixes and suffixes have to stay in line with it.
		metricsSynchronizer.addBlockParameter(attributeNamePrefix + "-red-threshold",
				Integer.toString(thresholds.getRedThreshold()));
		metricsSynchronizer.addBlockParameter(attributeNamePrefix + "-yellow-threshold",
				Integer.toString(thresholds.getYellowThreshold()));
	}

	/** Creates the necessary metrics for structure quality. */
	private void createStructuringMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {

		schema.addMetric("files",
				schema.createMetricIndexSource("elements"), "Files",
				"Number of Files", EMetricValueType.NUMERIC, EAggregation.SUM, EMetricProperty.SIZE_METRIC,
				EMetricProperty.QUALITY_NEUTRAL);

		// LOC and SLOC are always registered, even when disabled, because the assessment metrics
		// below use them as size metrics.
		createNumericMetric(LOC_METRIC, "Lines of Code", schema, EAggregation.SUM, !disableLocMetrics,
				EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL);
		createNumericMetric(SLOC_METRIC, "Source Lines of Code", schema, EAggregation.SUM,
				!disableLocMetrics, EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL);

		// The choice between LOC and SLOC here only picks which value is assessed for file size.
		// The size used to weight that assessment is chosen separately by
		// fileSizeAssessmentMetricSLOCBased.
		String fileSizeValueMetric = LOC_METRIC;
		if (fileSizeSLOCBased) {
			fileSizeValueMetric = SLOC_METRIC;
		}
		// File size has no method-based variant, so it always uses the file-based assessment.
		createAssessmentMetric(fileSizeValueMetric, fileSizeAssessmentMetric, fileSizeThresholds,
				fileSizeAssessmentMetricSLOCBased, schema);

		// The longest method length per file is aggregated with MAX, unlike the size metrics,
		// which are summed.
		createNumericMetric("lsl", "Longest Method Length", schema, EAggregation.MAX,
				methodLengthMetric.isMetricEnabled());
		createAssessmentMetricWithMethodAggregation("lsl", methodLengthAssessmentMetric,
				methodLengthThresholds, methodLengthAssessmentMetricSLOCBased,
				methodLengthAssessmentMetricMethodBased, "lsl-method-assessment", schema);

		createNumericMetric("nesting", "Maximum Nesting Depth", schema, EAggregation.MAX,
				nestingDepthMetric.isMetricEnabled());
		createAssessmentMetricWithMethodAggregation("nesting", nestingDepthAssessmentMetric,
				nestingDepthThresholds, nestingDepthAssessmentMetricSLOCBased,
				nestingDepthAssessmentMetricMethodBased, "nesting-method-assessment", schema);

		createNumericMetric("complexity", "Maximum Cyclomatic Complexity", schema,
				EAggregation.MAX, complexityMetric.isMetricEnabled());
		createAssessmentMetricWithMethodAggregation("complexity", complexityAssessmentMetric,
				complexityThresholds, complexityAssessmentMetricSLOCBased,
				complexityAssessmentMetricMethodBased, "complexity-method-assessment", schema);
	}

	/**
	 * Creates an assessment metric based on a value metric and some thresholds, using
	 * an assessment local to each method to determine the value in each file.
	 *
	 * @param valueMetric
	 *            The value metric without the -assessment suffix, e.g. lsl
	 * @param thresholds
	 *            Threshold object with red and yellow thresholds
	 * @param sizeIsSLOCBased
	 *            If true, for each file the size SLOC will be determined. Otherwise
	 *            LOC.
	 * @param useMethodBasedMetric
	 *            If true, the value in the file will be aggregated from the
	 *            method-based version of the given metric
	 * @param methodBasedMetricName
	 *            The name of the method-based metric that exists in the methods
	 */
	private static void createAssessmentMetricWithMethodAggregation(String valueMetric,
			MetricDescriptor assessmentMetric,
			NumericThresholds thresholds,
			boolean sizeIsSLOCBased,
			boolean useMethodBasedMetric,
			String methodBasedMetricName,
			MetricSchemaProxy schema) throws ProjectConfigurationException {
		// The method-based source is used only when the metric is enabled and the method-based
		// option is on. In every other case the file-based assessment is built instead, and that
		// path returns early when the metric is disabled. So a disabled metric never gets a schema
		// entry from this method.
		if (assessmentMetric.isMetricEnabled() && useMethodBasedMetric) {
			// This entry reads the per-method assessment named by methodBasedMetricName and sums
			// it. The thresholds and sizeIsSLOCBased are not used on this path.
			schema.addMetric(valueMetric + "-assessment",
					schema.createMetricIndexSource(methodBasedMetricName),
					assessmentMetric.getName(), assessmentMetric.getDescription(),
					EMetricValueType.ASSESSMENT, EAggregation.SUM);
		} else {
			createAssessmentMetric(valueMetric, assessmentMetric, thresholds, sizeIsSLOCBased, schema);
		}
	}

	/**
	 * Creates an assessment metric based on a value metric and some
	 * thresholds.
	 *
	 * @param valueMetric
	 *            The value metric without the -assessment suffix, e.g. lsl
	 * @param thresholds
	 *            Threshold object with red and yellow thresholds
	 * @param sizeIsSLOCBased
	 *            If true, SLOC will be used as size metric. Otherwise LOC.
	 */
	private static void createAssessmentMetric(String valueMetric, MetricDescriptor assessmentMetric,
			NumericThresholds thresholds, boolean sizeIsSLOCBased, MetricSchemaProxy schema) throws ProjectConfigurationException {
		if (!assessmentMetric.isMetricEnabled()) {
			return;
		}
		// Values below the yellow threshold are green and values from yellow up to red are yellow.
		// No range is given at or above red, so those values fall outside both ranges. The lower
		// bound of -1 lets a value of 0 count as green. With the default method length thresholds
		// (30, 75), lengths 0 to 29 are green and 30 to 74 are yellow.
		AssessedRange[] ranges = new AssessedRange[] {
				new AssessedRange(-1, thresholds.getYellowThreshold(), ETrafficLightColor.GREEN),
				new AssessedRange(thresholds.getYellowThreshold(), thresholds.getRedThreshold(),
						ETrafficLightColor.YELLOW) };

		String sizeMetric = LOC_METRIC;
		if (sizeIsSLOCBased) {
			sizeMetric = SLOC_METRIC;
		}

		schema.addMetric(valueMetric + "-assessment",
				schema.createAssessmentMetricSource(valueMetric, sizeMetric, ranges),
				assessmentMetric.getName(), assessmentMetric.getDescription(), EMetricValueType.ASSESSMENT,
				EAggregation.SUM);
	}

	/**
	 * Create a numeric metric in the given directory. The metric is marked as
	 * hidden if <code>enabled</code> is <code>false</code>
	 */
	private static void createNumericMetric(String name,
			String displayName,
			MetricSchemaProxy schema,
			EAggregation aggregation,
			boolean enabled,
			EMetricProperty... properties) throws ProjectConfigurationException {
		// A disabled metric is still added to the schema, but with HIDDEN appended to its
		// properties. This keeps it present for other metrics that refer to it. The array is
		// copied before HIDDEN is appended, so the caller's properties array is left unchanged.
		if (!enabled) {
			properties = Arrays.copyOf(properties, properties.length + 1);
			properties[properties.length - 1] = EMetricProperty.HIDDEN;
		}
		schema.addMetric(name,
				schema.createMetricIndexSource(name),
				displayName,
				displayName,
				EMetricValueType.NUMERIC,
				aggregation,
				properties);
	}

	/** Creates the findings schema entries. */
	private void createFindings(ProjectCreationProxy proxy) {
		// The findings group name follows fileSizeSLOCBased, so switching that option moves long
		// file findings to a different findings type. The other three findings use fixed type IDs.
		String fileSizeFindingsGroup = "LoC";
		if (fileSizeSLOCBased) {
			fileSizeFindingsGroup = "SLOC";
		}
		proxy.addFindingsSchemaEntry("Metric Violations", fileSizeFindingsGroup, fileSizeFinding);

		proxy.addFindingsSchemaEntry(METHOD_LENGTH_TYPE_ID, methodLengthFinding);
		proxy.addFindingsSchemaEntry(NESTING_DEPTH_TYPE_ID, nestingDepthFinding);
		proxy.addFindingsSchemaEntry(COMPLEXITY_TYPE_ID, complexityFinding);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template,
			Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		// When no code language is configured, LOC and SLOC are switched off and only the disable
		// option is exposed globally. None of the four structure groups is registered in that
		// case. The disableLocMetrics field is set before createStructuringMetrics reads it, so it
		// must stay this way for the two metrics to be hidden.
		if (!IndexBasedAnalysisConstants.containsCodeLanguage(languages)) {
			disableLocMetrics = true;
			template.registerGlobalOption(getOptionForField("disableLocMetrics"));
			return;
		}

		// The doubling applies only when COBOL is the sole language. It changes the threshold
		// objects in place, so both the trigger parameters and the assessment ranges built later
		// see the doubled values, for example method length (30, 75) becomes (60, 150). Calling
		// this method twice on the same instance doubles the thresholds again.
		if (languages.size() == 1 && languages.contains(ELanguage.COBOL)) {
			methodLengthThresholds.multiply(2);
			fileSizeThresholds.multiply(2);
		}

		registerFileSize(template);
		registerMethodLength(template);
		registerNestingDepth(template);
		registerCyclomaticComplexity(template);
	}

	/**
	 * Registers the analysis group for the check that assesses file size.
	 */
	private void registerFileSize(ConfigurationTemplate template) {
		template.registerConfigurationItems(FILE_SIZE_ANALYSIS_GROUP_NAME,
				STRUCTURE_QUALITY_INDICATOR_NAME,
				Arrays.<ConfigurationItemBase> asList(
						fileSizeAssessmentMetric,
						getOptionForField("fileSizeAssessmentMetricSLOCBased"),
						fileSizeFinding,
						getOptionForField("fileSizeThresholds"),
						getOptionForField("fileSizeSLOCBased")));
	}

	/**
	 * Registers the analysis group for the check that assesses method length.
	 */
	private void registerMethodLength(ConfigurationTemplate template) {
		template.registerConfigurationItems(
				METHOD_LENGTH_ANALYSIS_GROUP_NAME,
				STRUCTURE_QUALITY_INDICATOR_NAME,
				Arrays.<ConfigurationItemBase> asList(
						methodLengthMetric,
						methodLengthAssessmentMetric,
						getOptionForField("methodLengthAssessmentMetricMethodBased"),
						getOptionForField("methodLengthAssessmentMetricSLOCBased"),
						methodLengthFinding,
						getOptionForField("methodLengthThresholds"),
						getOptionForField("methodLengthSLOCBased"),
						getOptionForField("methodLengthNumberOfStatements")));
	}

	/** Registers the analysis group for the check that assesses nesting depth. */
	private void registerNestingDepth(ConfigurationTemplate template) {
		template.registerConfigurationItems(
				NESTING_DEPTH_ANALYSIS_GROUP_NAME,
				STRUCTURE_QUALITY_INDICATOR_NAME,
				Arrays.<ConfigurationItemBase> asList(
						nestingDepthMetric,
						nestingDepthAssessmentMetric,
						getOptionForField("nestingDepthAssessmentMetricMethodBased"),
						getOptionForField("nestingDepthAssessmentMetricSLOCBased"),
						nestingDepthFinding,
						getOptionForField("nestingDepthThresholds")));
	}

	/**
	 * Registers the analysis group for the check that assesses cyclomatic
	 * complexity.
	 */
	private void registerCyclomaticComplexity(ConfigurationTemplate template) {
		// Unlike the other three groups, cyclomatic complexity is registered with a null quality
		// indicator instead of "Structure".
		template.registerConfigurationItems(COMPLEXITY_ANALYSIS_GROUP_NAME, null, Arrays.<ConfigurationItemBase> asList(
				complexityMetric,
				complexityAssessmentMetric,
				getOptionForField("complexityAssessmentMetricMethodBased"),
				getOptionForField("complexityAssessmentMetricSLOCBased"),
				complexityFinding,
				getOptionForField("complexityThresholds")));

	}

}
