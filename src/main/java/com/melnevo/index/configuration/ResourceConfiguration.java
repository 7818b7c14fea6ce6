/*
 * Registers code and resource support for a project: content, container and report indexes,
 * architecture and code-scope metrics, process artifacts, and reparsing for C/C++ headers and Rust
 * crates. The constructor reads the custom process metric definitions once from a global index
 * into customProcessMetrics. For each project, configureProcessMetrics later adds those
 * definitions to the process metric schema. configureProjectInternal runs six helpers in a fixed
 * order. Many triggers are generic synchronizers whose index-name placeholders are bound to
 * concrete names, so the same placeholder (for example "container-placeholder") points at
 * "container" for code and at "process-dir" for process artifacts. The C/C++ and Rust parts depend
 * on the project's configured languages, and the C/C++ triggers also depend on a feature toggle.
 */
package com.melnevo.index.configuration;

import static org.solmerio.engine.index.core.trigger.ETriggerConcurrency.OUTPUT_ISOLATED;
import static org.solmerio.engine.index.core.trigger.ETriggerConcurrency.PARALLEL;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import com.melnevo.core.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import com.melnevo.index.project.ExternalNonCodeMetricsDescriptionIndex;
import com.melnevo.index.project.MetricSchemaChangeEntry;
import com.melnevo.index.report.result.processor.ProcessStepPartitionAndPathToMetricIdMappingIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.CodeScopesMappingIndex;
import org.solmerio.engine.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.CompileCommandReportContentIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import com.melnevo.index.resource.ContainerIndexSynchronizer;
import org.solmerio.engine.index.resource.ContentIndexSynchronizer;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.GeneralReportContentIndex;
import com.melnevo.index.resource.KubernetesManifestIndex;
import com.melnevo.index.resource.PreprocessorExpansionsIndex;
import com.melnevo.index.resource.ProcessArtifactContainerIndexSynchronizer;
import com.melnevo.index.resource.ProcessArtifactIndexes;
import com.melnevo.index.resource.ProcessArtifactMetricDirectoryIndexSynchronizer;
import com.melnevo.index.resource.ReportPartitionOriginIndex;
import com.melnevo.index.resource.SapScovReportContentIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.TokenElementLineInfoSynchronizer;
import com.melnevo.index.resource.metrics.architecture.ArchitectureContainerIndexSynchronizer;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricDirectoryIndexSynchronizer;
import com.melnevo.index.resource.metrics.code_scopes.CodeScopesContainerIndexSynchronizer;
import com.melnevo.index.resource.metrics.code_scopes.CodeScopesMetricDirectoryIndexSynchronizer;
import com.melnevo.index.resource.metrics.code_scopes.CodeScopesMetricsIndexSynchronizer;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.resource.PathLookupUpdater;
import com.melnevo.index.resource.preprocessor.CppCodeScopePreprocessorInputsIndex;
import com.melnevo.index.resource.preprocessor.CppPathDependentProfileDefinesIndex;
import com.melnevo.index.resource.reparsing_dependency.PreprocessorIncludeReparseTrigger;
import com.melnevo.index.resource.reparsing_dependency.PreprocessorIncludeReparsingDependencyIndex;
import com.melnevo.index.resource.reparsing_dependency.PreprocessorIncludeReparsingDependencyIndexSynchronizer;
import com.melnevo.index.resource.reparsing_dependency.PreprocessorRerunDefineTreesIndex;
import com.melnevo.index.resource.reparsing_dependency.ReparseRequiredIndex;
import com.melnevo.index.resource.rust.RustCargoTomlSynchronizer;
import com.melnevo.index.resource.rust.RustCratePathsIndex;
import com.melnevo.index.resource.rust.reparsing_dependency.RustCrossFileReparseDependencyIndex;
import com.melnevo.index.resource.rust.reparsing_dependency.RustCrossFileReparseDependencyIndexSynchronizer;
import com.melnevo.index.resource.rust.reparsing_dependency.RustMacroSurfaceIndex;
import com.melnevo.index.resource.rust.reparsing_dependency.RustMacroSurfaceReparseTrigger;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A configuration that registers all indexes and triggers necessary for code/resource support in the Melnevo engine.
 */
public class ResourceConfiguration extends AnalysisConfigurationBase {

	/**
	 * Filled once in the constructor and then reused by configureProcessMetrics for every project
	 * configured through this instance.
	 */
	private final List<MetricSchemaChangeEntry> customProcessMetrics;

	/**
	 * Creates a new instance and exposes its public methods so that it can be called by the Engine.
	 */
	public ResourceConfiguration(GlobalStorageSystem globalStorageSystem) throws ProjectConfigurationException {
		// A SolmeRioException from opening or reading the global index is rethrown as
		// ProjectConfigurationException, so construction fails instead of leaving the metric list
		// unset.
		try {
			// A SolmeRioException from opening or reading the global index becomes a
			// ProjectConfigurationException, so a failed read stops construction.
			ExternalNonCodeMetricsDescriptionIndex processMetricsDescriptionIndex = globalStorageSystem
					.openGlobalIndex(ExternalNonCodeMetricsDescriptionIndex.class);
			customProcessMetrics = processMetricsDescriptionIndex.getAllMetrics();
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}

		// Exposure happens only after the metric list has loaded, so a failed read leaves nothing
		// exposed.
		autoExpose();
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// configureProcessArtifactSupport is the only helper that is not static, because it reads
		// the customProcessMetrics field.
		configureResourceIndexes(proxy);
		configureMetricIndexes(proxy);
		configureTriggers(proxy);
		configureProcessArtifactSupport(proxy);
		configureCppReanalysisOnHeaderChangeSupport(proxy);
		configureRustCrossCrateSupport(proxy);
	}

	/** Register indexes for resources. */
	private static void configureResourceIndexes(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(BasicTokenElementIndex.class);
		proxy.createProjectIndex(CodeScopesMappingIndex.class);
		// TokenElementIndex is registered under the explicit name "content".
		proxy.createProjectIndex(TokenElementIndex.class, "content");
		proxy.createProjectIndex(TokenElementLineInfoIndex.class);
		proxy.createProjectIndex(PreprocessorExpansionsIndex.class);
		proxy.createProjectIndex(BinaryElementIndex.class);
		// The name "container" given here is the target that "container-placeholder" is bound to
		// for the code-side container synchronizers in configureTriggers.
		proxy.createProjectIndex(ContainerIndex.class, "container");
		proxy.createProjectIndex(ExtendedResourceTypeIndex.class);
		proxy.createProjectIndex(GeneralReportContentIndex.class);
		proxy.createProjectIndex(CompileCommandReportContentIndex.class);
		proxy.createProjectIndex(SapScovReportContentIndex.class);
		proxy.createProjectIndex(ReportPartitionOriginIndex.class);
		proxy.createProjectIndex(CompileCommandIndex.class);
		proxy.createProjectIndex(KubernetesManifestIndex.class);

		// Register the path lookup index
		proxy.createProjectIndex(PathLookupIndex.class);

		proxy.createProjectIndex(ExternalAnalysisReportArchiveIndex.class);


		proxy.createProjectIndex(CppCodeScopePreprocessorInputsIndex.class);
		proxy.createProjectIndex(CppPathDependentProfileDefinesIndex.class);
	}

	private static void configureMetricIndexes(ProjectCreationProxy proxy) {
		// The same MetricsIndex class is registered twice, and the two index names keep the
		// architecture metrics and the code-scope metrics apart.
		proxy.createProjectIndex(MetricsIndex.class, "architecture-metrics");

		proxy.createProjectIndex(MetricsIndex.class, "code-scopes-metrics");
	}

	private static void configureTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The content and line-info synchronizers run PARALLEL with the default cost.
		proxy.createTrigger(
				TriggerBuilder.ofChangeProcessor(ContentIndexSynchronizer.class).withConcurrency(PARALLEL));
		proxy.createTrigger(
				TriggerBuilder.ofChangeProcessor(TokenElementLineInfoSynchronizer.class).withConcurrency(PARALLEL));

		// synchronizes container state in "container" index
		proxy.createTrigger(

				TriggerBuilder.ofChangeProcessor(ContainerIndexSynchronizer.class)
						.withConcurrency(OUTPUT_ISOLATED)
						.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP))
						.resolveIndexNamePlaceholder("container-placeholder",
								"container")
		);

		// synchronizes container state in "container" index
		proxy.createTrigger(

				TriggerBuilder.ofChangeProcessor(ArchitectureContainerIndexSynchronizer.class)
						.withConcurrency(OUTPUT_ISOLATED)
						.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP))
						.resolveIndexNamePlaceholder("container-placeholder",
								"container")
		);

		// synchronizes architecture metrics
		proxy.createTrigger(
				TriggerBuilder.ofChangeProcessor(
								ArchitectureMetricDirectoryIndexSynchronizer.class)
						.withConcurrency(OUTPUT_ISOLATED)
						.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP))
						.resolveIndexNamePlaceholder("metric-schema-placeholder",
								"metric-schema")
						.resolveIndexNamePlaceholder("metric-trend-placeholder",
								"metric-trend")
						.resolveIndexNamePlaceholder("metric-directory-placeholder",
								"metric-directory")
		);

		// synchronizes container state in "container" index
		proxy.createTrigger(
				TriggerBuilder.ofChangeProcessor(CodeScopesContainerIndexSynchronizer.class)
						.withConcurrency(PARALLEL)
						.resolveIndexNamePlaceholder("container-placeholder",
								"container")
		);

		// Binds the same three metric placeholders as the architecture synchronizer above. Unlike
		// that one, it runs PARALLEL and keeps the default cost instead of OUTPUT_ISOLATED and
		// CHEAP.
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(
						CodeScopesMetricDirectoryIndexSynchronizer.class)
				.withConcurrency(PARALLEL)
				.resolveIndexNamePlaceholder("metric-schema-placeholder",
						"metric-schema")
				.resolveIndexNamePlaceholder("metric-trend-placeholder",
						"metric-trend")
				.resolveIndexNamePlaceholder("metric-directory-placeholder",
						"metric-directory"));

		// The path lookup updater runs in parallel and is marked cheap.
		proxy.createTrigger(
				TriggerBuilder.ofChangeProcessor(PathLookupUpdater.class)
						.withConcurrency(PARALLEL)
						.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP))
		);

		// synchronizes code scopes metrics
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(CodeScopesMetricsIndexSynchronizer.class)
				.withConcurrency(PARALLEL));
	}

	/**
	 * Creates the process-artifact index family under explicit names, then builds two
	 * synchronizers whose placeholders are bound to those names rather than to the code-side ones.
	 * "container-placeholder" points at "process-dir", and the metric directory, trend and schema
	 * placeholders point at the matching process-metric indexes. The custom process metrics are
	 * added last.
	 */
	private void configureProcessArtifactSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// index for process artifacts
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_INDEX_TYPE, "process-artifacts");
		// maps partitions and paths to process metric ids
		proxy.createProjectIndex(ProcessStepPartitionAndPathToMetricIdMappingIndex.class);
		// index for directory structure of the process-artifacts index
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE, "process-dir");
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_INDEX_TYPE, "process-metrics");
		// index for process metric schema
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRIC_SCHEMA_INDEX_TYPE, "process-metric-schema");
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_DIRECTORY_INDEX_TYPE, "process-metric-directory");
		// index for process metric trend
		proxy.createProjectIndex(ProcessArtifactIndexes.PROCESS_METRICS_TREND_INDEX_TYPE, "process-metric-trend");

		// synchronizes container state in "process-dir" index
		TriggerBuilder<ProcessArtifactContainerIndexSynchronizer> containerIndexSynchronizerTrigger = TriggerBuilder.ofChangeProcessor(ProcessArtifactContainerIndexSynchronizer.class)
				.withConcurrency(OUTPUT_ISOLATED);
		// The builder is configured with separate calls on the variable before it is passed to
		// createTrigger.
		containerIndexSynchronizerTrigger.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP));
		containerIndexSynchronizerTrigger.resolveIndexNamePlaceholder("container-placeholder",
				"process-dir");
		proxy.createTrigger(containerIndexSynchronizerTrigger);

		// synchronizes process metrics
		TriggerBuilder<ProcessArtifactMetricDirectoryIndexSynchronizer> processDirSynchronizer = TriggerBuilder.ofChangeProcessor(ProcessArtifactMetricDirectoryIndexSynchronizer.class)
				.withConcurrency(OUTPUT_ISOLATED);
		// Each metric placeholder is bound to its process-metric index. The
		// "use-hidden-metrics-index" trigger parameter is set explicitly to false for this
		// synchronizer.
		processDirSynchronizer.resolveIndexNamePlaceholder("metric-directory-placeholder",
				"process-metric-directory");
		processDirSynchronizer.resolveIndexNamePlaceholder("metric-trend-placeholder", "process-metric-trend");
		processDirSynchronizer.resolveIndexNamePlaceholder("metric-schema-placeholder",
				"process-metric-schema");
		processDirSynchronizer.setTriggerParameter("use-hidden-metrics-index", false);
		processDirSynchronizer.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP));
		proxy.createTrigger(processDirSynchronizer);

		// Adds the metric definitions loaded in the constructor to the process metric schema.
		configureProcessMetrics(proxy.getProcessMetricSchema());
	}

	/** Add all custom process metrics. */
	private void configureProcessMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// An empty list adds no metrics. For each entry, the metric id serves both as the metric
		// key and as the index source name. Name, description, value type, aggregation and
		// properties come from the directory entry, and the property collection is turned into an
		// array to fill the varargs parameter.
		for (MetricSchemaChangeEntry customProcessMetric : customProcessMetrics) {
			MetricDirectorySchemaEntry entry = customProcessMetric.getMetricDirectoryEntry();
			schema.addMetric(customProcessMetric.getMetricId(), schema.createMetricIndexSource(customProcessMetric.getMetricId()),
					entry.getName(), entry.getDescription(), entry.getValueType(), entry.getAggregation(),
					entry.getProperties().toArray(new EMetricProperty[0]));
		}
	}

	/** Register indexes for reparsing C/C++ files during header change analysis. */
	private static void configureCppReanalysisOnHeaderChangeSupport(ProjectCreationProxy proxy
	) throws ProjectConfigurationException {
		// ReparseRequiredIndex is created for every project, including projects with no C/C++
		// language.
		proxy.createProjectIndex(ReparseRequiredIndex.class);
		// When the configured languages share none with the trigger's relevant languages, the
		// intersection is empty. The method then stops, leaving only ReparseRequiredIndex.
		if (CollectionUtils.intersectionSet(proxy.getAllConfiguredLanguages(),
				PreprocessorIncludeReparseTrigger.RELEVANT_LANGUAGES).isEmpty()) {
			return;
		}
		proxy.createProjectIndex(PreprocessorIncludeReparsingDependencyIndex.class);
		proxy.createProjectIndex(PreprocessorRerunDefineTreesIndex.class);

		// With the toggle enabled, both dependency indexes stay registered but neither reparse
		// trigger is created.
		if (EFeatureToggle.CPP_DISABLE_REPARSE_ON_HEADER_CHANGE.isEnabled()) {
			return;
		}

		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(PreprocessorIncludeReparseTrigger.class)
				.withConcurrency(PARALLEL));
		proxy.createTrigger(
				TriggerBuilder.ofChangeProcessor(PreprocessorIncludeReparsingDependencyIndexSynchronizer.class)
						.withConcurrency(PARALLEL));
	}

	/** Register indexes for cross-crate Rust analysis support. */
	private static void configureRustCrossCrateSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// RustCratePathsIndex is created for every project; the remaining Rust indexes and
		// triggers are created only when RUST is among the configured languages.
		proxy.createProjectIndex(RustCratePathsIndex.class);

		if (!proxy.getAllConfiguredLanguages().contains(ELanguage.RUST)) {
			return;
		}

		// The Cargo manifest synchronizer is created before the cross-file dependency and macro
		// surface indexes are registered.
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(RustCargoTomlSynchronizer.class)
				.withConcurrency(PARALLEL));

		proxy.createProjectIndex(RustCrossFileReparseDependencyIndex.class);
		proxy.createProjectIndex(RustMacroSurfaceIndex.class);

		proxy.createTrigger(
				TriggerBuilder.ofChangeProcessor(RustCrossFileReparseDependencyIndexSynchronizer.class)
						.withConcurrency(PARALLEL));
		proxy.createTrigger(
				TriggerBuilder.ofChangeProcessor(RustMacroSurfaceReparseTrigger.class)
						.withConcurrency(PARALLEL));
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// Requiring RepositoryConfiguration also brings in CoreConfiguration, which
		// RepositoryConfiguration itself requires.
		return List.of(RepositoryConfiguration.class);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		// Registers this configuration regardless of the languages and tools passed in.
		template.registerConfiguration(this);
	}
}
