/*
 * Gathers per-project statistics from project and global storage indexes and exposes them as
 * Prometheus gauge families, one family per statistic. Each call to collect first refills the
 * instance maps, which are keyed by project public id and, for two-dimensional maps, by a second
 * label such as state or level. Only then are those maps turned into metric families, so the maps
 * are the state shared between the gathering phase and the building phase. Projects being deleted
 * or reanalyzed are skipped for per-project statistics, global log counts are stored under the
 * project label value "__global__", and the paused flag is computed for every listed project. A
 * storage failure for one project is logged, and the remaining projects are still collected.
 */
package com.melnevo.service.monitoring.prometheus;

import com.melnevo.index.monitoring.prometheus.PrometheusMetricsUtils;
import com.melnevo.index.parse_log.ParseLogIndex;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.service_log.ServiceLogIndex;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.project.ProjectConnectorStatus;
import org.solmerio.engine.index.project.ProjectConnectorStatusIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

/** Collects a variety of project related metrics for Prometheus. */
public class ProjectMetricsCollector extends MelnevoPrometheusMetricsCollectorBase {

	/**
	 * Label key of the first dimension of every family built here; its values are project public
	 * ids, plus "__global__" for the global log counts.
	 */
	private static final String PROJECT_LABEL_NAME = "project";
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Only constructor.
	 */
	protected ProjectMetricsCollector(IndexLayer indexLayer) {
		super(indexLayer);
	}

	/**
	 * Number of files (metric "Files") on the head of the default branch per
	 * project, retrieved via {@link MetricDirectoryIndex}.
	 */
	private final Map<String, Double> filesByProject = new HashMap<>();

	/**
	 * Lines of code (metric "Lines of Code") on the head of the default branch
	 * per project, retrieved via {@link MetricDirectoryIndex}.
	 */
	private final Map<String, Double> locByProject = new HashMap<>();

	/**
	 * A count on the number of commit tree nodes specific to a project in a
	 * given state as a map from project and state to count.
	 */
	private final TwoDimHashMap<String, String, Double> commitTreeNodeCountByProjectAndState = new TwoDimHashMap<>();

	/**
	 * A count on the number of worker log entries per project and level.
	 */
	private final TwoDimHashMap<String, String, Double> workerLogCountByProjectAndSeverity = new TwoDimHashMap<>();

	/**
	 * A count on the number of service log entries per project and level.
	 */
	private final TwoDimHashMap<String, String, Double> serviceLogCountByProjectAndSeverity = new TwoDimHashMap<>();

	/**
	 * A count on the number of critical events per project and level.
	 */
	private final TwoDimHashMap<String, String, Double> eventLogCountByProjectAndSeverity = new TwoDimHashMap<>();

	/**
	 * The number of parse log entries per project.
	 */
	private final Map<String, Double> parseLogCountByProject = new HashMap<>();

	/**
	 * The count of connector in a given state per project.
	 */
	private final TwoDimHashMap<String, String, Double> connectorCountByProjectAndStatus = new TwoDimHashMap<>();

	/**
	 * The analysis state of a project.
	 */
	private final Map<String, Double> analysisStateByProject = new HashMap<>();

	/**
	 * The count of currently postponed rollbacks in a project.
	 */
	private final Map<String, Double> postponedRollbacksByProject = new HashMap<>();

	/**
	 * Whether a project is paused (1) or not (0), per project and whether it is
	 * a voting project.
	 */
	private final TwoDimHashMap<String, String, Double> projectPausedMetric = new TwoDimHashMap<>();

	/**
	 * Collects all project metrics for a single project and adds the mappings
	 * to maps which are indexed by project and metric type.
	 */
	private void collectProjectMetrics(ProjectInfo project) throws StorageException {
		// Opens the project's storage system once and hands it to every append step, each writing
		// its own maps under the public id; a StorageException in one step skips all later steps
		// for this project.
		CommitResolvingStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
		String projectId = project.getPrimaryPublicId().toString();
		appendContentMetrics(projectStorageSystem, projectId);
		appendCommitTreeMetrics(projectStorageSystem, projectId);
		appendLogMetrics(projectStorageSystem, projectId);
		appendConnectorStatus(projectStorageSystem, projectId);
		appendProjectAnalysisState(projectStorageSystem, projectId);
		appendPostponedRollbacks(projectStorageSystem, projectId);
	}

	private void appendPostponedRollbacks(CommitResolvingStorageSystem projectStorageSystem, String projectId)
			throws StorageException {
		// The count is stored even when it is zero, so every project collected in this round gets
		// a sample.
		PostponedRollbackIndex postponedRollbackIndex = projectStorageSystem.openProjectIndex(
				PostponedRollbackIndex.class, null);
		int count = postponedRollbackIndex.getEntryCount();
		postponedRollbacksByProject.put(projectId, (double) count);
	}

	/**
	 * Global log counts go into the same maps as the per-project counts under the first key
	 * "__global__", so they become samples of the same families with project="__global__".
	 */
	private void collectMaintenanceLogs() throws StorageException {
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		fillGlobalLogCount(globalStorageSystem, WorkerLogIndex.class,
				workerLogCountByProjectAndSeverity);
		fillGlobalLogCount(globalStorageSystem, ServiceLogIndex.class,
				serviceLogCountByProjectAndSeverity);
		fillGlobalLogCount(globalStorageSystem, CriticalEventWorkerLogIndex.class,
				eventLogCountByProjectAndSeverity);
	}

	private static <T extends LogIndexBase<?, ?> & IGlobalIndex> void fillGlobalLogCount(
			GlobalStorageSystem globalStorageSystem, Class<T> indexClass,
			TwoDimHashMap<String, String, Double> logCountByProjectAndSeverity)
			throws StorageException {
		// The frequency array is indexed by level ordinal, so it needs at least one slot per
		// EIndexLogLevel constant; every level gets a sample, zeros included, labeled with the
		// lowercased constant name.
		int[] frequencies = globalStorageSystem.openGlobalIndex(indexClass).getLogLevelFrequencies();
		for (LogIndexBase.EIndexLogLevel level : LogIndexBase.EIndexLogLevel.values()) {
			logCountByProjectAndSeverity.putValue("__global__",
					level.name().toLowerCase(), (double) frequencies[level.ordinal()]);
		}
	}

	private void appendContentMetrics(CommitResolvingStorageSystem projectStorageSystem,
			String projectId) throws StorageException {
		// Three reads: the default branch name, the public metric schema at the unbranched head,
		// and the metric directory entry at the head of that branch; the schema supplies the
		// positions used to read values out of the entry.
		String defaultBranch = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null)
				.getDefaultBranchName();
		MetricDirectorySchema schema = projectStorageSystem
				.openProjectIndex(MetricSchemaIndex.class, "metric-schema", HistoryAccessOption.readHeadUnbranched())
				.getPublicSchema();
		MetricDirectoryEntry metrics = projectStorageSystem
				.openProjectIndex(MetricDirectoryIndex.class, "metric-directory", HistoryAccessOption.readHead(defaultBranch))
				.getMetricDirectoryEntry("");
		// If either the schema or the entry is missing, this round writes neither a files nor a
		// lines-of-code value for the project, not even a zero.
		if (schema == null || metrics == null) {
			return;
		}
		// A position of -1 means the schema has no metric of that name, and then that map gets no
		// new value for the project.
		int filesPosition = schema.getValuePosition("Files");
		if (filesPosition != -1) {
			filesByProject.put(projectId, metrics.getDoubleValue(filesPosition));
		}
		int locPosition = schema.getValuePosition("Lines of Code");
		if (locPosition != -1) {
			locByProject.put(projectId, metrics.getDoubleValue(locPosition));
		}
	}

	private void appendCommitTreeMetrics(CommitResolvingStorageSystem projectStorageSystem,
			String projectId) throws StorageException {
		// A project can hold several commit tree stores, found by comparing each schema entry's
		// index class name with CommitTreeIndex; their per-state counts are summed, e.g. 3 and 5
		// nodes in the same state across two stores give 8.
		EnumMap<ECommitTreeNodeState, Integer> stateCount = new EnumMap<>(ECommitTreeNodeState.class);
		IndexSchema schema = projectStorageSystem.getSchema();
		for (String storeName : schema.getEntryNames()) {
			if (!schema.getEntry(storeName).getIndexClass().equals(CommitTreeIndex.class.getName())) {
				continue;
			}
			for (Map.Entry<ECommitTreeNodeState, Integer> entry : projectStorageSystem.openProjectIndex(
					CommitTreeIndex.class, storeName, null).getStateCount()
					.entrySet()) {
				stateCount.merge(entry.getKey(), entry.getValue(), Integer::sum);
			}
		}

		// Every state is emitted; states with no nodes in any store get a sample of 0.
		for (ECommitTreeNodeState state : ECommitTreeNodeState.values()) {
			commitTreeNodeCountByProjectAndState.putValue(projectId, state.name().toLowerCase(),
					(double) stateCount.getOrDefault(state, 0));
		}
	}

	private void appendLogMetrics(CommitResolvingStorageSystem projectStorageSystem,
			String projectId) throws StorageException {
		fillProjectLogCount(projectStorageSystem, projectId, ProjectWorkerLogIndex.class,
				workerLogCountByProjectAndSeverity);
		fillProjectLogCount(projectStorageSystem, projectId, ProjectServiceLogIndex.class,
				serviceLogCountByProjectAndSeverity);
		fillProjectLogCount(projectStorageSystem, projectId, ProjectCriticalEventWorkerLogIndex.class,
				eventLogCountByProjectAndSeverity);
		// Parse log entries are counted as one total per project, without a level dimension.
		parseLogCountByProject
				.put(projectId,
						(double) projectStorageSystem.openProjectIndex(ParseLogIndex.class, null).getNumberOfEntries());
	}

	private static <T extends LogIndexBase<?, ?> & IProjectIndex> void fillProjectLogCount(
			CommitResolvingStorageSystem projectStorageSystem, String projectId, Class<T> indexClass,
			TwoDimHashMap<String, String, Double> logCountByProjectAndSeverity)
			throws StorageException {
		// Same per-level layout as the global variant, but keyed by this project's id.
		int[] frequencies = projectStorageSystem.openProjectIndex(indexClass, null)
				.getLogLevelFrequencies();
		for (LogIndexBase.EIndexLogLevel level : LogIndexBase.EIndexLogLevel.values()) {
			logCountByProjectAndSeverity.putValue(projectId, level.name().toLowerCase(),
					(double) frequencies[level.ordinal()]);
		}
	}

	private void appendConnectorStatus(CommitResolvingStorageSystem projectStorageSystem,
			String projectId) throws StorageException {
		List<ProjectConnectorStatus> connectorStatuses = projectStorageSystem
				.openProjectIndex(ProjectConnectorStatusIndex.class, null)
				.getAllStatuses();
		// Only these three statuses are counted, each always emitted, so connectors reporting
		// WARNING, ERROR, ERROR yield unknown=0, warning=1, error=2; connectors in any other
		// status are not reflected.
		for (ProjectConnectorStatus.EConnectorStatus status : List.of(
				ProjectConnectorStatus.EConnectorStatus.UNKNOWN,
				ProjectConnectorStatus.EConnectorStatus.WARNING,
				ProjectConnectorStatus.EConnectorStatus.ERROR)) {
			long count = connectorStatuses.stream()
					.filter(connector -> connector.getStatus() == status)
					.count();
			connectorCountByProjectAndStatus.putValue(projectId, status.name().toLowerCase(), (double) count);
		}
	}

	private void appendProjectAnalysisState(CommitResolvingStorageSystem projectStorageSystem, String projectId)
			throws StorageException {
		ProjectAnalysisProgressIndex progressIndex = projectStorageSystem
				.openProjectIndex(ProjectAnalysisProgressIndex.class, null);
		// The state is exported as its enum ordinal, so the number depends on the order of the
		// EAnalysisState constants; the family's help text is extended for this enum by
		// PrometheusMetricsUtils.
		analysisStateByProject.put(projectId, (double) progressIndex.getAnalysisState().ordinal());
	}

	/**
	 * Loads metrics for all projects that are not being deleted or reanalyzed
	 * and maps these metrics from project to the metric value.
	 */
	private void collectDataForAllProjects() {
		try {
			// If opening the project index or reading the global logs throws, the catch below ends
			// the whole gathering step, so later steps are not run this round and the maps keep
			// their earlier contents for createAllMetrics.
			ProjectIndex projectIndex = indexLayer.openProjectIndex();
			List<ProjectInfo> allProjectInfos = projectIndex.getAllProjectInfos();
			for (ProjectInfo project : allProjectInfos) {
				collectDataForSingleProject(project);
			}
			collectMaintenanceLogs();
			// The full list is passed here, so projects skipped above for deletion or reanalysis
			// still get a paused sample.
			appendProjectSchedulingState(allProjectInfos);
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve project information.", e);
		}
	}

	private void appendProjectSchedulingState(List<ProjectInfo> visibleProjects) {
		try {
			WorkerIndex workerIndex = indexLayer.openGlobalIndex(WorkerIndex.class);
			ProjectSchedulingFilter schedulingFilter = workerIndex.getSchedulingFilterAccess().get();
			// Cleared before refilling, so only projects in the current list appear in the paused
			// family.
			projectPausedMetric.clear();
			for (ProjectInfo visibleProject : visibleProjects) {
				// Scheduling is checked by internal id while the label uses the public id; a
				// project the filter does not schedule counts as paused, e.g. a non-schedulable
				// voting project gets value 1.0 under is_voting_project "true".
				boolean schedulable = schedulingFilter.isSchedulable(visibleProject.getInternalId());
				double pausedValue;
				if (schedulable) {
					pausedValue = 0.0;
				} else {
					pausedValue = 1.0;
				}
				ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
						.getProjectConfiguration(visibleProject, indexLayer);
				// A project counts as voting when merge request integration is enabled in its
				// configuration; the boolean becomes the label value "true" or "false".
				boolean isVotingProject = VotingConnectorUtils.hasMergeRequestIntegrationEnabled(projectConfiguration);
				projectPausedMetric.putValue(visibleProject.getPrimaryPublicId().toString(),
						Boolean.toString(isVotingProject),
						pausedValue);
			}
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve project scheduling modes.", e);
		}
	}

	/**
	 * Collects data for a single project and stores it in the metric maps.
	 */
	private void collectDataForSingleProject(ProjectInfo project) {
		// Returns before any storage is opened, so these projects are not read in this round.
		if (project.isDeletingOrReanalyzing()) {
			return;
		}
		try {
			collectProjectMetrics(project);
		} catch (StorageException e) {
			// Catching here logs one failing project without stopping the loop over the remaining
			// projects.
			LOGGER.error("Could not collect metrics for project " + project.getPrimaryPublicId() + ": "
					+ e.getMessage(), e);
		}
	}

	private List<MetricFamilySamples> createAllMetrics() {
		// Builds every family from the current map contents: one-dimensional maps give families
		// with only the project label, two-dimensional ones add a second label (state, level or
		// is_voting_project), and all of them are gauges, including the count families.
		List<MetricFamilySamples> mfs = new ArrayList<>();
		mfs.add(createMetricByMap("project_content_files", "Number of files on the head of the default branch",
				PROJECT_LABEL_NAME, filesByProject));
		mfs.add(createMetricByMap("project_content_loc", "Lines of code on the head of the default branch",
				PROJECT_LABEL_NAME, locByProject));
		mfs.add(createMetricByMap("project_parse_log_count", "Number of parse log entries", PROJECT_LABEL_NAME,
				parseLogCountByProject));
		mfs.add(createGaugeMetricByTwoDimMap("project_commit_tree_status_count",
				"Number of commit tree nodes in given state", PROJECT_LABEL_NAME, "state",
				commitTreeNodeCountByProjectAndState));
		mfs.add(createGaugeMetricByTwoDimMap("project_worker_log_count", "Number of worker log entries",
				PROJECT_LABEL_NAME, "level", workerLogCountByProjectAndSeverity));
		mfs.add(createGaugeMetricByTwoDimMap("project_service_log_count", "Number of service log entries",
				PROJECT_LABEL_NAME, "level", serviceLogCountByProjectAndSeverity));
		mfs.add(createGaugeMetricByTwoDimMap("project_event_log_count", "Number of event log entries",
				PROJECT_LABEL_NAME, "level", eventLogCountByProjectAndSeverity));
		mfs.add(createGaugeMetricByTwoDimMap("project_connector_status_count",
				"Number of connectors in a malfunctioning state", PROJECT_LABEL_NAME, "state",
				connectorCountByProjectAndStatus));
		mfs.add(createMetricByMap("project_analysis_status",
				"The analysis state of the project. "
						+ PrometheusMetricsUtils.createCommentForEnumConversion(EAnalysisState.class),
				PROJECT_LABEL_NAME, analysisStateByProject));
		mfs.add(createMetricByMap("project_postponed_rollbacks",
				"The count of currently postponed rollbacks in a project.", PROJECT_LABEL_NAME,
				postponedRollbacksByProject));
		mfs.add(createGaugeMetricByTwoDimMap("project_paused", "Whether a project is paused (1) or not (0).",
				PROJECT_LABEL_NAME, "is_voting_project", projectPausedMetric));
		return mfs;
	}

	/**
	 * Collects the current data of all projects and provides it as metrics,
	 * labeled with the {@link #PROJECT_LABEL_NAME}.
	 */
	@Override
	public List<MetricFamilySamples> collect() {
		// Gathering must finish first, because createAllMetrics only reads the maps that this step
		// fills.
		collectDataForAllProjects();
		return createAllMetrics();
	}
}
