package com.melnevo.core.runtime.impl.analysis;

import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.repository.RepositoryOriginalPathIndex;
import org.solmerio.engine.index.run.RollbackLogIndex;
import org.solmerio.engine.index.run.performance.ProjectPerformanceIndex;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.directory.HiddenMetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexSynchronizer;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexSynchronizerBase;
import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex.EMetricSchemaType;
import com.melnevo.core.runtime.impl.CommitChildrenIndex;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.core.runtime.impl.scheduling.DeferredArtifactsIndex;

/**
 * The configuration of the analysis runtime itself, which every project executes and which the other core
 * configurations require: it creates the project indexes the scheduler and the workers keep for each project
 * (analysis progress, branch analysis states, performance, rollback bookkeeping, commit children and deferred
 * artifacts), the findings indexes and the code metric indexes (metrics, their schema, trend and directory) that the
 * analyses write to, with the trigger that keeps the code metric directory in sync. The indexes every project has
 * regardless of its configuration (meta data, triggers, commit descriptors, logs) are created by the
 * {@link ProjectCreationProxy} itself.
 */
public class CoreConfiguration extends AnalysisConfigurationBase {

	/** Constructor. */
	public CoreConfiguration() {
		super();
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(ProjectAnalysisProgressIndex.class);
		proxy.createProjectIndex(BranchAnalysisStateIndex.class);
		proxy.createProjectIndex(ProjectPerformanceIndex.class);
		proxy.createProjectIndex(RollbackLogIndex.class);
		proxy.createProjectIndex(PostponedRollbackIndex.class);
		proxy.createProjectIndex(CommitChildrenIndex.class);
		proxy.createProjectIndex(DeferredArtifactsIndex.class);
		proxy.createProjectIndex(FindingsIndex.class);
		proxy.createProjectIndex(FindingsSchemaIndex.class);
		proxy.createProjectIndex(MetricsIndex.class, "metrics");
		proxy.createProjectIndex(MetricSchemaIndex.class, EMetricSchemaType.CODE.getIndexName());
		proxy.createProjectIndex(MetricTrendIndex.class, "metric-trend");
		proxy.createProjectIndex(MetricDirectoryIndex.class, "metric-directory");
		proxy.createProjectIndex(HiddenMetricDirectoryIndex.class);
		// filled by the repository connectors, read by the ABAP metadata step also in projects without one
		proxy.createProjectIndex(RepositoryOriginalPathIndex.class);
		proxy.createTrigger(TriggerBuilder.ofChangeProcessor(MetricDirectoryIndexSynchronizer.class)
				.withConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED)
				.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP))
				.resolveIndexNamePlaceholder(MetricDirectoryIndexSynchronizerBase.METRIC_SCHEMA_PLACEHOLDER,
						EMetricSchemaType.CODE.getIndexName())
				.resolveIndexNamePlaceholder(MetricDirectoryIndexSynchronizerBase.METRIC_TREND_PLACEHOLDER,
						"metric-trend")
				.resolveIndexNamePlaceholder(MetricDirectoryIndexSynchronizerBase.METRIC_DIRECTORY_PLACEHOLDER,
						"metric-directory"));
	}

	/** The runtime configuration is executed by every project. */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}
}
