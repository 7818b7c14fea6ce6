/*
 * Sets up the indices and the trigger that hold metrics for work items. configureProjectInternal
 * first creates the schema, directory, trend and metrics indices under fixed names. It then
 * registers one synchronizer whose index-name placeholders resolve to those same names.
 * Registration does not depend on the project's languages or tools.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.index.issues.WorkItemMetricDirectoryIndexSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.jspecify.annotations.NonNull;

public class WorkItemCoreConfiguration extends AnalysisConfigurationBase {

	/**
	 * The schema index name comes from the WORK_ITEM schema type, while the other three are fixed
	 * strings. Each name is used to create an index, and all except the metrics index name also
	 * resolve a trigger placeholder.
	 */
	public static final String METRICS_SCHEMA_INDEX_NAME = MetricSchemaIndex.EMetricSchemaType.WORK_ITEM.getIndexName();
	public static final String METRICS_DIRECTORY_INDEX_NAME = "work-item-metrics-directory";
	public static final String METRICS_TREND_INDEX_NAME = "work-item-metrics-trend";
	public static final String METRICS_INDEX_NAME = "work-item-metrics";

	@Override
	public void registerQualityIndicators(final ConfigurationTemplate template, final Set<ELanguage> languages,
										  final Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		template.registerConfiguration(this);
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The indices are created before the trigger that refers to three of them by name.
		createIndices(proxy);
		createTrigger(proxy);
	}

	private static void createTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createTrigger(createMetricDirectoryIndexSynchronizer());
	}

	private static @NonNull TriggerBuilder<WorkItemMetricDirectoryIndexSynchronizer> createMetricDirectoryIndexSynchronizer() {
		TriggerBuilder<WorkItemMetricDirectoryIndexSynchronizer> trigger = TriggerBuilder
				.ofChangeProcessor(WorkItemMetricDirectoryIndexSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED);
		// Each placeholder is bound to the constant used in createIndices, so changing a constant
		// changes both the created index name and what the placeholder resolves to.
		trigger.resolveIndexNamePlaceholder("metric-directory-placeholder", METRICS_DIRECTORY_INDEX_NAME);
		trigger.resolveIndexNamePlaceholder("metric-trend-placeholder", METRICS_TREND_INDEX_NAME);
		trigger.resolveIndexNamePlaceholder("metric-schema-placeholder", METRICS_SCHEMA_INDEX_NAME);
		// The synchronizer is told not to use a hidden metrics index, and it is scheduled as
		// cheap, unlike the expensive test gap triggers.
		trigger.setTriggerParameter("use-hidden-metrics-index", false);
		trigger.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP));
		return trigger;
	}

	private static void createIndices(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Unlike the test configurations, these indices are created with explicit names, which
		// keeps them apart from other metric indices of the same classes.
		proxy.createProjectIndex(MetricSchemaIndex.class, METRICS_SCHEMA_INDEX_NAME);
		proxy.createProjectIndex(MetricDirectoryIndex.class, METRICS_DIRECTORY_INDEX_NAME);
		proxy.createProjectIndex(MetricTrendIndex.class, METRICS_TREND_INDEX_NAME);
		proxy.createProjectIndex(MetricsIndex.class, METRICS_INDEX_NAME);
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}
}
