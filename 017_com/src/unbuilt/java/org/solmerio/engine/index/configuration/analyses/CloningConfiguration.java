/*
 * Sets up clone detection for a project: it creates the clone indexes, an optional clone-coverage
 * metric built from two hidden metrics, the clone finding schema, and the triggers that fill and
 * consume those indexes. configureProject is the entry point; it creates indexes, then the metric,
 * then the findings schema entry, and only then reads the metric and finding enablement to decide
 * which triggers to create. The exposed option fields are shared state read while trigger
 * parameters are built. registerQualityIndicators may overwrite cloneMinLength with the COBOL
 * default before the options are registered, so the value seen later depends on that call having
 * run.
 */
package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.code_clones.CloneChunkIndexInverter;
import org.solmerio.engine.index.code_clones.CloneChunkIndexSynchronizer;
import org.solmerio.engine.index.code_clones.CloneClassIndex;
import org.solmerio.engine.index.code_clones.CloneInformationChangeConsolidator;
import org.solmerio.engine.index.code_clones.CloneInformationChangeIndex;
import org.solmerio.engine.index.code_clones.CloneInformationChangeSynchronizer;
import org.solmerio.engine.index.code_clones.CloneInformationPreChangeIndex;
import org.solmerio.engine.index.code_clones.CloneListIndex;
import org.solmerio.engine.index.code_clones.CloneSynchronizer;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Configuration for filling the clone index and performing the clone detection. */
public class CloningConfiguration extends AnalysisConfigurationBase {

	/** The name of the quality indicator directory */
	public static final String CLONING_QUALITY_INDICATOR_NAME = "Code Duplication";

	/** Name of the group containing the configuration. */
	public static final String CLONING_ANALYSIS_GROUP_NAME = "Cloning";

	/** The default value for the minimal clone length. */
	private static final int DEFAULT_CLONE_MIN_LENGTH = 10;

	/** The default value for the minimal clone length for COBOL. */
	private static final int DEFAULT_CLONE_MIN_LENGTH_COBOL = 20;

	/** Default value for the clone class size limit. */
	private static final int DEFAULT_CLONE_CLASS_SIZE_LIMIT = 50;

	/** The chunk size for the clone index. */
	private static final int CLONE_INDEX_CHUNK_SIZE = 5;

	/** The chunk size for the clone index if gaps are allowed. */
	private static final int CLONE_INDEX_CHUNK_SIZE_GAPPED = CLONE_INDEX_CHUNK_SIZE - 2;

	/** Description of the clone analysis. */
	public static final String CLONE_DESCRIPTION = "Clones are "
			+ "source code duplicates that are very similar on a syntactic level" + " and are typically "
			+ "created using copy&amp;paste. Clones are considered problematic, " + "as \n" + "* they needlessly "
			+ "increase the amount of program code and can thus require higher "
			+ "efforts for program comprehension and quality assurance activities. \n"
			+ "* Changes, such as bug fixes, that affect one of the clones usually " + "have to be propagated to all "
			+ "of its copies. This creates additional overhead for localization "
			+ "and modification of the copies. This implies a potential for errors, "
			+ "as single clones are easily missed when changing the code. " + "This can lead to inconsistencies "
			+ "resulting in non-uniform behavior or errors.\n" + "\n" + "#### Clone Removal Strategies\n"
			+ " The best strategy for removal of "
			+ "a clone depends on the context. Typical solutions are \n"
			+ "* the extraction of utility methods, \n" + "* introduction of common base classes, or\n"
			+ " * application of code generators. \n" + "\n" + "For some clones, removal is too complex or needs "
			+ "too much effort. The clone information, however, should be preserved to "
			+ "ease propagation of changes to all instances of the clone.";

	/** Name of the clones group. */
	public static final String CLONES_GROUP_NAME = "Clones";

	/** The minimal length of detected clones in statements. */
	@ConfigExposed(name = "Minimal clone length", description = "The minimal length of detected clones in statements.")
	private int cloneMinLength = DEFAULT_CLONE_MIN_LENGTH;

	/** Clone classes with more instances than this are not reported. */
	@ConfigExposed(name = "Clone instance limit", visibility = EConfigVisibility.EXPERT, description = "Clone classes with more than the given number of clone instances will not be reported. "
			+ "Note that very large clone classes will increase the memory consumption and run-"
			+ "time significantly. " + "If clones are potentially lost due to these settings, this will be shown "
			+ "in the worker log.")
	private int cloneClassSizeLimit = DEFAULT_CLONE_CLASS_SIZE_LIMIT;

	/** Ignored folders specific to the clone analysis. */
	@ConfigExposed(name = "Exclude Path Patterns", visibility = EConfigVisibility.EXPERT, description = "List of ant patterns for which "
			+ "paths should be ignored in the clone detection. " + "(e.g. **/Foo.java)")
	private List<String> ignorePatternList = CollectionUtils.emptyList();

	/** Whether gaps are allowed in the detected clones. */
	@ConfigExposed(name = "Allow gaps", description = "Whether to allow gaps in the detected clones.", visibility = EConfigVisibility.EXPERIMENTAL)
	private boolean allowGaps = false;

	/** Whether the clone-based tracking of file moves is disabled. */
	@ConfigExposed(name = "Disable clone-based move tracking", description = "Disables the clone-based tracking of file moves (will only be disabled if clone detection is disabled).", visibility = EConfigVisibility.EXPERT)
	private boolean disableOriginAnalysis = false;

	/** Metric that denotes the coverage of code by cloning. */
	private final MetricDescriptor cloneCoverageMetric = new MetricDescriptor("Clone Coverage",
			"The relative amount of statements covered by at least" + " one clone.");

	/** Descriptor for the "clones" finding. */
	private final FindingDescriptor cloneFinding = new FindingDescriptor("Clones", EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW, CLONE_DESCRIPTION);

	/**
	 * Creates the configuration and describes the properties of the clone
	 * finding.
	 */
	public CloningConfiguration() {
		// Each description is keyed by a finding property name ("Instances", "Length", "Gaps"), so
		// these strings must match the property names under which the clone findings report their
		// values.
		cloneFinding.setPropertyDescription("Instances",
				"The number of instances of the clone, " + "i.e. in how many locations in the source code "
						+ "does the fragment exist.");
		cloneFinding.setPropertyDescription("Length", "The length of the clone, i.e. how many statements are "
				+ "duplicated.");
		cloneFinding.setPropertyDescription("Gaps", "The maximal number of different statements between any "
				+ "pair of the cloned fragments.");

		// autoExpose is called last, after the finding descriptions are set and after the field
		// initializers have given each option field its default value.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Indexes are created unconditionally, before any enablement check, so they exist even
		// when no clone trigger is created.
		createIndexes(proxy);
		createCloneCoverageMetric(proxy);
		proxy.addFindingsSchemaEntry("Redundancy", "Clones", cloneFinding);

		// Cloning counts as enabled if either output is wanted: for example, a disabled coverage
		// metric with a finding enablement of YELLOW still yields true, and only a disabled metric
		// together with an OFF finding yields false.
		boolean isCloningEnabled = cloneCoverageMetric.isMetricEnabled()
				|| cloneFinding.getEnablement() != EFindingEnablement.OFF;

		// The chunk-index triggers are skipped only when move tracking is disabled and cloning is
		// also off; with disableOriginAnalysis true but the finding still enabled, they are
		// created anyway, which matches the option description that move tracking is disabled only
		// when clone detection is.
		if (!disableOriginAnalysis || isCloningEnabled) {
			createCloneIndexTrigger(proxy);
		}

		// The change and synchronizer triggers depend only on cloning being enabled, so a project
		// with move tracking but no clone outputs gets the chunk-index triggers alone.
		if (isCloningEnabled) {
			createCloneInformationChangeTrigger(proxy);
			createCloneSynchronizerTrigger(proxy);
		}
	}

	/**
	 * Creates the triggers that synchronize the clone chunk index (
	 * {@link CloneChunkIndexSynchronizer}) and compute an inverse index (
	 * {@link CloneChunkIndexInverter}).
	 */
	private void createCloneIndexTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder cloneIndexSynchronizer = new TriggerBuilder(CloneChunkIndexSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		// The chunk length is passed as a string: "5" normally, or "3" when gaps are allowed.
		cloneIndexSynchronizer.addBlockParameter("chunk-length", String.valueOf(determineChunkLength()));
		cloneIndexSynchronizer.addBlockParameters("ignored-pattern", ignorePatternList);
		proxy.createTrigger(cloneIndexSynchronizer);

		// Unlike the synchronizer, which runs PARALLEL, the inverter runs OUTPUT_ISOLATED and
		// merges input deltas; the same pairing of a parallel producer and an isolated,
		// delta-merging consumer recurs in createCloneInformationChangeTrigger.
		TriggerBuilder cloneIndexInverter = new TriggerBuilder(CloneChunkIndexInverter.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		cloneIndexInverter.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true));
		proxy.createTrigger(cloneIndexInverter);
	}

	/** Determines the chunk length. */
	private int determineChunkLength() {
		// With allowGaps false this returns CLONE_INDEX_CHUNK_SIZE (5); with allowGaps true it
		// returns CLONE_INDEX_CHUNK_SIZE_GAPPED, which is 5 - 2 = 3.
		int chunkLength = CLONE_INDEX_CHUNK_SIZE;
		if (allowGaps) {
			chunkLength = CLONE_INDEX_CHUNK_SIZE_GAPPED;
		}
		return chunkLength;
	}

	/** Creates the trigger that synchronizes the clone change index. */
	private void createCloneInformationChangeTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder cloneInformationChangeBuilder = new TriggerBuilder(CloneInformationChangeSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		// The same three detection constraints go to this trigger and to the CloneSynchronizer
		// trigger, so both are configured with identical length, limit and gap settings.
		addDetectionConstraintParameters(cloneInformationChangeBuilder);
		proxy.createTrigger(cloneInformationChangeBuilder);

		// The consolidator is created in the same method as the change synchronizer, so whenever
		// cloning is enabled both triggers exist together.
		TriggerBuilder cloneInformationConsolidator = new TriggerBuilder(CloneInformationChangeConsolidator.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		cloneInformationConsolidator.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS,
				Boolean.toString(true));
		proxy.createTrigger(cloneInformationConsolidator);
	}

	/** Adds the clone length, class size limit and gap settings to the trigger. */
	private void addDetectionConstraintParameters(TriggerBuilder cloneInformationChangeBuilder) {
		// All values are passed as strings: with defaults this adds "10" (or "20" after the COBOL
		// adjustment), "50" and "false".
		cloneInformationChangeBuilder.addBlockParameter("min-clone-length", String.valueOf(cloneMinLength));
		cloneInformationChangeBuilder.addBlockParameter("clone-class-size-limit", String.valueOf(cloneClassSizeLimit));
		// The boolean becomes the literal "true" or "false" via String.valueOf.
		cloneInformationChangeBuilder.addBlockParameter("allow-gaps", String.valueOf(allowGaps));
	}

	/** Creates the clone synchronizer. */
	private void createCloneSynchronizerTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// This trigger runs PARALLEL and has no isolated consumer created alongside it, unlike the
		// chunk-index and change triggers.
		TriggerBuilder cloneSynchronizer = new TriggerBuilder(CloneSynchronizer.class, ETriggerConcurrency.PARALLEL);
		addDetectionConstraintParameters(cloneSynchronizer);
		proxy.createTrigger(cloneSynchronizer);
	}

	/** Creates the clone coverage metric. */
	private void createCloneCoverageMetric(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// When the coverage metric is disabled none of the three metrics below are added,
		// including the two hidden helper metrics.
		if (!cloneCoverageMetric.isMetricEnabled()) {
			return;
		}

		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		// Both helper metrics are HIDDEN and summed over directories; they exist to serve as
		// numerator and denominator of the visible ratio.
		schema.addNumericMetric("units", "Units", "Number of Units", MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.SIZE_METRIC, EMetricProperty.HIDDEN);

		schema.addNumericMetric("cloned-units", "Cloned Units", "Number of units that are part of " + "at least one clone",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN);

		// Coverage is a division source of cloned-units over units rather than a stored value, so
		// a directory with 200 summed units of which 50 are cloned gets 50 / 200 = 0.25;
		// aggregation NONE keeps child ratios from being added together.
		schema.addMetric("clone-coverage", schema.createDivisionMetricSource("cloned-units", "units"), "Clone Coverage",
				"The relative amount of statements covered by at least" + " one clone.", EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.NONE, EMetricProperty.RATIO_METRIC);
	}

	/** Creates all indexes for clones. */
	private static void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The method is static because it reads no option fields; the same six indexes are created
		// for every project regardless of settings.
		proxy.createProjectIndex(CloneChunkByPathIndex.class);
		proxy.createProjectIndex(CloneChunkByHashIndex.class);
		proxy.createProjectIndex(CloneInformationPreChangeIndex.class);
		proxy.createProjectIndex(CloneInformationChangeIndex.class);
		proxy.createProjectIndex(CloneListIndex.class);
		proxy.createProjectIndex(CloneClassIndex.class);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The move-tracking option is registered globally before the language check, so it is
		// offered even when the project has no code language and the rest of the cloning options
		// are not.
		template.registerGlobalOption(getOptionForField("disableOriginAnalysis"));
		if (!IndexBasedAnalysisConstants.containsCodeLanguage(languages)) {
			return;
		}

		// The COBOL default applies only when COBOL is the sole language: {COBOL} sets the minimal
		// length to 20, while {COBOL, JAVA} keeps the default 10.
		if (languages.size() == 1 && languages.contains(ELanguage.COBOL)) {
			cloneMinLength = DEFAULT_CLONE_MIN_LENGTH_COBOL;
		}

		// The strings passed to getOptionForField are the exact field names of the exposed
		// options, so renaming one of those fields requires changing the matching string here or
		// at the global registration above.
		template.registerConfigurationItems(CLONING_ANALYSIS_GROUP_NAME, CLONING_QUALITY_INDICATOR_NAME,
				Arrays.<ConfigurationItemBase>asList(getOptionForField("cloneMinLength"),
						getOptionForField("cloneClassSizeLimit"), getOptionForField("allowGaps"), cloneCoverageMetric,
						cloneFinding, getOptionForField("ignorePatternList")));
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// Clone configuration is declared to depend on CoreMetricConfiguration, so that
		// configuration is required whenever this one is used.
		return Arrays.asList(CoreMetricConfiguration.class);
	}

}
