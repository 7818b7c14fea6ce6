/*
 * Registers the repository support a project needs: it creates the repository project indexes,
 * adds two change metrics to the code metric schema and creates the change-processor triggers.
 * configureProjectInternal runs its four private static helpers in a fixed order: indexes first,
 * then metrics, then the general triggers, then the commit task mapping trigger. The class reports
 * itself as a core configuration, declares CoreConfiguration as its only prerequisite and
 * registers itself with the quality indicator template.
 */
package com.melnevo.index.configuration;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

import static org.solmerio.engine.index.core.trigger.ETriggerConcurrency.OUTPUT_ISOLATED;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;
import org.solmerio.engine.index.shared.EMetricValueType;
import com.melnevo.core.runtime.impl.analysis.CoreConfiguration;
import com.melnevo.index.issues.PathIssueIndex;
import com.melnevo.index.repository.ChangeMetricsSynchronizer;
import com.melnevo.index.repository.ContentPipelineRepositoryLogFileIndex;
import com.melnevo.index.repository.FindingIssuesMappingIndex;
import com.melnevo.index.repository.FirstCodeCommitIndex;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitTaskMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitTaskMappingSynchronizer;
import com.melnevo.index.repository.RepositoryLogFileChurnIndex;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.RevisionResolverCacheIndex;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import com.melnevo.index.repository.base.RepositoryToTriggerMappingIndex;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryUpdater;
import com.melnevo.index.repository.history.match.name.PathByNameIndex;
import com.melnevo.index.repository.history.match.name.PathByNameIndexUpdater;
import org.solmerio.engine.index.project.ProjectConnectorStatusIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Set;

/**
 * A configuration that registers all indexes and triggers necessary for repository support in the Melnevo engine.
 */
public class RepositoryConfiguration extends AnalysisConfigurationBase {

	/**
	 * Creates a new instance and exposes its public methods so that it can be called by the Engine.
	 */
	public RepositoryConfiguration() {
		autoExpose();
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Indexes are registered before any trigger is created, so all indexes exist on the proxy
		// by the time the triggers are configured.
		configureRepositoryIndexes(proxy);
		createChangeMetrics(proxy.getCodeMetricSchema());
		configureTriggers(proxy);
		configureTimestampTaskMapping(proxy);
	}

	/** Register repository related indexes. */
	private static void configureRepositoryIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(TimestampAdjustmentIndex.class);
		proxy.createProjectIndex(FirstCodeCommitIndex.class);
		proxy.createProjectIndex(ProjectRepositoryChangeIndex.class);
		proxy.createProjectIndex(RepositoryLogIndex.class);
		proxy.createProjectIndex(RepositoryLogFileIndex.class);
		proxy.createProjectIndex(ContentPipelineRepositoryLogFileIndex.class);
		proxy.createProjectIndex(RepositoryLogFileChurnIndex.class);
		proxy.createProjectIndex(RepositoryCommitIssueMappingIndex.class);
		proxy.createProjectIndex(PathIssueIndex.class);
		// Mapping findings to their associated issues
		proxy.createProjectIndex(FindingIssuesMappingIndex.class);
		proxy.createProjectIndex(RepositoryCommitTaskMappingIndex.class);
		proxy.createProjectIndex(RepositoryRevisionIndex.class);
		proxy.createProjectIndex(RevisionResolverCacheIndex.class);
		proxy.createProjectIndex(RepositoryToTriggerMappingIndex.class);
		proxy.createProjectIndex(ElementHistoryIndex.class);
		proxy.createProjectIndex(PathByNameIndex.class);
		proxy.createProjectIndex(ProjectConnectorStatusIndex.class);
	}

	/** Create change metrics */
	private static void createChangeMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// The metric id also names its index source. Aggregating timestamps with MAX gives a
		// directory the newest date of its children: files changed at times 100 and 250 give the
		// directory 250.
		schema.addMetric("last-changed", schema.createMetricIndexSource("last-changed"), "Last Change Date",
				"Last Change Date", EMetricValueType.TIMESTAMP, EAggregation.MAX);

		// SUM makes a directory's count the total of its children: files with 3 and 5 changes give
		// 8. QUALITY_NEUTRAL is attached as an extra property.
		schema.addMetric("change-count", schema.createMetricIndexSource("change-count"), "Change Count",
				"The number of individual file changes", EMetricValueType.NUMERIC, EAggregation.SUM,
				EMetricProperty.QUALITY_NEUTRAL);
	}

	/**
	 * All three triggers run OUTPUT_ISOLATED. The path-by-name updater and the change metrics
	 * synchronizer are marked CHEAP, while the element history updater keeps the default cost.
	 */
	private static void configureTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createTrigger(
				TriggerBuilder.ofChangeProcessor(PathByNameIndexUpdater.class).withConcurrency(OUTPUT_ISOLATED)
						.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP)));
		proxy.createTrigger(
				TriggerBuilder.ofChangeProcessor(ElementHistoryUpdater.class).withConcurrency(OUTPUT_ISOLATED));
		proxy.createTrigger(
				TriggerBuilder.ofChangeProcessor(ChangeMetricsSynchronizer.class).withConcurrency(OUTPUT_ISOLATED)
						.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP)));
	}

	/**
	 * Creates the single trigger for the commit task mapping synchronizer, next to the
	 * RepositoryCommitTaskMappingIndex created in configureRepositoryIndexes.
	 */
	private static void configureTimestampTaskMapping(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createTrigger(
				TriggerBuilder.ofChangeProcessor(RepositoryCommitTaskMappingSynchronizer.class).withConcurrency(OUTPUT_ISOLATED));
	}

	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// ResourceConfiguration lists this class as its own prerequisite, so the two form a chain:
		// CoreConfiguration, then this one, then ResourceConfiguration.
		return List.of(CoreConfiguration.class);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The whole configuration is registered whatever languages and tools are passed, because
		// neither set is read here.
		template.registerConfiguration(this);
	}

}
