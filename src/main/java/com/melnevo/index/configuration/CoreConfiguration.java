/*
 * Sets up a project's analysis core: indexes, triggers, test execution and model coverage metrics,
 * and the user-facing options that shape them. configureProjectInternal runs a fixed sequence of
 * feature helpers. Each helper asks the shared ProjectCreationProxy to create project indexes and
 * to register change-processor or post-analysis triggers built with TriggerBuilder. Several
 * exposed fields act as options: some decide whether a trigger is created at all, others are
 * copied into trigger parameters. registerQualityIndicators publishes those options to a
 * ConfigurationTemplate depending on the project's languages, and the static
 * hasDisabledImplausibleLinesCheck reads one of them back from stored project configuration.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

import static org.solmerio.engine.index.tests.TestExecutionIndexes.TEST_EXECUTION_CONTENT_INDEX_TYPE;
import static org.solmerio.engine.index.tests.TestExecutionIndexes.TEST_EXECUTION_DIRECTORY_INDEX_TYPE;
import static org.solmerio.engine.index.tests.TestExecutionIndexes.TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE;
import static org.solmerio.engine.index.tests.TestExecutionIndexes.TEST_EXECUTION_METRICS_INDEX_TYPE;
import static org.solmerio.engine.index.tests.TestExecutionIndexes.TEST_EXECUTION_METRICS_TREND_INDEX_TYPE;
import static org.solmerio.engine.index.tests.TestExecutionIndexes.TEST_EXECUTION_METRIC_SCHEMA_INDEX_NAME;
import static org.solmerio.engine.index.tests.TestExecutionIndexes.TEST_EXECUTION_METRIC_SCHEMA_INDEX_TYPE;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import com.melnevo.core.analysis.trigger.configuration.ETriggerResourceCost;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.log.parse.ParseLogIndex;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import com.melnevo.core.metrics.source.IndexMetricSource;
import org.solmerio.engine.index.shared.EMetricValueType;
import com.melnevo.core.option.project.ProjectOptionIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import com.melnevo.index.abap.AbapFileMetadataSynchronizer;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneIndex;
import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.index.blacklisting.BlacklistAwareMetricSynchronizer;
import com.melnevo.index.blacklisting.BranchAgnosticFindingBlacklistIndex;
import com.melnevo.index.blacklisting.ExcludedExternalFindingProcessor;
import com.melnevo.index.blacklisting.FindingBlacklistChangeContentUpdater;
import com.melnevo.index.blacklisting.FindingBlacklistCommitIndexSynchronizer;
import com.melnevo.index.blacklisting.FindingBlacklistCommitsIndex;
import com.melnevo.index.blacklisting.FindingBlacklistEventIndex;
import com.melnevo.index.blacklisting.FindingBlacklistEventSynchronizer;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.blacklisting.FindingsBlacklistMerger;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.code_change.CodeChangeIndexSynchronizer;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import org.solmerio.engine.index.dependencies.ExternalDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeDeltaIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import com.melnevo.index.external.ExternalAnalysisDeletionIndex;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisProcessingCommitIndex;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.ExternalAnalysisValueIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalAnalysisResultsCodeChangeSynchronizer;
import com.melnevo.index.external.update.ExternalAnalysisResultsContentUpdater;
import com.melnevo.index.external.update.ExternalAnalysisResultsProcessor;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.external.update.ExternalUploadChangeSynchronizer;
import com.melnevo.index.findings.cross_file_analysis.CrossFileAnalysisFindingsIndex;
import com.melnevo.index.findings.cross_file_analysis.CrossFileFindingsSynchronizer;
import com.melnevo.index.findings.sonarlint.analysis_step.SonarLintFindingCacheProjectIndex;
import com.melnevo.index.issue_reference.IssueReferenceIndex;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueUnmanagedKeysHistoryIndex;
import com.melnevo.index.issues.IssueUnmanagedKeysSynchronizer;
import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.metadata.TokenElementMetadataIndex;
import com.melnevo.index.notifications.NotificationTrigger;
import com.melnevo.index.portfolio.PortfolioManualAssessmentIndex;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.query.StoredQueryIndex.EStoredQueryType;
import com.melnevo.index.report.AnalysisReportIntegrator;
import com.melnevo.index.report.AnalysisReportPersister;
import com.melnevo.index.report.ChangedFilesSinceLastUploadIndex;
import com.melnevo.index.report.CompileCommandIntegrator;
import com.melnevo.index.report.ExternalAnalysisImportInfoByFingerprintIndex;
import com.melnevo.index.report.ExternalAnalysisImportInfoFingerprintsForPathIndex;
import com.melnevo.index.report.ParsedReportMetadataIndex;
import com.melnevo.index.report.UsageDataReportIntegrator;
import com.melnevo.index.repository.RepositoryLogFileIndexSynchronizer;
import com.melnevo.index.repository.sca.CompositionExclusionRuleIndex;
import com.melnevo.index.repository.sca.vulnerability_report.RawVulnerabilityReportIndex;
import com.melnevo.index.repository.sca.vulnerability_report.SbomIndex;
import com.melnevo.index.repository.sca.vulnerability_report.VulnerabilityReportIndex;
import com.melnevo.index.repository.tfs.UniformPathCasingIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemUnmanagedKeysHistoryIndex;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.SimulinkSignalLabelIndex;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.sap.AbapSapNamespacesSynchronizer;
import com.melnevo.index.search.CodeSearchIndex;
import com.melnevo.index.search.CodeSearchIndexInverter;
import com.melnevo.index.search.CodeSearchSynchronizer;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.servicenow.ServiceNowExportIndex;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.simulink.signal_type.SimulinkLibraryContextDataTypeIndex;
import com.melnevo.index.simulink.signal_type.SimulinkOutputDataTypeExtractionStep;
import com.melnevo.index.simulink.signal_type.SimulinkOutputDataTypeIndex;
import com.melnevo.index.simulink.signal_type.dimensions.SimulinkDimensionalityIndex;
import com.melnevo.index.simulink.subsystems.SimulinkFileReferenceIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageIndex;
import com.melnevo.index.simulink.tracing.SimulinkGeneratedCodeCoverageSynchronizer;
import com.melnevo.index.simulink.tracing.SimulinkGeneratedCodeFindingsSynchronizer;
import com.melnevo.index.simulink.tracing.SimulinkPlcCoderTraceIndex;
import com.melnevo.index.simulink.tracing.TracelinkAbbreviationIndex;
import com.melnevo.index.simulink.tracing.TracelinkAbbreviationIndexSynchronizer;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testcoverage.LineCoverageTempIndex;
import com.melnevo.index.testcoverage.ProbeCoverageIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.TestExecutionMergeBarrierIndex;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobOptionsIndex;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobsIndex;
import com.melnevo.index.testimpact.suggestion.change_based.ChangeBasedTestSelectionIndex;
import com.melnevo.index.tests.SpecItemTestReferenceIndex;
import com.melnevo.index.tests.TestExecutionContainerIndexSynchronizer;
import org.solmerio.engine.index.tests.TestDetailPathToExecutionPathIndex;
import org.solmerio.engine.index.tests.TestExecutionDeltaIndex;
import org.solmerio.engine.index.tests.TestExecutionDeltaIndexSynchronizer;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionMetricDirectoryIndexSynchronizer;
import com.melnevo.index.tests.TestHistoryIndex;
import com.melnevo.index.tests.TestImplementationPathToExecutionPathIndex;
import com.melnevo.index.tests.extractor.TestCaseExtractionSynchronizer;
import com.melnevo.index.tests.extractor.TestPathLookupIndex;
import com.melnevo.index.tracking.FindingsTracker;
import com.melnevo.index.tracking.index.BranchAgnosticFindingIdIndex;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.FindingIdentificationIndex;
import com.melnevo.index.tracking.index.RemoteTrackingStateIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.index.usage.MethodUsageCountIndex;
import com.melnevo.index.user.UserRecentlyCommittedBranchesSynchronizer;
import com.melnevo.index.user.UserRecentlyCommittedCommitsIndex;
import com.melnevo.index.user.UserRecentlyInteractedBranchesIndex;
import com.melnevo.index.webhook.CommitAnalyzedWebhookTrigger;

import eu.galriro.check.framework.core.QualityModel.EGroup;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Global configurations for a project of any language.
 */
public class CoreConfiguration extends AnalysisConfigurationBase {

	/**
	 * Display name of the method usage option, referenced from the ConfigExposed annotation on
	 * methodUsageAnalysisEnabled.
	 */
	private static final String USAGE_ANALYSIS_ENABLED_OPTION_NAME = "Enable Method Usage Tracking";

	/**
	 * Display name of the generic test pattern option, referenced from the ConfigExposed
	 * annotation on genericTestImplementationPatterns.
	 */
	private static final String GENERIC_TEST_IMPLEMENTATION_PATTERNS_OPTION_NAME = "Generic test implementation patterns";

	/**
	 * Gates creation of both code search triggers in configureCodeSearch; the two search indexes
	 * are created whatever its value.
	 */
	@ConfigExposed(name = "Enable search", description = "Enables search in source code, commits and issues.", visibility = EConfigVisibility.EXPERT)
	private boolean searchEnabled = true;

	/**
	 * Copied into the index-all-tokens parameter of the CodeSearchSynchronizer trigger; it has no
	 * effect when searchEnabled is false, because that trigger is then not created.
	 */
	@ConfigExposed(name = "Include all tokens in search", description = "Includes all source code tokens in the search. Otherwise, search will be limited to comments, string literals, and method names.", visibility = EConfigVisibility.EXPERT)
	private boolean searchAllTokens = false;

	/**
	 * Read only in configureSimulinkSupport, after the Simulink language check, so it matters only
	 * when the configured languages include Simulink; registerQualityIndicators likewise offers it
	 * only in that case.
	 */
	@ConfigExposed(name = "Enable Simulink tracing", description = "Enables support for tracing from generated code to simulink models.", visibility = EConfigVisibility.EXPERT)
	private boolean simulinkTracingEnabled = false;

	/**
	 * Decides only whether the UsageDataReportIntegrator trigger is registered in
	 * configureReportSupport; the option is offered in the template only when ABAP is among the
	 * languages.
	 */
	@ConfigExposed(name = USAGE_ANALYSIS_ENABLED_OPTION_NAME, description = "Enables usage tracking for methods (ABAP only).", visibility = EConfigVisibility.EXPERT)
	private boolean methodUsageAnalysisEnabled = false;

	/**
	 * Handed whole to the test case extraction trigger as the generic-test-implementation-patterns
	 * parameter; the default is an empty list rather than null.
	 */
	@ConfigExposed(name = GENERIC_TEST_IMPLEMENTATION_PATTERNS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, description = "List of ant patterns identifying files that should each be imported as a single test implementation, for test frameworks that "
			+ "Melnevo cannot parse (for example, Robot Framework, Cucumber, or Tosca JSON exports). For every matching file "
			+ "the file path becomes the test name and the entire file content becomes the implementation body. Empty by default, which "
			+ "disables this functionality. Matched files must be part of the project's code (not excluded and not detected as binary), otherwise "
			+ "they are never analyzed and cannot be imported. (for example, **/*.robot)")
	private List<String> genericTestImplementationPatterns = CollectionUtils.emptyList();

	/**
	 * Public because it serves both as the option name in the ConfigExposed annotation below and
	 * as the key hasDisabledImplausibleLinesCheck uses to read the stored value; the two must stay
	 * equal for that lookup to find the option.
	 */
	@VisibleForTesting
	public static final String DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING = "Disable covered lines plausibility check";

	private static final String DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING_DESCRIPTION = "Melnevo uses a heuristic to decide to which file within Melnevo "
			+ "a path within a coverage report is mapped to. The heuristic also considers the number of lines a file has compared to the lines hat are claimed to "
			+ "be covered in the coverage report. In some cases it is known that the line numbers reported by the coverage reporting tool are way larger than the "
			+ "actual lines within the files. Setting this option to true disables this heuristic within the path mapping.";

	/**
	 * Copied into the disable-plausibility-check parameter of the AnalysisReportIntegrator
	 * trigger, and registered in the test coverage group rather than as a global option.
	 */
	@ConfigExposed(name = DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING, description = DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING_DESCRIPTION, visibility = EConfigVisibility.EXPERT)
	private boolean disablePlausibilityCheckForPathMapping = false;

	/** Constructor. */
	public CoreConfiguration() {
		// Field initializers have already run when this executes, so every exposed field carries
		// its default value at this point.
		autoExpose();
	}

	/**
	 * Each helper only registers indexes, triggers or metrics through the proxy. Several read this
	 * instance's option fields at call time, so the options must hold their final values before
	 * this runs. The call sequence below is also the order in which registrations reach the proxy.
	 */
	protected void configureProjectInternal(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		configureTestExecutionSupport(proxy);
		configureDependencySupport(proxy);
		configureFindingSupport(proxy);
		configureCodeChangeSupport(proxy);
		configureCodeSearch(proxy);
		configureParseErrorLog(proxy);
		configureExternalAnalysisSupport(proxy);
		configureSoftwareCompositionSupport(proxy);
		configureFindingBlacklistingSupport(proxy);
		configureCoreIndexes(proxy);
		configureSimulinkSupport(proxy);
		configureNotifications(proxy);
		configureReportSupport(proxy);
		configureServiceSupportIndices(proxy);
		configureAuditSupport(proxy);
		configureIssueSupport(proxy);
		configureSpecItemSupport(proxy);
		configureTestSuggestionsSupport(proxy);
		configureUserRecentActivitySupport(proxy);
		configureMetadataSupport(proxy);
		configureCrossFileFindingsAnalysisSupport(proxy);
		configureCommitAnalyzedWebhookSupport(proxy);
		configureServiceNowSupport(proxy);
	}

	/**
	 * Creates three issue indexes and registers IssueUnmanagedKeysSynchronizer with default
	 * concurrency as the only issue trigger.
	 */
	private static void configureIssueSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(IssueIndex.class);
		proxy.createProjectIndex(IssueHistoryIndex.class);
		proxy.createProjectIndex(IssueUnmanagedKeysHistoryIndex.class);
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(IssueUnmanagedKeysSynchronizer.class)
				.withDefaultConcurrency());
	}

	/**
	 * Creates the test execution indexes, several of them addressed by a type constant plus an
	 * explicit name, then three triggers. The literal names are reused as placeholder targets in
	 * the trigger builders below. Renaming an index therefore means changing both places;
	 * otherwise a placeholder resolves to a name other than the one created.
	 */
	private static void configureTestExecutionSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(TestExecutionIndex.class);
		proxy.createProjectIndex(TestExecutionDeltaIndex.class);
		proxy.createProjectIndex(TestHistoryIndex.class);
		proxy.createProjectIndex(TestImplementationPathToExecutionPathIndex.class);
		proxy.createProjectIndex(TestDetailPathToExecutionPathIndex.class);
		proxy.createProjectIndex(SpecItemTestReferenceIndex.class);
		proxy.createProjectIndex(TestExecutionMergeBarrierIndex.class);

		// Index types from TestExecutionIndexes are paired with literal names, and the
		// synchronizer triggers refer to these indexes by those names, not by type.
		proxy.createProjectIndex(TEST_EXECUTION_CONTENT_INDEX_TYPE, "test-executions-content");

		proxy.createProjectIndex(TEST_EXECUTION_DIRECTORY_INDEX_TYPE, "test-execution-dir");
		proxy.createProjectIndex(TEST_EXECUTION_METRICS_INDEX_TYPE, "test-execution-metrics");
		proxy.createProjectIndex(TEST_EXECUTION_METRIC_SCHEMA_INDEX_TYPE, TEST_EXECUTION_METRIC_SCHEMA_INDEX_NAME);

		proxy.createProjectIndex(TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE, "test-execution-metric-directory");
		proxy.createProjectIndex(TEST_EXECUTION_METRICS_TREND_INDEX_TYPE, "test-execution-metric-trend");

		// The builder is kept in a variable so that scheduling cost and the placeholder can be set
		// in separate statements before it reaches the proxy. container-placeholder is bound to
		// the test-execution-dir index created above.
		TriggerBuilder<TestExecutionContainerIndexSynchronizer> containerIndexSynchronizerTrigger = TriggerBuilder
				.ofChangeProcessor(TestExecutionContainerIndexSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED);
		containerIndexSynchronizerTrigger.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP));
		containerIndexSynchronizerTrigger.resolveIndexNamePlaceholder("container-placeholder",
				"test-execution-dir");
		proxy.createTrigger(containerIndexSynchronizerTrigger);

		TriggerBuilder<TestExecutionMetricDirectoryIndexSynchronizer> testExecutionDirSynchronizer =
				TriggerBuilder.ofChangeProcessor(TestExecutionMetricDirectoryIndexSynchronizer.class)
						.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED);
		// Three placeholders bind this synchronizer to the metric directory, trend and schema
		// indexes. The schema binding uses the shared constant, so it always matches the name
		// under which the schema index was created. use-hidden-metrics-index is set to false
		// explicitly.
		testExecutionDirSynchronizer.resolveIndexNamePlaceholder("metric-directory-placeholder",
				"test-execution-metric-directory");
		testExecutionDirSynchronizer.resolveIndexNamePlaceholder("metric-trend-placeholder",
				"test-execution-metric-trend");
		testExecutionDirSynchronizer.resolveIndexNamePlaceholder("metric-schema-placeholder",
				TEST_EXECUTION_METRIC_SCHEMA_INDEX_NAME);
		testExecutionDirSynchronizer.setTriggerParameter("use-hidden-metrics-index", false);
		testExecutionDirSynchronizer.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP));
		proxy.createTrigger(testExecutionDirSynchronizer);

		// The delta synchronizer keeps its default scheduling cost; only the two synchronizers
		// above are marked CHEAP.
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(TestExecutionDeltaIndexSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));

		// Runs after the indexes and triggers are registered and fills the metric schema that the
		// proxy hands out for test executions.
		configureTestExecutionMetrics(proxy.getTestExecutionMetricsSchema());
	}

	/**
	 * Each metric's source is created with the same key as the metric itself. Counts and duration
	 * aggregate with SUM, so combining two executions with 3 and 5 failed tests gives 8. count is
	 * flagged SIZE_METRIC and LOW_IS_BAD.
	 */
	private static void configureTestExecutionMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		schema.addMetric("count", schema.createMetricIndexSource("count"), "Count",
				"The number of test cases", EMetricValueType.NUMERIC, EAggregation.SUM,
				EMetricProperty.SIZE_METRIC, EMetricProperty.LOW_IS_BAD);
		schema.addMetric("failed", schema.createMetricIndexSource("failed"), "Failed",
				"The number of failed tests", EMetricValueType.NUMERIC, EAggregation.SUM);
		schema.addMetric("skipped", schema.createMetricIndexSource("skipped"), "Skipped/Ignored",
				"The number of skipped tests", EMetricValueType.NUMERIC, EAggregation.SUM);
		schema.addMetric("successful", schema.createMetricIndexSource("successful"), "Successful",
				"The number of successful tests", EMetricValueType.NUMERIC, EAggregation.SUM);
		schema.addMetric("inconclusive", schema.createMetricIndexSource("inconclusive"), "Inconclusive",
				"The number of inconclusive tests", EMetricValueType.NUMERIC, EAggregation.SUM);
		// result is the only ASSESSMENT metric here; it also aggregates with SUM, and
		// EMPTY_ASSESSMENT_IS_NEUTRAL treats an empty assessment as neutral.
		schema.addMetric("result", schema.createMetricIndexSource("result"), "Result",
				"The result of this test execution", EMetricValueType.ASSESSMENT, EAggregation.SUM,
				EMetricProperty.EMPTY_ASSESSMENT_IS_NEUTRAL);
		schema.addMetric("duration", schema.createMetricIndexSource("duration"), "Duration",
				"The duration of this test execution", EMetricValueType.NUMERIC, EAggregation.SUM,
				EMetricProperty.SIZE_METRIC);
	}

	/**
	 * Creates indexes only: the suggestion and prioritization indexes get no trigger here.
	 */
	private static void configureTestSuggestionsSupport(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(TestSuggestionJobsIndex.class);
		proxy.createProjectIndex(TestSuggestionJobOptionsIndex.class);
		proxy.createProjectIndex(ChangeBasedTestSelectionIndex.class);
		proxy.createProjectIndex(PrioritizedTestListIndex.class);
	}

	private static void configureAuditSupport(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(ExternalXCloneIndex.class);
	}

	/**
	 * Registers the privileged NotificationTrigger once for each analysis state whose isLive
	 * returns true; states that are not live get no notification trigger. A new live constant in
	 * EAnalysisState gets a registration without any change here.
	 */
	private static void configureNotifications(ProjectCreationProxy proxy) {
		Arrays.stream(EAnalysisState.values()).filter(EAnalysisState::isLive).forEach(
				state -> proxy.addPrivilegedPostRevisionAnalysisTrigger(state,
						TriggerId.ofPrivilegedTrigger(NotificationTrigger.class)));
	}

	private static void configureDependencySupport(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(TypeIndex.class);
		proxy.createProjectIndex(TypeDeltaIndex.class);
	}

	/**
	 * Creates indexes only, with no triggers.
	 */
	private static void configureCoreIndexes(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(LineCoverageIndex.class);
		proxy.createProjectIndex(LineCoverageTempIndex.class);
		proxy.createProjectIndex(ProbeCoverageIndex.class);
		proxy.createProjectIndex(UniformPathCasingIndex.class);
		proxy.createProjectIndex(TaskIndex.class);
		proxy.createProjectIndex(BaselineIndex.class);
		proxy.createProjectIndex(ProjectOptionIndex.class);
		proxy.createProjectIndex(CommitAlertIndex.class);
		proxy.createProjectIndex(MetricsToArchitectureMetricsMappingIndex.class);
		proxy.createProjectIndex(ExternalArchitectureUploadIndex.class);
		proxy.createProjectIndex(ArchitectureUploadAnalysisStateIndex.class);
		proxy.createProjectIndex(MethodUsageCountIndex.class);
		proxy.createProjectIndex(TestPathLookupIndex.class);
		proxy.createProjectIndex(SimulinkOutputDataTypeIndex.class);
		proxy.createProjectIndex(SimulinkLibraryContextDataTypeIndex.class);
		proxy.createProjectIndex(SimulinkDimensionalityIndex.class);
		proxy.createProjectIndex(SimulinkSignalLabelIndex.class);
		proxy.createProjectIndex(SimulinkDataDictionaryIndex.class);
		proxy.createProjectIndex(SimulinkFileReferenceIndex.class);
		proxy.createProjectIndex(TokenElementMetadataIndex.class);
		proxy.createProjectIndex(PortfolioManualAssessmentIndex.class);

		// StoredQueryIndex is created once for each EStoredQueryType, under the name that type
		// supplies, so a new enum constant gets its own index without any change here.
		for (EStoredQueryType storedQueryType : EStoredQueryType.values()) {
			proxy.createProjectIndex(StoredQueryIndex.class, storedQueryType.getIndexName());
		}
	}

	/**
	 * An instance method only because createTestExtractionTrigger reads
	 * genericTestImplementationPatterns.
	 */
	private void configureSpecItemSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(SpecItemCodeReferenceIndex.class);
		proxy.createProjectIndex(IssueReferenceIndex.class);
		proxy.createProjectIndex(SpecItemIndex.class);
		proxy.createProjectIndex(SpecItemHistoryIndex.class);
		proxy.createProjectIndex(SpecItemUnmanagedKeysHistoryIndex.class);
		proxy.createProjectIndex(SpecItemLatestRevisionCacheIndex.class);
		createTestExtractionTrigger(proxy);
	}

	private static void configureServiceSupportIndices(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(MergeBaseCacheIndex.class);
	}

	private static void configureParseErrorLog(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(ParseLogIndex.class);
	}

	/**
	 * Both indexes are always created, while the synchronizer and the inverter are added only when
	 * searchEnabled. The synchronizer runs PARALLEL and receives searchAllTokens; the inverter is
	 * OUTPUT_ISOLATED and scheduled as EXPENSIVE.
	 */
	private void configureCodeSearch(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(CodeSearchIndex.class);
		proxy.createProjectIndex(InvertedCodeSearchIndex.class);

		if (searchEnabled) {
			proxy.createTrigger(TriggerBuilder.ofChangeProcessor(CodeSearchSynchronizer.class)
					.withConcurrency(ETriggerConcurrency.PARALLEL)
					.setTriggerParameter("index-all-tokens", searchAllTokens));
			
			proxy.createTrigger(TriggerBuilder.ofChangeProcessor(CodeSearchIndexInverter.class)
					.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED)
					.configureScheduling(config -> config.setCost(ETriggerCost.EXPENSIVE)));
		}
	}
	
	/**
	 * Wraps the current pattern list with ITriggerParameter.of, so the trigger receives whatever
	 * value the option holds when project configuration runs, including the empty default.
	 */
	private void createTestExtractionTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder<TestCaseExtractionSynchronizer> trigger = TriggerBuilder
				.ofChangeProcessor(TestCaseExtractionSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED);
		trigger.setTriggerParameter("generic-test-implementation-patterns",
				ITriggerParameter.of(genericTestImplementationPatterns));
		
		proxy.createTrigger(trigger);
	}
	
	/**
	 * Creates the finding tracking indexes and a single FindingsTracker trigger, which is
	 * OUTPUT_ISOLATED and scheduled as EXPENSIVE.
	 */
	private static void configureFindingSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// project indexes
		proxy.createProjectIndex(TrackedFindingsIndex.class);
		proxy.createProjectIndex(TrackedFindingsByIdIndex.class);
		proxy.createProjectIndex(FindingChurnListIndex.class);
		proxy.createProjectIndex(FindingChurnCountIndex.class);
		proxy.createProjectIndex(FindingIdentificationIndex.class);
		proxy.createProjectIndex(BranchAgnosticFindingIdIndex.class);
		proxy.createProjectIndex(RemoteTrackingStateIndex.class);
		proxy.createProjectIndex(SonarLintFindingCacheProjectIndex.class);
		proxy.createProjectIndex(ExternalPropertiesIndex.class);

		// triggers
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(FindingsTracker.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED)
				.configureScheduling(config -> config.setCost(ETriggerCost.EXPENSIVE)));
	}

	/**
	 * Creates the code change and method info indexes and one synchronizer, which is
	 * OUTPUT_ISOLATED and scheduled as EXPENSIVE.
	 */
	private static void configureCodeChangeSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(CodeChangeIndex.class);
		proxy.createProjectIndex(MethodInfoIndex.class);

		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(CodeChangeIndexSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED)
				.configureScheduling(config -> config.setCost(ETriggerCost.EXPENSIVE)));
	}

	/**
	 * Creates the external analysis indexes, including a CommitTreeIndex named after
	 * EXTERNAL_ANALYSIS, which keeps it apart from the FINDING_EXCLUSION commit tree created in
	 * configureFindingBlacklistingSupport. The synchronizer, retriever and persister triggers come
	 * from factory methods and from the upload type itself, so their settings are decided there.
	 * The four processors added after ExternalDependencyIndex all run PARALLEL.
	 */
	private static void configureExternalAnalysisSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(ExternalAnalysisImportSessionIndex.class);
		proxy.createProjectIndex(ExternalAnalysisUploadIndex.class);
		proxy.createProjectIndex(ExternalAnalysisValueIndex.class);
		proxy.createProjectIndex(ExternalAnalysisProcessingCommitIndex.class);
		proxy.createProjectIndex(ExternalAnalysisPartitionIndex.class);
		proxy.createProjectIndex(ExternalAnalysisDeletionIndex.class);
		proxy.createProjectIndex(ExternalAnalysisStatusIndex.class);
		proxy.createProjectIndex(ExternalAnalysisReportArchiveIndex.class);
		proxy.createProjectIndex(ExternalResultsPartitionLastUpdateIndex.class);
		proxy.createProjectIndex(CommitTreeIndex.class, EExternalUploadType.EXTERNAL_ANALYSIS.getCommitTreeName());
		proxy.createProjectIndex(SimulinkPlcCoderTraceIndex.class);

		proxy.createTrigger(ExternalUploadChangeSynchronizer.createChangeSynchronizer(EExternalUploadType.EXTERNAL_ANALYSIS));
		proxy.createTrigger(ExternalUploadChangeRetrieverBase.createChangeRetriever(EExternalUploadType.EXTERNAL_ANALYSIS));
		proxy.createTrigger(TriggerBuilder
				.of(EExternalUploadType.EXTERNAL_ANALYSIS.getChangePersister())
				.withDefaultConcurrency());

		proxy.createProjectIndex(ExternalDependencyIndex.class);
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(ExternalAnalysisResultsContentUpdater.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(TriggerBuilder
				.ofChangeProcessor(ExternalAnalysisResultsProcessor.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(TriggerBuilder
				.ofChangeProcessor(ExternalAnalysisResultsCodeChangeSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(TriggerBuilder
				.ofChangeProcessor(RepositoryLogFileIndexSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL));
	}

	/**
	 * Creates indexes only, for vulnerability reports, SBOMs and exclusion rules.
	 */
	private static void configureSoftwareCompositionSupport(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(RawVulnerabilityReportIndex.class);
		proxy.createProjectIndex(VulnerabilityReportIndex.class);
		proxy.createProjectIndex(SbomIndex.class);
		proxy.createProjectIndex(CompositionExclusionRuleIndex.class);
	}

	/**
	 * Mirrors the external analysis upload pipeline for FINDING_EXCLUSION: the same three
	 * factory-built triggers with this type, plus its own commit tree under a distinct name. Of
	 * the later processors, the content updater, merger and excluded-finding processor run
	 * PARALLEL, while the metric, commit index and event synchronizers are OUTPUT_ISOLATED.
	 */
	private static void configureFindingBlacklistingSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(FindingBlacklistIndex.class);
		proxy.createProjectIndex(FindingBlacklistCommitsIndex.class);
		proxy.createProjectIndex(FindingBlacklistStagingIndex.class);
		proxy.createProjectIndex(CommitTreeIndex.class, EExternalUploadType.FINDING_EXCLUSION.getCommitTreeName());
		proxy.createProjectIndex(BranchAgnosticFindingBlacklistIndex.class);
		proxy.createProjectIndex(FindingBlacklistEventIndex.class);
		proxy.createTrigger(ExternalUploadChangeSynchronizer.createChangeSynchronizer(EExternalUploadType.FINDING_EXCLUSION));
		proxy.createTrigger(ExternalUploadChangeRetrieverBase.createChangeRetriever(EExternalUploadType.FINDING_EXCLUSION));
		proxy.createTrigger(TriggerBuilder
				.of(EExternalUploadType.FINDING_EXCLUSION.getChangePersister())
				.withDefaultConcurrency());
		proxy.createTrigger(TriggerBuilder
				.ofChangeProcessor(FindingBlacklistChangeContentUpdater.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(TriggerBuilder
				.ofChangeProcessor(FindingsBlacklistMerger.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(TriggerBuilder
				.ofChangeProcessor(BlacklistAwareMetricSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(TriggerBuilder
				.ofChangeProcessor(FindingBlacklistCommitIndexSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(TriggerBuilder
				.ofChangeProcessor(ExcludedExternalFindingProcessor.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(TriggerBuilder
				.ofChangeProcessor(FindingBlacklistEventSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	/**
	 * Model info, data dictionary, file reference and derived coverage indexes are created
	 * whatever the languages. Everything else requires Simulink among all configured languages. In
	 * that case the file synchronizer and output data type extraction are always added, while the
	 * tracing index, its three triggers and the model coverage metrics also require
	 * simulinkTracingEnabled.
	 */
	private void configureSimulinkSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(SimulinkModelInfoIndex.class);
		proxy.createProjectIndex(SimulinkDataDictionaryIndex.class);
		proxy.createProjectIndex(SimulinkFileReferenceIndex.class);

		proxy.createProjectIndex(DerivedTestCoverageIndex.class);

		// Early return: for a project without Simulink, neither simulinkTracingEnabled nor
		// anything below this point is consulted.
		if (!proxy.getAllConfiguredLanguages().contains(ELanguage.SIMULINK)) {
			return;
		}

		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(SimulinkFileSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL));
		
		if (simulinkTracingEnabled) {
			proxy.createProjectIndex(TracelinkAbbreviationIndex.class);

			proxy.createTrigger(TriggerBuilder
					.ofChangeProcessor(TracelinkAbbreviationIndexSynchronizer.class)
					.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
			proxy.createTrigger(TriggerBuilder
					.ofChangeProcessor(SimulinkGeneratedCodeFindingsSynchronizer.class)
					.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
			proxy.createTrigger(TriggerBuilder
					.ofChangeProcessor(SimulinkGeneratedCodeCoverageSynchronizer.class)
					.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
			// Tracing adds its metrics to the code metric schema, not to the test execution
			// schema.
			addModelCoverageMetrics(proxy.getCodeMetricSchema());
		}

		proxy.createProjectIndex(SimulinkOutputDataTypeIndex.class);
		proxy.createProjectIndex(SimulinkLibraryContextDataTypeIndex.class);
		proxy.createProjectIndex(SimulinkDimensionalityIndex.class);
		proxy.createProjectIndex(SimulinkSignalLabelIndex.class);

		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(SimulinkOutputDataTypeExtractionStep.class)
				.withDefaultConcurrency());
	}

	/**
	 * Two hidden summed counters feed a derived ratio, covered over coverable, built with
	 * createDivisionMetricSource; for example, 30 covered of 40 coverable lines gives 0.75. The
	 * ratio uses EAggregation.NONE, so it is not summed the way its two inputs are.
	 */
	private static void addModelCoverageMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		schema.addMetric("model-coverable-lines", new IndexMetricSource("model-coverable-lines"),
				"Model Coverable Lines", "internal", EMetricValueType.NUMERIC, EAggregation.SUM,
				EMetricProperty.HIDDEN);
		schema.addMetric("model-covered-lines", new IndexMetricSource("model-covered-lines"),
				"Model Covered Lines", "internal", EMetricValueType.NUMERIC, EAggregation.SUM, EMetricProperty.HIDDEN);

		schema.addMetric("model-line-coverage",
				schema.createDivisionMetricSource("model-covered-lines", "model-coverable-lines",
						0.0, Collections.emptySet()), "Model Line Coverage",
				"The line coverage of the model determined from test coverage of generated code.",
				EMetricValueType.NUMERIC, EAggregation.NONE, EMetricProperty.RATIO_METRIC,
				EMetricProperty.LOW_IS_BAD);
	}

	/**
	 * The report indexes are always created. UsageDataReportIntegrator is registered only when
	 * methodUsageAnalysisEnabled, while the other three triggers are always registered.
	 * AnalysisReportPersister is the only trigger in this class set to ISOLATED.
	 */
	private void configureReportSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(ChangedFilesSinceLastUploadIndex.class);
		proxy.createProjectIndex(ParsedReportMetadataIndex.class);
		proxy.createProjectIndex(ExternalAnalysisImportInfoByFingerprintIndex.class);
		proxy.createProjectIndex(ExternalAnalysisImportInfoFingerprintsForPathIndex.class);

		if (methodUsageAnalysisEnabled) {
			proxy.createTrigger(TriggerBuilder
					.ofChangeProcessor(UsageDataReportIntegrator.class)
					.withConcurrency(ETriggerConcurrency.PARALLEL));
		}

		proxy.createTrigger(TriggerBuilder
				.ofChangeProcessor(CompileCommandIntegrator.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(TriggerBuilder
				.ofChangeProcessor(AnalysisReportPersister.class)
				.withConcurrency(ETriggerConcurrency.ISOLATED));
		// The plausibility option reaches the integrator as disable-plausibility-check; the same
		// option can be read back from stored configuration through
		// hasDisabledImplausibleLinesCheck.
		TriggerBuilder<AnalysisReportIntegrator> analysisReportIntegratorTriggerBuilder = TriggerBuilder
					.ofChangeProcessor(AnalysisReportIntegrator.class)
					.withConcurrency(ETriggerConcurrency.PARALLEL)
					.setTriggerParameter("disable-plausibility-check", disablePlausibilityCheckForPathMapping)
					.configureScheduling(config -> config.setCost(ETriggerCost.EXPENSIVE));
		proxy.createTrigger(analysisReportIntegratorTriggerBuilder);
	}

	/**
	 * Creates two recent-activity indexes and one PARALLEL synchronizer for recently committed
	 * branches.
	 */
	private static void configureUserRecentActivitySupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(UserRecentlyInteractedBranchesIndex.class);
		proxy.createProjectIndex(UserRecentlyCommittedCommitsIndex.class);

		proxy.createTrigger(TriggerBuilder
				.ofChangeProcessor(UserRecentlyCommittedBranchesSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL));
	}

	/**
	 * Both SAP triggers are added when at least one configured language is in
	 * LanguageGroups.SAP_LANGUAGES. A single match is enough, and a project with no such language
	 * gets neither trigger.
	 */
	private static void configureMetadataSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		if (proxy.getAllConfiguredLanguages().stream()
				.anyMatch(LanguageGroups.SAP_LANGUAGES::contains)) {
			proxy.createTrigger(TriggerBuilder
					.ofChangeProcessor(AbapFileMetadataSynchronizer.class)
					.withConcurrency(ETriggerConcurrency.PARALLEL));
			proxy.createTrigger(TriggerBuilder
					.ofChangeProcessor(AbapSapNamespacesSynchronizer.class)
					.withConcurrency(ETriggerConcurrency.PARALLEL));
		}
	}

	/**
	 * Creates the cross-file findings index and its PARALLEL synchronizer.
	 */
	private static void configureCrossFileFindingsAnalysisSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createProjectIndex(CrossFileAnalysisFindingsIndex.class);

		proxy.createTrigger(TriggerBuilder
				.ofChangeProcessor(CrossFileFindingsSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.PARALLEL));
	}

	/**
	 * Unlike configureNotifications, which keeps only live states, this passes every
	 * EAnalysisState value, registering the webhook step for all states in one call with LIGHT
	 * resource cost.
	 */
	private static void configureCommitAnalyzedWebhookSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createPostRevisionAnalysisTrigger(TriggerBuilder
						.ofPostRevisionAnalysisStep(CommitAnalyzedWebhookTrigger.class)
						.withConcurrency(ETriggerConcurrency.PARALLEL)
						.configureScheduling(config -> config.setResourceCost(ETriggerResourceCost.LIGHT)),
				EAnalysisState.values());
	}

	private static void configureServiceNowSupport(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(ServiceNowExportIndex.class);
	}

	/**
	 * Constant true; the answer depends on neither options nor project.
	 */
	public boolean isCoreConfiguration() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// The required configuration is a different class with the same simple name as this one,
		// hence the fully qualified reference.
		return List.of(com.melnevo.core.runtime.impl.analysis.CoreConfiguration.class);
	}

	/**
	 * Registers this configuration, then its options. Search, token and generic test pattern
	 * options are always global. The plausibility option goes into the TEST_COVERAGE group, but
	 * only when at least one language is given, and the Simulink tracing and ABAP method usage
	 * options appear only for their language. The string arguments are field names, so renaming a
	 * field requires changing its string here.
	 */
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		template.registerConfiguration(this);

		template.registerGlobalOption(getOptionForField("searchEnabled"));
		template.registerGlobalOption(getOptionForField("searchAllTokens"));
		template.registerGlobalOption(getOptionForField("genericTestImplementationPatterns"));

		if (!languages.isEmpty()) {
			template.registerConfigurationItems(EGroup.TEST_COVERAGE,
					List.of(getOptionForField("disablePlausibilityCheckForPathMapping")));
		}

		if (languages.contains(ELanguage.SIMULINK)) {
			template.registerGlobalOption(getOptionForField("simulinkTracingEnabled"));
		}

		if (languages.contains(ELanguage.ABAP)) {
			template.registerGlobalOption(getOptionForField("methodUsageAnalysisEnabled"));
		}
	}

	/**
	 * Reads the plausibility option back from persisted project configuration. It returns false
	 * when no project configuration exists, or when the embedded default profile has no test
	 * coverage group. Otherwise the stored value goes through Boolean.parseBoolean, so a missing
	 * value, or anything other than true ignoring case, also yields false.
	 */
	public static boolean hasDisabledImplausibleLinesCheck(ProjectStorageSystem projectStorageSystem)
			throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem);
		if (projectConfiguration == null) {
			return false;
		}
		AnalysisProfile embeddedProfile = projectConfiguration.getEmbeddedDefaultProfile();
		// A configuration without an embedded default profile fails this assertion instead of
		// returning false.
		CCSMAssert.isNotNull(embeddedProfile, "Embedded profile must not be null");

		AnalysisGroup testCoverageGroup = embeddedProfile.getGroup(EGroup.TEST_COVERAGE.getName());
		if (testCoverageGroup == null) {
			return false;
		}

		// Looked up by the option's display name, the same constant used in its ConfigExposed
		// annotation, within the group that registerQualityIndicators places the option in.
		String optionValue = testCoverageGroup.getOptionValue(DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING);
		return Boolean.parseBoolean(optionValue);
	}
}
