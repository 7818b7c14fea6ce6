/*
 * Publishes Prometheus gauges whose values are computed by callbacks when the metrics are
 * collected, so each read goes to storage again. Most gauges go through registerProjectGauge,
 * where a producer turns a project's storage system into a map from second-label value to number,
 * and doForAllProjects passes that map with the project id to the sample callback. The log gauges
 * also report the global log index under the label value __global__. The paused gauge reads the
 * worker index's scheduling filter once and then walks the project infos itself. All registration
 * happens in the constructor.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.index.parse_log.ParseLogIndex;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.service_log.ServiceLogIndex;

import io.prometheus.metrics.core.metrics.GaugeWithCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.project.ProjectConnectorStatus;
import org.solmerio.engine.index.project.ProjectConnectorStatusIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.function.FunctionWithException;

/** Collects metrics on the content, analysis state and logs of all projects. */
public class ProjectMetricsCollector extends IndexCallbackMetricsProviderBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The label value for the logs that belong to no project. */
	private static final String GLOBAL_PROJECT = "__global__";

	/** Constructor, which registers the metrics. */
	public ProjectMetricsCollector() {
		// readContentMetric returns null when the schema, the root entry or the metric is missing,
		// and by the producer contract a null result skips the project instead of reporting zero.
		registerProjectGauge("project_content_files", "Number of files on the head of the default branch", null,
				storage -> readContentMetric(storage, "Files"));
		registerProjectGauge("project_content_loc", "Lines of code on the head of the default branch", null,
				storage -> readContentMetric(storage, "Lines of Code"));
		// The empty key stands for the single value of a gauge without a second label;
		// registerProjectGauge ignores the key in that case.
		registerProjectGauge("project_parse_log_count", "Number of parse log entries", null, storage -> Map.of("",
				(double) storage.openProjectIndex(ParseLogIndex.class, null).getNumberOfEntries()));
		// The state label carries the lowercased node state, and the counts are summed over every
		// commit tree store of the project.
		registerProjectGauge("project_commit_tree_status_count", "Number of commit tree nodes in given state",
				"state", ProjectMetricsCollector::countCommitTreeNodes);
		// Each log gauge pairs a per-project index class with the global index class of the same
		// kind, so one gauge holds the project and global counts under a shared level label.
		registerLogGauge("project_worker_log_count", "Number of worker log entries", ProjectWorkerLogIndex.class,
				WorkerLogIndex.class);
		registerLogGauge("project_service_log_count", "Number of service log entries", ProjectServiceLogIndex.class,
				ServiceLogIndex.class);
		registerLogGauge("project_event_log_count", "Number of event log entries",
				ProjectCriticalEventWorkerLogIndex.class, CriticalEventWorkerLogIndex.class);
		// Only the unknown, warning and error states appear as label values, each reported even
		// when its count is zero.
		registerProjectGauge("project_connector_status_count", "Number of connectors in a malfunctioning state",
				"state", ProjectMetricsCollector::countConnectorStatuses);
		// The value is the enum ordinal, so reordering or inserting EAnalysisState constants
		// changes the numbers that existing dashboards read.
		registerProjectGauge("project_analysis_status",
				"The analysis state of the project, as ordinal of EAnalysisState.", null,
				storage -> Map.of("", (double) storage.openProjectIndex(ProjectAnalysisProgressIndex.class, null)
						.getAnalysisState().ordinal()));
		registerProjectGauge("project_postponed_rollbacks", "The count of currently postponed rollbacks in a project.",
				null, storage -> Map.of("",
						(double) storage.openProjectIndex(PostponedRollbackIndex.class, null).getEntryCount()));
		// Built directly rather than through registerProjectGauge because its second label is a
		// per-project flag and the scheduling filter comes from a global index.
		GaugeWithCallback.builder().name("project_paused").labelNames("project", "is_voting_project")
				.help("Whether a project is paused (1) or not (0).").callback(cb -> {
					// The try encloses the whole loop, so a StorageException for one project stops
					// the samples for all later projects in that collection; the error is logged
					// and not rethrown.
					try {
						IndexLayer indexLayer = getIndexLayer();
						ProjectSchedulingFilter schedulingFilter = indexLayer.openGlobalIndex(WorkerIndex.class)
								.getSchedulingFilterAccess().get();
						for (ProjectInfo project : indexLayer.openProjectIndex().getAllProjectInfos()) {
							boolean votingProject = VotingConnectorUtils.hasMergeRequestIntegrationEnabled(
									ProjectConfigurationUtils.getProjectConfiguration(project, indexLayer));
							// The value inverts isSchedulable: a project that cannot be scheduled
							// reports 1.0 (paused), and a schedulable one reports 0.0.
							cb.call(schedulingFilter.isSchedulable(project.getInternalId()) ? 0.0 : 1.0,
									project.getPrimaryPublicId().toString(), Boolean.toString(votingProject));
						}
					} catch (StorageException e) {
						LOGGER.error("Could not retrieve project scheduling modes.", e);
					}
				}).register();
	}

	/**
	 * Registers a gauge with one value per project (and per value of the given second label, if any), produced from
	 * the project's storage system. The producer returns the values by second label value ("" without second label),
	 * or {@code null} to skip the project.
	 */
	private void registerProjectGauge(String name, String help, @Nullable String secondLabel,
			FunctionWithException<ProjectStorageSystem, @Nullable Map<String, Double>, StorageException> producer) {
		// The order of the label names must match the order of the label values passed to cb.call
		// below.
		String[] labelNames = secondLabel == null ? new String[] { "project" } : new String[] { "project", secondLabel };
		GaugeWithCallback.builder().name(name).help(help).labelNames(labelNames)
				.callback(cb -> doForAllProjects(producer, (projectId, values) -> values.forEach((label, value) -> {
					if (secondLabel == null) {
						cb.call(value, projectId.toString());
					} else {
						cb.call(value, projectId.toString(), label);
					}
				}))).register();
	}

	/**
	 * Registers a gauge with the numbers of log entries per project and level, including the entries of the global
	 * index, which are reported for the project {@value #GLOBAL_PROJECT}.
	 */
	private <P extends LogIndexBase<?, ?> & IProjectIndex, G extends LogIndexBase<?, ?> & IGlobalIndex> void registerLogGauge(
			String name, String help, Class<P> projectIndexClass, Class<G> globalIndexClass) {
		GaugeWithCallback.builder().name(name).help(help).labelNames("project", "level").callback(cb -> {
			// Project counts are emitted first. The global read below has its own try, so its
			// failure loses only the __global__ samples.
			doForAllProjects(storage -> countByLevel(storage.openProjectIndex(projectIndexClass, null)),
					(projectId, counts) -> counts.forEach((level, count) -> cb.call(count, projectId.toString(), level)));
			try {
				countByLevel(getIndexLayer().openGlobalIndex(globalIndexClass))
						.forEach((level, count) -> cb.call(count, GLOBAL_PROJECT, level));
			} catch (StorageException e) {
				LOGGER.error("Could not retrieve the global log counts.", e);
			}
		}).register();
	}

	/** Returns the numbers of entries of the given log index by level. */
	private static Map<String, Double> countByLevel(LogIndexBase<?, ?> logIndex) throws StorageException {
		// The frequency array is indexed by level ordinal. Every level is put into the map, so a
		// level with no entries still reports 0.0 and the label set stays the same between
		// collections.
		int[] frequencies = logIndex.getLogLevelFrequencies();
		Map<String, Double> counts = new HashMap<>();
		for (LogIndexBase.EIndexLogLevel level : LogIndexBase.EIndexLogLevel.values()) {
			counts.put(level.name().toLowerCase(), (double) frequencies[level.ordinal()]);
		}
		return counts;
	}

	/** Returns the value of the given metric for the root of the head of the default branch, if available. */
	private static @Nullable Map<String, Double> readContentMetric(ProjectStorageSystem storage, String metricName)
			throws StorageException {
		// The default branch is needed to read the metric directory at that branch's head, while
		// the schema is read from the unbranched head.
		String defaultBranch = storage.openProjectIndex(CommitDescriptorIndex.class, null).getDefaultBranchName();
		MetricDirectorySchema schema = storage
				.openProjectIndex(MetricSchemaIndex.class, "metric-schema", HistoryAccessOption.readHeadUnbranched())
				.getPublicSchema();
		// The empty path selects the root entry, so the value covers the whole default branch.
		MetricDirectoryEntry metrics = storage
				.openProjectIndex(MetricDirectoryIndex.class, "metric-directory", HistoryAccessOption.readHead(defaultBranch))
				.getMetricDirectoryEntry("");
		// A metric missing from the public schema has the NOT_AVAILABLE position and is treated
		// like missing data, which skips the project.
		if (schema == null || metrics == null
				|| schema.getValuePosition(metricName) == MetricDirectorySchema.NOT_AVAILABLE_VALUE_POSITION) {
			return null;
		}
		return Map.of("", metrics.getDoubleValue(schema.getValuePosition(metricName)));
	}

	/** Returns the numbers of nodes of all commit trees of the project by state. */
	private static Map<String, Double> countCommitTreeNodes(ProjectStorageSystem storage) throws StorageException {
		Map<String, Double> counts = new HashMap<>();
		IndexSchema schema = storage.getSchema();
		// Commit trees can live in several stores, so every schema entry whose index class name
		// equals CommitTreeIndex is opened by its store name.
		for (String storeName : schema.getEntryNames()) {
			if (schema.getEntry(storeName).getIndexClass().equals(CommitTreeIndex.class.getName())) {
				// merge adds the counts of the same state across trees; for example two trees with
				// 3 and 4 nodes in one state report 7 for it.
				storage.openProjectIndex(CommitTreeIndex.class, storeName, null).getStateCount().forEach(
						(state, count) -> counts.merge(state.name().toLowerCase(), (double) count, Double::sum));
			}
		}
		return counts;
	}

	/** Returns the numbers of connectors of the project that are in an unknown, warning or error state. */
	private static Map<String, Double> countConnectorStatuses(ProjectStorageSystem storage) throws StorageException {
		Map<String, Double> counts = new HashMap<>();
		// The three states are seeded with zero so that they are reported even when no connector
		// is in them.
		for (ProjectConnectorStatus.EConnectorStatus status : List.of(ProjectConnectorStatus.EConnectorStatus.UNKNOWN,
				ProjectConnectorStatus.EConnectorStatus.WARNING, ProjectConnectorStatus.EConnectorStatus.ERROR)) {
			counts.put(status.name().toLowerCase(), 0.0);
		}
		for (ProjectConnectorStatus connector : storage.openProjectIndex(ProjectConnectorStatusIndex.class, null)
				.getAllStatuses()) {
			// computeIfPresent only counts statuses already seeded, so connectors in any other
			// state are ignored; for example ERROR, ERROR and one other status give error 2,
			// warning 0 and unknown 0.
			counts.computeIfPresent(connector.getStatus().name().toLowerCase(), (status, count) -> count + 1);
		}
		return counts;
	}
}
