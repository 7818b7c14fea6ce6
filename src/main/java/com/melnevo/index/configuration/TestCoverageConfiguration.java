/*
 * Turns the test coverage options of a project into metric schema entries and change-processing
 * triggers. Line, method, branch and MC/DC coverage are each enabled per code scope and each has a
 * grouping of names to partition patterns. configureProjectInternal hands each metric to
 * createCoverageSupportIfEnabled, which validates the patterns, adds coverable, covered and ratio
 * metrics per group, and creates one trigger whose parameters list the groups index by index.
 * registerQualityIndicators offers branch and MC/DC options only for tools that report them.
 * isTestCodeExcluded reads the stored exclude-test-code option back from a saved project
 * configuration.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.EMetricValueType;
import com.melnevo.index.testcoverage.BranchCoverageMetricSynchronizer;
import com.melnevo.index.testcoverage.CoverageMetricSynchronizerBase;
import com.melnevo.index.testcoverage.LineCoverageMetricSynchronizer;
import com.melnevo.index.testcoverage.McDcCoverageMetricSynchronizer;
import com.melnevo.index.testcoverage.MethodCoverageMetricSynchronizer;

import eu.galriro.check.framework.core.QualityModel;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configures the test coverage metrics (line, method, branch and MC/DC
 * coverage) and the triggers that compute them.
 */
public class TestCoverageConfiguration extends AnalysisConfigurationBase {

	/**
	 * These descriptions start in lower case so they can follow ENABLES_PREFIX in option texts;
	 * configureProjectInternal capitalizes them for the metric descriptions.
	 */
	private static final String METHOD_COVERAGE_METRIC_DESCRIPTION = "metric for the relative amount of functions/methods covered by at least one test. Partially covered methods are counted as fully covered.";
	private static final String EXPOSE_METHOD_COVERAGE = "Expose Absolute Method Coverage";
	private static final String EXPOSE_METHOD_COVERAGE_DESCRIPTION = "Makes the absolute numbers of coverable and of covered functions/methods visible to the end user.";

	private static final String LINE_COVERAGE_METRIC_DESCRIPTION = "metric for the relative amount of coverable lines covered by at least one test. Partially covered lines are counted as fully covered.";
	private static final String EXPOSE_LINE_COVERAGE = "Expose Absolute Line Coverage";
	private static final String EXPOSE_LINE_COVERAGE_DESCRIPTION = "Makes the absolute numbers of coverable and of covered lines visible to the end user.";

	private static final String MCDC_COVERAGE_METRIC_DESCRIPTION = "metric for the relative amount of MC/DC conditions that were met.";
	private static final String EXPOSE_MCDC_COVERAGE = "Expose Absolute MC/DC Coverage";
	private static final String EXPOSE_MCDC_COVERAGE_DESCRIPTION = "Makes the absolute numbers of coverable and of covered MC/DC conditions visible to the end user.";

	private static final String BRANCH_COVERAGE_METRIC_DESCRIPTION = "metric for the relative amount of coverable branches covered by at least one test.";
	private static final String EXPOSE_BRANCH_COVERAGE = "Expose Absolute Branch Coverage";
	private static final String EXPOSE_BRANCH_COVERAGE_DESCRIPTION = "Makes the absolute numbers of coverable and of covered branches visible to the end user.";

	private static final String ENABLES_PREFIX = "Enables a ";

	/**
	 * Serves both as the option's display name and, in isTestCodeExcluded, as the key for reading
	 * the stored option value, so renaming it changes which stored value is read.
	 */
	private static final String EXCLUDE_TEST_CODE = "Exclude Test Code";

	private static final String EXCLUDE_TEST_CODE_DESCRIPTION = "Exclude test code from test coverage calculation. What is considered test code can be defined with the expert parameter '"
			+ "Test-code path pattern"
			+ "' in the Advanced Settings section of the project's connector configuration(s).";

	/**
	 * Base metric id for the first line coverage group; appendSuffix appends 1, 2, ... for further
	 * groups, e.g. test-coverage1.
	 */
	private static final String LINE_COVERAGE_METRIC_ID = "test-coverage";

	private static final String METHOD_COVERAGE_METRIC_ID = "method-coverage";

	private static final String BRANCH_COVERAGE_METRIC_ID = "branch-coverage";

	private static final String MCDC_COVERAGE_METRIC_ID = "mcdc-coverage";

	private static final String GROUPING_SUFFIX = " Partition Grouping";
	private static final String GROUPING_DESCRIPTION = "Mapping of names of coverage metrics to regular expressions that match the upload partitions that should be grouped into this metric. Patterns match case-insensitive here. Patterns are not required to be disjunctive. Separate the name and pattern with -> and multiple name/pattern pairs with comma. Example: 'UI Test Coverage -> ui-test-.*'";

	/**
	 * Static mapping of which analysis tools support the creation of branch
	 * coverage metrics.
	 */
	private static final Set<EAnalysisTool> COVERAGE_TOOLS_WITH_BRANCH_COVERAGE = EnumSet.of(
			EAnalysisTool.CTC_TESTCOVERAGE,
			EAnalysisTool.BULLSEYE_TESTCOVERAGE,
			EAnalysisTool.JACOCO, EAnalysisTool.COBERTURA,
			EAnalysisTool.GCOV, EAnalysisTool.LCOV
	);

	// ########## Line Coverage Metric ##########

	@ConfigExposed(name = "Line Coverage", description = ENABLES_PREFIX + LINE_COVERAGE_METRIC_DESCRIPTION)
	private CodeScopeAware<Boolean> enableLineCoverageMetric = CodeScopeAware.defaultCodeScopeWithValue(true);

	/**
	 * When false, the absolute coverable and covered metrics are added with only the HIDDEN
	 * property. When true, coverable gets SIZE_METRIC and QUALITY_NEUTRAL, and covered gets
	 * LOW_IS_BAD.
	 */
	@ConfigExposed(name = EXPOSE_LINE_COVERAGE, description = EXPOSE_LINE_COVERAGE_DESCRIPTION)
	private boolean exposeLineCoverageMetric = false;

	/**
	 * The default is a single group named after the metric, with pattern .* matching every
	 * partition; if the list is emptied, createCoverageSupportIfEnabled substitutes the same pair.
	 */
	@ConfigExposed(name = "Line Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
	private final PairList<String, String> lineCoverageGrouping = PairList.from("Line Coverage", ".*");

	// ########## Method Coverage Metric ##########

	@ConfigExposed(name = "Method Coverage", description = ENABLES_PREFIX + METHOD_COVERAGE_METRIC_DESCRIPTION)
	private CodeScopeAware<Boolean> enableMethodCoverageMetric = CodeScopeAware.defaultCodeScopeWithValue(false);

	@ConfigExposed(name = EXPOSE_METHOD_COVERAGE, description = EXPOSE_METHOD_COVERAGE_DESCRIPTION)
	private boolean exposeMethodCoverageMetric = false;

	@ConfigExposed(name = "Method Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
	private final PairList<String, String> methodCoverageGrouping = PairList.from("Method Coverage", ".*");

	// ########## Branch Coverage Metric ##########

	@ConfigExposed(name = "Branch Coverage", description = ENABLES_PREFIX + BRANCH_COVERAGE_METRIC_DESCRIPTION)
	private CodeScopeAware<Boolean> enableBranchCoverageMetric = CodeScopeAware.defaultCodeScopeWithValue(false);

	@ConfigExposed(name = EXPOSE_BRANCH_COVERAGE, description = EXPOSE_BRANCH_COVERAGE_DESCRIPTION)
	private boolean exposeBranchCoverageMetric = false;

	@ConfigExposed(name = "Branch Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
	private final PairList<String, String> branchCoverageGrouping = PairList.from("Branch Coverage", ".*");

	// ########## MC/DC Coverage Metric ##########

	@ConfigExposed(name = "MC/DC Coverage", description = ENABLES_PREFIX + MCDC_COVERAGE_METRIC_DESCRIPTION)
	private CodeScopeAware<Boolean> enableMcdcCoverageMetric = CodeScopeAware.defaultCodeScopeWithValue(false);

	@ConfigExposed(name = EXPOSE_MCDC_COVERAGE, description = EXPOSE_MCDC_COVERAGE_DESCRIPTION)
	private boolean exposeMcDcCoverageMetric = false;

	/**
	 * One setting shared by all four coverage triggers and passed to each as the exclude-test-code
	 * parameter; unlike the enable switches, it is not code-scope-aware.
	 */
	@ConfigExposed(name = EXCLUDE_TEST_CODE, description = EXCLUDE_TEST_CODE_DESCRIPTION)
	private boolean excludeTestCode = true;

	@ConfigExposed(name = "MC/DC Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
	private final PairList<String, String> mcdcCoverageGrouping = PairList.from("MC/DC Coverage", ".*");

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Read once per project setup. When on, every group gets its own coverable partition and
		// coverable metric. When off, all groups share the unsuffixed coverable partition, and
		// only the first group adds its metric.
		boolean useMultipleCoverablePartitions = EFeatureToggle.USE_COVERABLE_LINES_FROM_COVERAGE_REPORTS.isEnabled();

		// The four calls are independent, and a disabled metric returns early and adds nothing.
		// Volume names such as Lines feed display names like 'Coverable Lines' and 'Covered
		// Lines'.
		createCoverageSupportIfEnabled(enableLineCoverageMetric, exposeLineCoverageMetric,
				useMultipleCoverablePartitions,
				lineCoverageGrouping, "Line Coverage", LineCoverageMetricSynchronizer.class, "Lines",
				LINE_COVERAGE_METRIC_ID, "test-coverable-lines", "test-covered-lines",
				StringUtils.capitalize(LINE_COVERAGE_METRIC_DESCRIPTION),
				proxy, excludeTestCode, "enable-line-coverage");

		createCoverageSupportIfEnabled(enableMethodCoverageMetric, exposeMethodCoverageMetric,
				useMultipleCoverablePartitions,
				methodCoverageGrouping, "Method Coverage", MethodCoverageMetricSynchronizer.class, "Methods",
				METHOD_COVERAGE_METRIC_ID, "test-coverable-methods", "test-covered-methods",
				StringUtils.capitalize(METHOD_COVERAGE_METRIC_DESCRIPTION),
				proxy, excludeTestCode, "enable-method-coverage");

		createCoverageSupportIfEnabled(enableBranchCoverageMetric, exposeBranchCoverageMetric,
				useMultipleCoverablePartitions,
				branchCoverageGrouping, "Branch Coverage", BranchCoverageMetricSynchronizer.class, "Branches",
				BRANCH_COVERAGE_METRIC_ID, "test-coverable-branches", "test-covered-branches",
				StringUtils.capitalize(BRANCH_COVERAGE_METRIC_DESCRIPTION),
				proxy, excludeTestCode, "enable-branch-coverage");

		createCoverageSupportIfEnabled(enableMcdcCoverageMetric, exposeMcDcCoverageMetric,
				useMultipleCoverablePartitions, mcdcCoverageGrouping,
				"MC/DC Coverage", McDcCoverageMetricSynchronizer.class,
				"MC/DC criteria", MCDC_COVERAGE_METRIC_ID, "test-coverable-mcdc",
				"test-covered-mcdc",
				StringUtils.capitalize(MCDC_COVERAGE_METRIC_DESCRIPTION),
				proxy, excludeTestCode, "enable-mcdc-coverage");
	}

	/**
	 * For each configured / enabled metric, this creates a coverage metric and its
	 * associated parameter(s) for the uploader. If there are multiple coverage
	 * metrics, then we append an integer starting at 1, e.g. <tt> test-coverage1</tt>. This
	 * ensures that the generated metrics and partitions have unique names.
	 */
	private static void createCoverageSupportIfEnabled(CodeScopeAware<Boolean> enabled, boolean exposeMetric,
			boolean useMultipleCoverablePartitions, PairList<String, String> grouping, String defaultMetricName,
			Class<? extends CoverageMetricSynchronizerBase> triggerClass,
			String volumeName, String metricIdBase, String coverablePartitionBase, String coveredPartitionBase,
			String description,
			ProjectCreationProxy proxy, boolean excludeTestCode, String enablementParameterName)
			throws ProjectConfigurationException {
		// Returning before the loop means patterns of a disabled metric are never compiled, so an
		// invalid pattern only fails setup when its metric is enabled.
		if (!CodeScopeUtils.isOptionEnabled(enabled)) {
			return;
		}

		if (grouping.isEmpty()) {
			// Reassigns only the local parameter, so the configured field keeps its empty list;
			// the default yields one group that uses the base ids.
			grouping = PairList.from(defaultMetricName, ".*");
		}

		List<String> patterns = new ArrayList<>(grouping.size());
		List<String> coveredPartitions = new ArrayList<>(grouping.size());
		List<String> coverablePartitions = new ArrayList<>(grouping.size());
		for (int i = 0; i < grouping.size(); i++) {
			// An empty group name falls back to the metric's default name, which then also appears
			// in the metric's display name and description.
			String name = StringUtils.isEmptyOrElse(grouping.getFirst(i), defaultMetricName);
			String pattern = grouping.getSecond(i);
			try {
				// The pattern is compiled only to validate it; the trigger receives the raw
				// pattern string, not the compiled Pattern. A bad pattern aborts the whole project
				// setup with a ProjectConfigurationException that names the metric.
				Pattern.compile(pattern);
			} catch (PatternSyntaxException e) {
				throw new ProjectConfigurationException(
						"Could not compile pattern '" + pattern + "' for " + volumeName + " coverage metric " + name
								+ ": " + e.getMessage(),
						e);
			}

			// Example with groups 'Line Coverage -> .*' and 'UI -> ui-.*' and the toggle off. i=0
			// gives test-coverage, test-covered-lines and test-coverable-lines. i=1 gives
			// test-coverage1, test-covered-lines1 and the same test-coverable-lines, so both
			// ratios divide by one shared coverable count.
			String metricId = appendSuffix(metricIdBase, i);
			String coveredPartition = appendSuffix(coveredPartitionBase, i);
			String coverablePartition = coverablePartitionBase;
			if (useMultipleCoverablePartitions) {
				coverablePartition = appendSuffix(coverablePartitionBase, i);
			}
			String exposedMetricNameSuffix = " (" + name + ")";
			// When the coverable partition is shared, only the first group adds the coverable
			// metric, so that partition is registered once.
			boolean createCoverableMetric = i == 0 || useMultipleCoverablePartitions;

			addCoverageMetricSchema(proxy.getCodeMetricSchema(), new MetricDescriptor(name, name + ": " + description),
					coverablePartition, coveredPartition, metricId, volumeName, createCoverableMetric, exposeMetric,
					useMultipleCoverablePartitions, exposedMetricNameSuffix);

			// The three lists grow in step, so index i in each refers to the same group;
			// addBlockParametersToTrigger relies on this.
			patterns.add(pattern);
			coveredPartitions.add(coveredPartition);
			coverablePartitions.add(coverablePartition);
		}

		// A single trigger per coverage kind handles all of its groups.
		TriggerBuilder<? extends CoverageMetricSynchronizerBase> trigger = TriggerBuilder.ofChangeProcessor(triggerClass)
				.withConcurrency(ETriggerConcurrency.PARALLEL);
		addBlockParametersToTrigger(trigger, patterns, coveredPartitions, coverablePartitions);
		// The full code-scope-aware value is passed rather than the resolved boolean, along with
		// the shared exclude-test-code flag.
		trigger.setTriggerParameter(enablementParameterName, enabled);
		trigger.setTriggerParameter("exclude-test-code", excludeTestCode);
		proxy.createTrigger(trigger);
	}

	/**
	 * Index 0 keeps the base name, and any later index is appended as digits, e.g.
	 * ("test-covered-lines", 2) gives test-covered-lines2.
	 */
	private static String appendSuffix(String name, int suffix) {
		if (suffix > 0) {
			return name + suffix;
		}
		return name;
	}

	/** Adds (block) parameters that are used by the metric synchronizer. */
	private static void addBlockParametersToTrigger(TriggerBuilder<? extends CoverageMetricSynchronizerBase> trigger,
			List<String> patterns, List<String> coveredPartitions, List<String> coverablePartitions) {
		// Guards the parallel-list contract: a size mismatch throws IllegalArgumentException
		// before any parameter is set.
		if (patterns.size() != coveredPartitions.size() || coveredPartitions.size() != coverablePartitions.size()) {
			throw new IllegalArgumentException("All values must have the same size");
		}

		trigger.setTriggerParameter("coverage-partition-group", ITriggerParameter.of(coveredPartitions));
		trigger.setTriggerParameter("coverable-partition", ITriggerParameter.of(coverablePartitions));
		trigger.setTriggerParameter("coverage-partition-pattern", ITriggerParameter.of(patterns));
	}

	/**
	 * Adds all metrics required to support upload of one coverage metric to the
	 * schema.
	 */
	private static void addCoverageMetricSchema(MetricSchemaProxy schema, MetricDescriptor coverageMetric,
			String coverableVolumePartition, String coveredVolumePartition, String coverageMetricName,
			String volumeName, boolean createCoverableMetric, boolean exposeMetric,
			boolean useMultipleCoverablePartitions, String exposedMetricNameSuffix)
			throws ProjectConfigurationException {
		// This is false for every group after the first when coverable partitions are shared, so
		// in that case only the covered and ratio metrics are added.
		if (createCoverableMetric) {
			String displayName = "Coverable " + volumeName;
			// The group suffix is only added when each group has its own coverable metric; a
			// shared one keeps the plain 'Coverable <volume>' name.
			if (useMultipleCoverablePartitions) {
				displayName += exposedMetricNameSuffix;
			}
			schema.addMetric(coverableVolumePartition, schema.createMetricIndexSource(coverableVolumePartition),
					displayName, "The absolute number of coverable " + volumeName.toLowerCase(), EMetricValueType.NUMERIC,
					MetricDirectorySchemaEntry.EAggregation.SUM, createMetricPropertiesForCoverableLines(exposeMetric));
		}

		// Covered metrics always carry the group suffix, e.g. 'Covered Lines (UI)', because each
		// group has its own covered partition. Both absolute metrics aggregate by SUM.
		schema.addMetric(coveredVolumePartition, schema.createMetricIndexSource(coveredVolumePartition),
				"Covered " + volumeName + exposedMetricNameSuffix, "The absolute number of covered " + volumeName.toLowerCase(),
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM, createMetricPropertiesForCoveredLines(exposeMetric));

		// The ratio metric is built from the covered partition over the coverable one and uses
		// NONE aggregation instead of summing. Its name and description come from the group's
		// MetricDescriptor.
		schema.addMetric(coverageMetricName,
				schema.createRangedDivisionMetricSource(coveredVolumePartition, coverableVolumePartition, 1, 0, 1),
				coverageMetric.getName(), coverageMetric.getDescription(), EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.NONE, EMetricProperty.RATIO_METRIC,
				EMetricProperty.LOW_IS_BAD);
	}

	/**
	 * Used for coverable methods, branches and MC/DC criteria as well as lines.
	 */
	private static EMetricProperty[] createMetricPropertiesForCoverableLines(boolean exposeMetric) {
		if (exposeMetric) {
			return new EMetricProperty[]{EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL};
		}
		return new EMetricProperty[]{EMetricProperty.HIDDEN};
	}

	private static EMetricProperty[] createMetricPropertiesForCoveredLines(boolean exposeMetric) {
		if (exposeMetric) {
			return new EMetricProperty[]{EMetricProperty.LOW_IS_BAD};
		}
		return new EMetricProperty[]{EMetricProperty.HIDDEN};
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// Returning before registerConfiguration means no coverage option at all is offered for a
		// scope with no languages.
		if (languages.isEmpty()) {
			// Nothing to register without any languages.
			return;
		}

		template.registerConfiguration(this);

		autoExpose(template.getCodeScope());

		registerConfigItemsForCoverageMetric(template, "enableLineCoverageMetric", "lineCoverageGrouping",
				"exposeLineCoverageMetric");
		registerConfigItemsForCoverageMetric(template, "enableMethodCoverageMetric", "methodCoverageGrouping",
				"exposeMethodCoverageMetric");
		// Example: tools {JACOCO} intersect the set, so the branch options are registered; tools
		// with no entry in COVERAGE_TOOLS_WITH_BRANCH_COVERAGE leave them out.
		if (!CollectionUtils.intersectionSet(tools, COVERAGE_TOOLS_WITH_BRANCH_COVERAGE).isEmpty()) {
			// Branch coverage metric is only supported by certain analysis tools
			// that expose branch coverage information. Thus, this metric must
			// not be available for other source-code languages.
			registerConfigItemsForCoverageMetric(template, "enableBranchCoverageMetric", "branchCoverageGrouping",
					"exposeBranchCoverageMetric");
		}
		if (tools.contains(EAnalysisTool.CTC_TESTCOVERAGE)) {
			// MC/DC Coverage metric is only supported by CTC++ itself.
			registerConfigItemsForCoverageMetric(template, "enableMcdcCoverageMetric", "mcdcCoverageGrouping",
					"exposeMcDcCoverageMetric");
		}
		// Registered once for all coverage kinds, without the code-scope-aware variant used for
		// the enable switches.
		template.registerConfigurationItems(QualityModel.EGroup.TEST_COVERAGE,
				List.of(getOptionForField("excludeTestCode", template.getCodeScope())));

		// requireNonNull throws a NullPointerException if the template has no test coverage group
		// at this point; the registrations above add items to that group.
		template.getOrCreateQualityIndicatorTemplate(QualityModel.ECategory.TESTING.getName())
				.addGroup(Objects.requireNonNull(template.getAnalysisGroup(QualityModel.EGroup.TEST_COVERAGE.getName())));
	}

	/**
	 * Check in project configuration, whether test-code has been excluded from test
	 * coverage metrics.
	 */
	public static boolean isTestCodeExcluded(ProjectStorageSystem projectStorageSystem,
			CodeScopeName codeScopeName) throws StorageException {
		// Both the configuration and the embedded profile for the scope are asserted to exist; the
		// assertion messages are built from suppliers.
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
				.getProjectConfiguration(projectStorageSystem);
		CCSMAssert.isNotNull(projectConfiguration, () -> "Expected a project configuration in the project storage");

		AnalysisProfile profile = projectConfiguration.getEmbeddedProfile(codeScopeName);
		CCSMAssert.isNotNull(profile,
				() -> "Expected an embedded analysis profile for code scope '%s' in project '%s'".formatted(
						codeScopeName,
						projectConfiguration.getPrimaryPublicId()));

		AnalysisGroup testCoverageGroup = profile.getGroup(QualityModel.EGroup.TEST_COVERAGE.getName());
		// A profile without a test coverage group counts as not excluded.
		if (testCoverageGroup == null) {
			return false;
		}
		// Looks the option up by its display name. Boolean.parseBoolean yields true only for
		// 'true', ignoring case, so a missing (null) value or any other value gives false.
		return Boolean.parseBoolean(testCoverageGroup.getOptionValue(EXCLUDE_TEST_CODE));
	}

	/**
	 * Only the enable switch is registered code-scope-aware; the grouping and expose options are
	 * plain items in the same test coverage group. Fields are looked up by name strings, so
	 * renaming a field requires changing the caller's argument.
	 */
	private void registerConfigItemsForCoverageMetric(ConfigurationTemplate template, String enablementOptionName,
			String groupingOptionName, String exposingOptionName) {
		CodeScopeName codeScopeName = template.getCodeScope();
		template.registerConfigurationItemsCodeScopeAware(QualityModel.EGroup.TEST_COVERAGE,
				List.of(getOptionForField(enablementOptionName, codeScopeName)));
		template.registerConfigurationItems(QualityModel.EGroup.TEST_COVERAGE,
				List.of(getOptionForField(groupingOptionName, codeScopeName),
						getOptionForField(exposingOptionName, codeScopeName)));
	}
}
