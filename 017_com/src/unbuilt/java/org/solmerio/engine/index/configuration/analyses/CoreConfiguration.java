/*
 * Builds the base storage and processing setup that every project gets: it creates the repository,
 * resource, system, metric, process artifact and test execution indexes, the synchronizer triggers
 * that keep them up to date, and two metric schemas. configureProject runs the helper methods in a
 * fixed sequence, and each helper puts its indexes in place before the triggers it creates itself.
 * Several indexes are created under default names such as "content", "dir", "metrics",
 * "metrics-dir", "metric-trend" and "metric-schema". The process artifact and test execution
 * helpers create extra copies of the container and metric directory synchronizers and use
 * renameIndex to point those copies at prefixed variants of these names. The class also reports
 * itself as the core configuration and registers itself with every template, whatever the
 * languages or tools.
 */
package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.findings.DerivedFindingsIndex;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.process.ProcessArtifactIndexes;
import org.solmerio.engine.index.repository.FirstCodeCommitIndex;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitTaskMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitTaskMappingSynchronizer;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryUpdater;
import org.solmerio.engine.index.repository.history.match.name.PathByNameIndex;
import org.solmerio.engine.index.repository.history.match.name.PathByNameIndexUpdater;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.ContainerIndexSynchronizer;
import org.solmerio.engine.index.resource.ContentIndexSynchronizer;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.PathLookupUpdater;
import org.solmerio.engine.index.resource.PreprocessorExpansionsIndex;
import org.solmerio.engine.index.resource.ReportContentIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.core.metrics.directory.HiddenMetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizer;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.MetricsIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureContainerIndexSynchronizer;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricDirectoryIndexSynchronizer;
import org.solmerio.engine.index.run.RollbackLogIndex;
import org.solmerio.engine.index.run.performance.ProjectPerformanceIndex;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.engine.index.tests.TestExecutionDeltaIndex;
import org.solmerio.engine.index.tests.TestExecutionDeltaIndexSynchronizer;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.tests.TestExecutionIndexes;
import org.solmerio.engine.index.tests.TestExecutionPathIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;

/**
 * Configuration for the core analysis data.
 */
public class CoreConfiguration extends AnalysisConfigurationBase {

	/** Constructor */
	public CoreConfiguration() {
		// Runs the base class's exposure step once, when the object is built and before any
		// project is configured through it.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Index creation comes first: repository, resource, system and metric indexes all exist
		// before configureTriggers creates the core synchronizers.
		configureRepositoryIndexes(proxy);
		configureResourceIndexes(proxy);
		configureSystemIndexes(proxy);
		configureMetricIndexes(proxy);
		configureTriggers(proxy);
		// These two helpers each create their own indexes and then their own prefixed triggers, so
		// they can run after the core triggers without depending on them.
		configureProcessArtifactSupport(proxy);
		configureTestExecutionSupport(proxy);
		// The schemas are filled only after all indexes and triggers are registered, and each
		// schema proxy is fetched from the same project proxy.
		configureProcessMetrics(proxy.getProcessMetricSchema());
		configureTestExecutionMetrics(proxy.getTestExecutionMetricsSchema());
		configureTimestampTaskMapping(proxy);
	}

	/** Configures core indexes for the repository */
	private static void configureRepositoryIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(TimestampAdjustmentIndex.class);
		proxy.createProjectIndex(FirstCodeCommitIndex.class);
		proxy.createProjectIndex(ProjectRepositoryChangeIndex.class);
		proxy.createProjectIndex(RepositoryLogIndex.class);
		proxy.createProjectIndex(RepositoryLogFileIndex.class);
		proxy.createProjectIndex(RepositoryCommitIssueMappingIndex.class);
		proxy.createProjectIndex(RepositoryCommitTaskMappingIndex.class);
		proxy.createProjectIndex(RepositoryRevisionIndex.class);
		proxy.createProjectIndex(RepositoryToTriggerMappingIndex.class);
	}

	/** Configures core indexes holding resource and finding content. */
	private static void configureResourceIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(BasicTokenElementIndex.class);
		// The double cast through the raw Class type lets TokenElementIndex be passed to the
		// overload that takes an explicit name. The name "content" is the one later remapped by
		// renameIndex for the process and test execution container triggers.
		proxy.createProjectIndex((Class<? extends IProjectIndexWithDynamicName>) (Class) TokenElementIndex.class,
				"content");
		proxy.createProjectIndex(PreprocessorExpansionsIndex.class);
		proxy.createProjectIndex(BinaryElementIndex.class);
		// Registered under the default name "dir" with the same raw cast; the prefixed container
		// triggers remap "dir" to "process-dir" and "test-execution-dir".
		proxy.createProjectIndex((Class<? extends IProjectIndexWithDynamicName>) (Class) ContainerIndex.class,
				"dir");
		proxy.createProjectIndex(ExtendedResourceTypeIndex.class);
		proxy.createProjectIndex(ReportContentIndex.class);
		proxy.createProjectIndex(CompileCommandIndex.class);
	}

	/** Configures system indexes and special indexes for historical and current accesses. */
	private static void configureSystemIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(ElementHistoryIndex.class);
		proxy.createProjectIndex(PathByNameIndex.class);
		proxy.createProjectIndex(PathLookupIndex.class);
		proxy.createProjectIndex(FindingsIndex.class);
		proxy.createProjectIndex(DerivedFindingsIndex.class);
		proxy.createProjectIndex(FindingsSchemaIndex.class);

		proxy.createProjectIndex(ProjectAnalysisProgressIndex.class);
		proxy.createProjectIndex(BranchAnalysisStateIndex.class);
		proxy.createProjectIndex(ProjectPerformanceIndex.class);
		proxy.createProjectIndex(RollbackLogIndex.class);
	}

	/** Configures core indexes holding metric storage in indexes and containers. */
	private static void configureMetricIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// This call and the one for "architecture-metrics" create two instances of the same
		// MetricsIndex class, told apart only by their names.
		proxy.createProjectIndex((Class<? extends IProjectIndexWithDynamicName>) (Class) MetricsIndex.class,
				"metrics");
		proxy.createProjectIndex((Class<? extends IProjectIndexWithDynamicName>) (Class) MetricSchemaIndex.class,
				"metric-schema");
		proxy.createProjectIndex((Class<? extends IProjectIndexWithDynamicName>) (Class) MetricsIndex.class,
				"architecture-metrics");
		
		// No cast is needed here because this overload accepts MetricDirectoryIndex directly
		// together with a name. "metrics-dir" is another default name that the prefixed metric
		// directory triggers remap.
		proxy.createProjectIndex(MetricDirectoryIndex.class, "metrics-dir");
		proxy.createProjectIndex(HiddenMetricDirectoryIndex.class);
		proxy.createProjectIndex(MetricTrendIndex.class, "metric-trend");
	}

	/** Configures synchronizer triggers for the indexes. */
	private static void configureTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The content synchronizer is the only trigger in this method created as PARALLEL with no
		// cost set; every other trigger here is OUTPUT_ISOLATED or marked CHEAP.
		proxy.createTrigger(new TriggerBuilder(ContentIndexSynchronizer.class,
				ETriggerConcurrency.PARALLEL));
		// The core container synchronizer is marked cheap but does not go through
		// createCheapCollectingTrigger, so it does not get the MERGE_INPUT_DELTAS scheduling
		// parameter.
		proxy.createTrigger(new TriggerBuilder(ContainerIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED).setCost(ETriggerCost.CHEAP));
		// These three synchronizers are passed by class name and go through the helper, so each
		// becomes OUTPUT_ISOLATED, CHEAP and input-delta merging, with no name prefix.
		createCheapCollectingTrigger(proxy, ArchitectureContainerIndexSynchronizer.class.getName());
		createCheapCollectingTrigger(proxy, MetricDirectoryIndexSynchronizer.class.getName());
		createCheapCollectingTrigger(proxy, ArchitectureMetricDirectoryIndexSynchronizer.class.getName());

		proxy.createTrigger(new TriggerBuilder(PathByNameIndexUpdater.class,
				ETriggerConcurrency.OUTPUT_ISOLATED).setCost(ETriggerCost.CHEAP));
		proxy.createTrigger(new TriggerBuilder(ElementHistoryUpdater.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));

		// The path lookup updater is the one trigger in this method that is both PARALLEL and
		// CHEAP.
		proxy.createTrigger(new TriggerBuilder(PathLookupUpdater.class,
				ETriggerConcurrency.PARALLEL).setCost(ETriggerCost.CHEAP));
	}

	/** Creates a cheap, input delta merging trigger for the given block. */
	private static void createCheapCollectingTrigger(ProjectCreationProxy proxy, String blockName) throws ProjectConfigurationException {
		// The builder is made from the block name string rather than a class; OUTPUT_ISOLATED is
		// fixed for every trigger built through this overload.
		TriggerBuilder trigger = new TriggerBuilder(blockName, ETriggerConcurrency.OUTPUT_ISOLATED);
		createCheapCollectingTrigger(proxy, trigger);
	}

	/** Creates a cheap, input delta merging trigger without a name prefix. */
	private static void createCheapCollectingTrigger(ProjectCreationProxy proxy, TriggerBuilder trigger) throws ProjectConfigurationException {
		// A null prefix makes this path equivalent to the prefixed overload without a prefix.
		// Process and test execution callers pass a prefix instead, so their copies of a
		// synchronizer get names that differ from the core one.
		createCheapCollectingTrigger(proxy, trigger, null);
	}

	/** Marks the trigger as cheap and input delta merging and creates it with the given name prefix. */
	private static void createCheapCollectingTrigger(ProjectCreationProxy proxy, TriggerBuilder trigger, String namePrefix) throws ProjectConfigurationException {
		// Scheduling parameters take string values, so Boolean.toString(true) passes the text
		// "true".
		trigger.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true));
		// The cost is set after the merge flag and overrides any cost the caller already set on
		// the builder, before the proxy receives the trigger.
		trigger.setCost(ETriggerCost.CHEAP);
		proxy.createTrigger(trigger, namePrefix);
	}

	/** Configures indexes for process artifact support. */
	private static void configureProcessArtifactSupport(
			ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The index types are fields of ProcessArtifactIndexes, and the raw Class cast lets them
		// reach the named overload. The names created here are the targets of the renameIndex
		// calls below.
		proxy.createProjectIndex((Class) ProcessArtifactIndexes.PROCESS_ARTIFACT_INDEX_TYPE, "process-artifacts");
		proxy.createProjectIndex((Class) ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE, "process-dir");
		proxy.createProjectIndex((Class) ProcessArtifactIndexes.PROCESS_METRICS_INDEX_TYPE, "process-metrics");
		proxy.createProjectIndex((Class) ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE, "process-metric-schema");
		// These last two types fit the named overload without a cast, unlike the four above.
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_DIRECTORY_INDEX_TYPE, "process-metrics-dir");
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_TREND_INDEX_TYPE, "process-metric-trend");

		// This is a second ContainerIndexSynchronizer trigger, beside the unprefixed one from
		// configureTriggers. It is created with the "process" prefix and reads and writes the
		// process artifact indexes instead of the core ones.
		TriggerBuilder containerIndexSychronizerTrigger = new TriggerBuilder(
				ContainerIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
						.setCost(ETriggerCost.CHEAP);
		// Maps the default index names used by ContainerIndexSynchronizer, "content" and "dir", to
		// the process artifact names registered above.
		containerIndexSychronizerTrigger.renameIndex("content", "process-artifacts");
		containerIndexSychronizerTrigger.renameIndex("dir", "process-dir");
		proxy.createTrigger(containerIndexSychronizerTrigger, "process");

		TriggerBuilder processDirSynchronizer = new TriggerBuilder(
				MetricDirectoryIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED);
		// Maps each of the four default metric index names to its process counterpart, matching
		// the names created by the createProjectIndex calls at the top of this method.
		processDirSynchronizer.renameIndex("metrics", "process-metrics");
		processDirSynchronizer.renameIndex("metrics-dir", "process-metrics-dir");
		processDirSynchronizer.renameIndex("metric-trend", "process-metric-trend");
		processDirSynchronizer.renameIndex("metric-schema", "process-metric-schema");
		// The value is the text "false". The core MetricDirectoryIndexSynchronizer trigger gets no
		// such block parameter in this class.
		processDirSynchronizer.addBlockParameter("use-hidden-metrics-index", Boolean.toString(false));
		// Goes through the three-argument helper, so this copy also becomes cheap and input-delta
		// merging, and its name gets the "process" prefix.
		createCheapCollectingTrigger(proxy, processDirSynchronizer, "process");
	}

	/** Configures indexes for test execution support. */
	private static void configureTestExecutionSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Mirrors the process artifact setup. The three plain test execution indexes use their
		// default names, while the content, directory, metrics, schema and trend indexes get
		// explicit "test-execution" names.
		proxy.createProjectIndex(TestExecutionIndex.class);
		proxy.createProjectIndex(TestExecutionDeltaIndex.class);
		proxy.createProjectIndex(TestExecutionPathIndex.class);
		proxy.createProjectIndex((Class) TestExecutionIndexes.TEST_EXECUTION_CONTENT_INDEX_TYPE, "test-executions-content");
		proxy.createProjectIndex((Class) TestExecutionIndexes.TEST_EXECUTION_DIRECTORY_INDEX_TYPE, "test-execution-dir");
		proxy.createProjectIndex((Class) TestExecutionIndexes.TEST_EXECUTION_METRICS_INDEX_TYPE, "test-execution-metrics");
		proxy.createProjectIndex((Class) TestExecutionIndexes.TEST_EXECUTION_METRIC_SCHEMA_INDEX_TYPE, "test-execution-metric-schema");
		proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE, "test-execution-metrics-dir");
		proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_METRICS_TREND_INDEX_TYPE, "test-execution-metric-trend");

		// This is a third ContainerIndexSynchronizer trigger, told apart from the core and process
		// copies by the "test-execution" prefix and by its renamed indexes.
		TriggerBuilder containerIndexSychronizerTrigger = new TriggerBuilder(
				ContainerIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
				.setCost(ETriggerCost.CHEAP);
		containerIndexSychronizerTrigger.renameIndex("content", "test-executions-content");
		containerIndexSychronizerTrigger.renameIndex("dir", "test-execution-dir");
		proxy.createTrigger(containerIndexSychronizerTrigger, "test-execution");

		TriggerBuilder testExecutionDirSynchronizer = new TriggerBuilder(
				MetricDirectoryIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED);
		// The same four default names as in the process setup are remapped, here to the test
		// execution index names registered at the top of this method.
		testExecutionDirSynchronizer.renameIndex("metrics", "test-execution-metrics");
		testExecutionDirSynchronizer.renameIndex("metrics-dir", "test-execution-metrics-dir");
		testExecutionDirSynchronizer.renameIndex("metric-trend", "test-execution-metric-trend");
		testExecutionDirSynchronizer.renameIndex("metric-schema", "test-execution-metric-schema");
		testExecutionDirSynchronizer.addBlockParameter("use-hidden-metrics-index", Boolean.toString(false));
		createCheapCollectingTrigger(proxy, testExecutionDirSynchronizer, "test-execution");

		// The delta index synchronizer is output isolated but gets neither a cost nor the merge
		// flag, unlike the two test execution triggers above.
		proxy.createTrigger(new TriggerBuilder(TestExecutionDeltaIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/** Configures trigger for timestamp task mapping indexes. */
	private static void configureTimestampTaskMapping(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The commit task mapping synchronizer is created as PARALLEL with no cost or scheduling
		// parameters; configureProject calls this step last.
		proxy.createTrigger(new TriggerBuilder(RepositoryCommitTaskMappingSynchronizer.class,
				ETriggerConcurrency.PARALLEL));
	}

	/** Sets up the metric schema for the process metrics index. */
	private static void configureProcessMetrics(MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		// Each metric's id matches the name of its index source, for example "count" reads from
		// source "count". Count and time are summed and flagged as size metrics.
		schema.addMetric("count", schema.createMetricIndexSource("count"), "Count", "Counts the number of process steps.",
				EMetricValueType.NUMERIC, EAggregation.SUM, EMetricProperty.SIZE_METRIC);
		// The assessment metric is also combined with SUM, but it is typed as ASSESSMENT rather
		// than NUMERIC and carries no size flag.
		schema.addMetric("assessment", schema.createMetricIndexSource("assessment"), "Assessment", "An assessment of the success of the process step.",
				EMetricValueType.ASSESSMENT, EAggregation.SUM);
		schema.addMetric("time", schema.createMetricIndexSource("time"), "Execution Time", "The execution time of the process step.",
				EMetricValueType.NUMERIC, EAggregation.SUM, EMetricProperty.SIZE_METRIC);
	}

	/** Sets up the metric schema for the test execution metrics index. */
	private static void configureTestExecutionMetrics(MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		// Only "count" carries LOW_IS_BAD in this schema. Count and duration are the size metrics,
		// while failed, skipped and successful are plain summed numbers.
		schema.addMetric("count", schema.createMetricIndexSource("count"), "Count", "The number of test cases",
				EMetricValueType.NUMERIC, EAggregation.SUM, EMetricProperty.SIZE_METRIC, EMetricProperty.LOW_IS_BAD);
		schema.addMetric("failed", schema.createMetricIndexSource("failed"), "Failed", "The number of failed tests",
				EMetricValueType.NUMERIC, EAggregation.SUM);
		schema.addMetric("skipped", schema.createMetricIndexSource("skipped"), "Skipped/Ignored", "The number of skipped tests",
				EMetricValueType.NUMERIC, EAggregation.SUM);
		schema.addMetric("successful", schema.createMetricIndexSource("successful"), "Successful", "The number of successful tests",
				EMetricValueType.NUMERIC, EAggregation.SUM);
		// The result is an ASSESSMENT value combined with SUM, matching how the process assessment
		// metric is set up.
		schema.addMetric("result", schema.createMetricIndexSource("result"), "Result", "The result of this test execution",
				EMetricValueType.ASSESSMENT, EAggregation.SUM);
		schema.addMetric("duration", schema.createMetricIndexSource("duration"), "Duration", "The duration of this test execution",
				EMetricValueType.NUMERIC, EAggregation.SUM, EMetricProperty.SIZE_METRIC);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		// A constant true; no other state of this object influences the answer.
		return true;
	}

	/** Since this is the core configuration it is always registered. */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template,
			Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		// Registration is unconditional: the languages and tools sets are never read, so the core
		// configuration is added to every template, even when both sets are empty.
		template.registerConfiguration(this);
	}

}
