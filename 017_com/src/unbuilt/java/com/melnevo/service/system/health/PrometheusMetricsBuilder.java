/*
 * Renders a Prometheus text exposition by appending to one shared StringBuilder. buildMetrics
 * writes the health gauges, then per-process system info gauges, then per-project gauges, and
 * optionally storage counters, with "#" lines between the sections. Each metric is a HELP line and
 * a TYPE line followed by sample lines, and every sample's labels begin with the default labels
 * set in the constructor. Project values are first gathered into maps by an inner collector and
 * rendered only after all projects and the global logs have been read, so each metric name gets
 * exactly one header. State accumulates, so a second buildMetrics call appends the whole output
 * again after the first.
 */
package com.melnevo.service.system.health;

import com.melnevo.index.parse_log.ParseLogIndex;

import java.text.NumberFormat;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import com.melnevo.core.options.ShadowModeOption;
import org.solmerio.engine.index.project.ProjectConnectorStatus;
import org.solmerio.engine.index.project.ProjectConnectorStatusIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.index.service_log.ServiceLogIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Responsible for building metrics in prometheus format.
 */
class PrometheusMetricsBuilder {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Label that specifies the project name.
	 */
	private static final String PROJECT_LABEL_NAME = "project";

	/**
	 * Matches a run of characters other than ASCII letters, digits and underscore;
	 * cleanUpMetricOrLabelName turns each run into one underscore, so "a-b.c" becomes "a_b_c" and
	 * "a--b" becomes "a_b".
	 */
	private static final Pattern FORBIDDEN_CHARACTERS_PATTERN = Pattern.compile("[^a-zA-Z0-9_]+");

	private static final NumberFormat METRIC_VALUE_FORMAT;

	static {
		// The US locale gives a dot as decimal separator, and with grouping off and zero minimum
		// fraction digits, 3.0 is written "3" and 1234567.891 is written "1234567.89".
		NumberFormat metricValueFormat = NumberFormat.getNumberInstance(Locale.US);
		metricValueFormat.setMinimumFractionDigits(0);
		metricValueFormat.setMaximumFractionDigits(2);
		metricValueFormat.setGroupingUsed(false);
		METRIC_VALUE_FORMAT = metricValueFormat;
	}

	/** List of metrics that should not be reported. */
	private static final Set<String> SKIPPED_SYSTEM_INFO_METRICS = Set.of("Worker count");

	/**
	 * The single output buffer that every append method writes to; it is never cleared.
	 */
	private final StringBuilder resultBuilder = new StringBuilder();

	/**
	 * Written ahead of the metric-specific labels on every sample line, so even samples passed an
	 * empty label list carry them.
	 */
	private final PairList<String, String> defaultLabels = new PairList<>();

	private final IMelnevoServiceInfo serviceInfo;

	/**
	 * instance_name is added only for a non-empty instance name, while shadow_mode is always added
	 * as "true" or "false"; reading that option from global storage is what can throw
	 * StorageException.
	 */
	PrometheusMetricsBuilder(IMelnevoServiceInfo serviceInfo) throws StorageException {
		this.serviceInfo = serviceInfo;
		String instanceName = serviceInfo.getServerConfiguration().getInstanceName();
		if (!StringUtils.isEmpty(instanceName)) {
			defaultLabels.add("instance_name", instanceName);
		}
		defaultLabels.add("shadow_mode", Boolean.toString(ShadowModeOption.isShadowModeEnabled(serviceInfo
				.getGlobalStorageSystem())));
	}

	/**
	 * The section order fixes the order of the output; the "#" separator lines are plain comment
	 * lines in the Prometheus format, so parsers skip them.
	 */
	public String buildMetrics() throws StorageException {
		appendHealthMetrics();
		resultBuilder.append("#\n");
		appendSystemInfoMetrics();
		resultBuilder.append("#\n");
		appendProjectMetrics();
		if (GlobalStorageMetricsProvider.ENABLED) {
			resultBuilder.append("#\n");
			appendGlobalStorageMetrics();
		}
		return resultBuilder.toString();
	}

	/**
	 * Each entry of the name-to-value map from reportMetrics becomes its own metric with its own
	 * header and no extra labels, so only the default labels appear on it.
	 */
	private void appendHealthMetrics() throws StorageException {
		for (ESystemHealthMetric metric : ESystemHealthMetric.values()) {
			metric.reportMetrics(serviceInfo).forEach((name, value) -> appendMetric(
					buildMetricName(metric, name), "metrics for " + metric.name().toLowerCase() + ": " + name,
					EPrometheusMetricType.GAUGE, PairList.emptyPairList(), value));
		}
	}

	/**
	 * Groups numeric entries first by derived metric name, then by process id, so an entry
	 * reported by several processes becomes one metric with one "process"-labelled sample per
	 * process. If one process yields the same name twice, the later value wins, and the HELP text
	 * keeps the caption of the last fragment seen. Metric names are emitted in sorted order, while
	 * the processes within a metric follow HashMap order.
	 */
	private void appendSystemInfoMetrics() throws StorageException {
		SystemInfoIndex systemInfoIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(SystemInfoIndex.class);
		Map<String, Map<String, Double>> metricToProcessToValue = new HashMap<>();
		Map<String, String> metricToComment = new HashMap<>();
		for (SystemInfoFragmentBase fragment : systemInfoIndex.getAllValidFragments()) {
			for (SystemInfoEntry entry : fragment.convertToKeyValuePairs()) {
				if (entry.getNumericValue().isPresent() && !SKIPPED_SYSTEM_INFO_METRICS.contains(entry.getName())) {
					String metricName = buildMetricName(entry);
					metricToProcessToValue.computeIfAbsent(metricName, x -> new HashMap<>())
							.put(fragment.getProcessId(), getDouble(entry));
					metricToComment.put(metricName, fragment.getFragmentCaption() + ": " + entry.getName());
				}
			}
		}
		for (String key : CollectionUtils.sort(metricToProcessToValue.keySet())) {
			appendMultiMetric(key, metricToComment.get(key), EPrometheusMetricType.GAUGE, "process",
					metricToProcessToValue.get(key));
		}
	}

	/**
	 * Only an absent value or NaN becomes 0.0; every other double, infinities included, is
	 * returned unchanged.
	 */
	private static double getDouble(SystemInfoEntry entry) {
		if (entry.getNumericValue().isEmpty()) {
			return 0.0;
		}
		double value = entry.getNumericValue().getAsDouble();
		if (Double.isNaN(value)) {
			return 0.0;
		}
		return value;
	}

	/**
	 * Projects being deleted or reanalyzed are skipped. A StorageException for one project is
	 * logged and the loop goes on, so whatever that project had already put into the collector
	 * maps before the failure is still reported. Global log counts are added after the loop, and
	 * rendering comes last.
	 */
	private void appendProjectMetrics() throws StorageException {
		ProjectMetricCollector collector = new ProjectMetricCollector();
		ProjectIndex projectIndex = serviceInfo.getIndexLayer().openProjectIndex();
		for (ProjectInfo project : projectIndex.getAllProjectInfos()) {
			if (!project.isDeletingOrReanalyzing()) {
				try {
					collector.collect(project);
				} catch (StorageException e) {
					LOGGER.error("Could not collect metrics for project " + project.getPrimaryPublicId() + ": "
							+ e.getMessage(), e);
				}
			}
		}
		collector.collectMaintenanceLogs();
		collector.appendMetrics();
	}

	/**
	 * Each map is keyed by project id, and the two-dimensional ones also by a lowercase state or
	 * level name; the maps are filled by collect and collectMaintenanceLogs and read once by
	 * appendMetrics.
	 */
	private class ProjectMetricCollector {
		private final Map<String, Double> filesByProject = new HashMap<>();

		private final Map<String, Double> locByProject = new HashMap<>();

		private final TwoDimHashMap<String, String, Double> commitTreeNodeCountByProjectAndState = new TwoDimHashMap<>();

		private final TwoDimHashMap<String, String, Double> workerLogCountByProjectAndSeverity = new TwoDimHashMap<>();

		private final TwoDimHashMap<String, String, Double> serviceLogCountByProjectAndSeverity = new TwoDimHashMap<>();

		private final TwoDimHashMap<String, String, Double> eventLogCountByProjectAndSeverity = new TwoDimHashMap<>();

		private final Map<String, Double> parseLogCountByProject = new HashMap<>();

		private final TwoDimHashMap<String, String, Double> connectorCountByProjectAndStatus = new TwoDimHashMap<>();


		/**
		 * The four steps run in order, so an exception in one leaves the later metrics of this
		 * project unrecorded.
		 */
		private void collect(ProjectInfo project) throws StorageException {
			CommitResolvingStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem(project);
			String projectId = project.getPrimaryPublicId().toString();
			appendContentMetrics(projectStorageSystem, projectId);
			appendCommitTreeMetrics(projectStorageSystem, projectId);
			appendLogMetrics(projectStorageSystem, projectId);
			appendConnectorStatus(projectStorageSystem, projectId);
		}

		/**
		 * The global log indexes are stored under the first key "__global__" in the same maps as
		 * the project logs, so they appear as samples with project="__global__".
		 */
		private void collectMaintenanceLogs() throws StorageException {
			GlobalStorageSystem globalStorageSystem = serviceInfo.getGlobalStorageSystem();
			fillGlobalLogCount(globalStorageSystem, WorkerLogIndex.class, workerLogCountByProjectAndSeverity);
			fillGlobalLogCount(globalStorageSystem, ServiceLogIndex.class, serviceLogCountByProjectAndSeverity);
			fillGlobalLogCount(globalStorageSystem, CriticalEventWorkerLogIndex.class,
					eventLogCountByProjectAndSeverity);
		}

		private static <T extends LogIndexBase<?, ?> & IGlobalIndex> void fillGlobalLogCount(
				GlobalStorageSystem globalStorageSystem, Class<T> indexClass,
				TwoDimHashMap<String, String, Double> logCountByProjectAndSeverity) throws StorageException {
			// Relies on the frequency array being indexed by EIndexLogLevel ordinal with a slot
			// for every level; each level is recorded, including those with a count of zero.
			int[] frequencies = globalStorageSystem.openGlobalIndex(indexClass).getLogLevelFrequencies();
			for (LogIndexBase.EIndexLogLevel level : LogIndexBase.EIndexLogLevel.values()) {
				logCountByProjectAndSeverity.putValue("__global__", level.name().toLowerCase(),
						(double) frequencies[level.ordinal()]);
			}
		}

		/**
		 * Reads the default branch name, the public metric schema at the unbranched head and the
		 * directory entry at the head of that branch. If either the schema or the entry is null,
		 * nothing is stored, and the project is simply absent from the files and loc metrics.
		 */
		private void appendContentMetrics(CommitResolvingStorageSystem projectStorageSystem, String projectId)
				throws StorageException {
			String defaultBranch = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
					.getDefaultBranchName();
			MetricDirectorySchema schema = projectStorageSystem
					.openProjectIndex(MetricSchemaIndex.class, "metric-schema", HistoryAccessOption.readHeadUnbranched())
					.getPublicSchema();
			MetricDirectoryEntry metrics = projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class,
					"metrics-dir", HistoryAccessOption.readHead(defaultBranch)).getValue("");
			if (schema == null || metrics == null) {
				return;
			}

			// getValuePosition returns -1 when the schema has no such column, in which case that
			// metric is left out for this project.
			int filesPosition = schema.getValuePosition("Files");
			if (filesPosition != -1) {
				filesByProject.put(projectId, metrics.getDoubleValue(filesPosition));
			}

			int locPosition = schema.getValuePosition("Lines of Code");
			if (locPosition != -1) {
				locByProject.put(projectId, metrics.getDoubleValue(locPosition));
			}
		}

		/**
		 * Sums node counts per state over every store whose schema entry names CommitTreeIndex as
		 * its index class; for example, two such stores with 3 and 5 nodes in one state give 8.
		 * Only states reported by at least one store end up in the EnumMap, and they are recorded
		 * in enum order.
		 */
		private void appendCommitTreeMetrics(CommitResolvingStorageSystem projectStorageSystem, String projectId)
				throws StorageException {
			EnumMap<ECommitTreeNodeState, Integer> stateCount = new EnumMap<>(ECommitTreeNodeState.class);
			IndexSchema schema = projectStorageSystem.getSchema();
			for (String storeName : schema.getEntryNames()) {
				if (schema.getEntry(storeName).getIndexClass().equals(CommitTreeIndex.class.getName())) {
					for (Map.Entry<ECommitTreeNodeState, Integer> entry : projectStorageSystem
							.openProjectIndex(CommitTreeIndex.class, storeName, null).getStateCount().entrySet()) {
						stateCount.merge(entry.getKey(), entry.getValue(), Integer::sum);
					}
				}
			}
			for (Map.Entry<ECommitTreeNodeState, Integer> entry : stateCount.entrySet()) {
				commitTreeNodeCountByProjectAndState.putValue(projectId, entry.getKey().name().toLowerCase(),
						(double) entry.getValue());
			}
		}

		private void appendLogMetrics(CommitResolvingStorageSystem projectStorageSystem, String projectId)
				throws StorageException {
			fillProjectLogCount(projectStorageSystem, projectId, ProjectWorkerLogIndex.class,
					workerLogCountByProjectAndSeverity);
			fillProjectLogCount(projectStorageSystem, projectId, ProjectServiceLogIndex.class,
					serviceLogCountByProjectAndSeverity);
			fillProjectLogCount(projectStorageSystem, projectId, ProjectCriticalEventWorkerLogIndex.class,
					eventLogCountByProjectAndSeverity);
			// Parse logs are counted as a single total per project rather than split by level.
			parseLogCountByProject.put(projectId,
					(double) projectStorageSystem.openProjectIndex(ParseLogIndex.class, null).getNumberOfEntries());
		}

		private static <T extends LogIndexBase<?, ?> & IProjectIndex> void fillProjectLogCount(
				CommitResolvingStorageSystem projectStorageSystem, String projectId, Class<T> indexClass,
				TwoDimHashMap<String, String, Double> logCountByProjectAndSeverity) throws StorageException {
			// Same ordinal-indexed scheme as fillGlobalLogCount, but reading the project's own log
			// index and storing under the project id.
			int[] frequencies = projectStorageSystem.openProjectIndex(indexClass, null).getLogLevelFrequencies();
			for (LogIndexBase.EIndexLogLevel level : LogIndexBase.EIndexLogLevel.values()) {
				logCountByProjectAndSeverity.putValue(projectId, level.name().toLowerCase(),
						(double) frequencies[level.ordinal()]);
			}
		}

		private void appendConnectorStatus(CommitResolvingStorageSystem projectStorageSystem, String projectId)
				throws StorageException {
			List<ProjectConnectorStatus> connectorStatuses = projectStorageSystem
					.openProjectIndex(ProjectConnectorStatusIndex.class, null).getAllStatuses();
			// Only these three statuses are counted, and each is recorded even at zero; for
			// example, two ERROR connectors and one WARNING connector give error=2, warning=1,
			// unknown=0.
			for (ProjectConnectorStatus.EConnectorStatus status : List.of(ProjectConnectorStatus.EConnectorStatus.UNKNOWN,
					ProjectConnectorStatus.EConnectorStatus.WARNING, ProjectConnectorStatus.EConnectorStatus.ERROR)) {
				long count = connectorStatuses.stream().filter(connector -> connector.getStatus() == status).count();
				connectorCountByProjectAndStatus.putValue(projectId, status.name().toLowerCase(), (double) count);
			}
		}

		/**
		 * appendMultiMetric and appendMultiMetricTwoDim skip a map that is empty, so a metric with
		 * no collected values produces no header either.
		 */
		private void appendMetrics() {
			appendMultiMetric("project_content_files", "Number of files on the head of the default branch",
					EPrometheusMetricType.GAUGE, PROJECT_LABEL_NAME, filesByProject);
			appendMultiMetric("project_content_loc", "Lines of code on the head of the default branch",
					EPrometheusMetricType.GAUGE, PROJECT_LABEL_NAME, locByProject);
			appendMultiMetricTwoDim("project_commit_tree_status_count", "Number of commit tree nodes in given state",
					EPrometheusMetricType.GAUGE, PROJECT_LABEL_NAME, "state", commitTreeNodeCountByProjectAndState);
			appendMultiMetricTwoDim("project_worker_log_count", "Number of worker log entries",
					EPrometheusMetricType.GAUGE, PROJECT_LABEL_NAME, "level", workerLogCountByProjectAndSeverity);
			appendMultiMetricTwoDim("project_service_log_count", "Number of service log entries",
					EPrometheusMetricType.GAUGE, PROJECT_LABEL_NAME, "level", serviceLogCountByProjectAndSeverity);
			appendMultiMetricTwoDim("project_event_log_count", "Number of event log entries",
					EPrometheusMetricType.GAUGE, PROJECT_LABEL_NAME, "level", eventLogCountByProjectAndSeverity);
			appendMultiMetric("project_parse_log_count", "Number of parse log entries", EPrometheusMetricType.GAUGE,
					PROJECT_LABEL_NAME, parseLogCountByProject);
			appendMultiMetricTwoDim("project_connector_status_count", "Number of connectors in a malfunctioning state",
					EPrometheusMetricType.GAUGE, PROJECT_LABEL_NAME, "state", connectorCountByProjectAndStatus);
		}
	}

	private void appendGlobalStorageMetrics() {
		TwoDimHashMap<String, String, Double> values = new TwoDimHashMap<>();
		for (Map.Entry<String, Integer> entry : GlobalStorageMetricsProvider.getStoreOpenCounts().entrySet()) {
			// Keys have the form storage system, slash, store; the split limit of 2 keeps any
			// further slashes in the store part, so "a/b/c" gives system "a" and store "b/c".
			// Every key must contain a slash, since parts[1] is read.
			String[] parts = entry.getKey().split("/", 2);
			values.putValue(parts[0], parts[1], (double) entry.getValue());
		}
		appendMultiMetricTwoDim("store_open", "Number of opening operations for a store.", EPrometheusMetricType.COUNTER
				, "storage_system", "store", values);

		Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> operationStatisticsByStore
				= GlobalStorageMetricsProvider.getOperationStatisticsByStore();
		appendStorageMetric("store_operation_count", "Number of storage operations",
				StoreOperationStatistics::getNumberOfOperations, operationStatisticsByStore);
		appendStorageMetric("store_operation_key_count", "Number of overall affected keys in storage operations",
				StoreOperationStatistics::getKeysInOperation, operationStatisticsByStore);
		appendStorageMetric("store_operation_key_bytes", "Number of overall bytes in keys",
				StoreOperationStatistics::getKeyBytesRead, operationStatisticsByStore);
		appendStorageMetric("store_operation_value_bytes", "Number of overall bytes in values",
				StoreOperationStatistics::getValueBytesRead, operationStatisticsByStore);
		appendStorageMetric("store_operation_duration_ms", "Number of milliseconds of storage operations",
				StoreOperationStatistics::getOperationDurationMs, operationStatisticsByStore);
	}

	/**
	 * Writes the header even when the map is empty, and uses metricName without passing it through
	 * cleanUpMetricOrLabelName. One label list is reused, with slot 0 holding the storage system,
	 * slot 1 the store and slot 2 the lowercase operation name, each overwritten before a sample
	 * is written.
	 */
	private void appendStorageMetric(String metricName, String comment,
									 Function<StoreOperationStatistics, Long> valueAccessor,
									 Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> operationStatisticsByStore) {
		appendHelpAndType(metricName, comment, EPrometheusMetricType.COUNTER);
		PairList<String, String> labels = new PairList<>();
		labels.add("storage_system", "");
		labels.add("store", "");
		labels.add("operation", "");
		for (Map.Entry<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> entry : operationStatisticsByStore.entrySet()) {
			String[] parts = entry.getKey().split("/", 2);
			labels.setSecond(0, parts[0]);
			labels.setSecond(1, parts[1]);
			for (Map.Entry<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics> operationEntry : entry.getValue().entrySet()) {
				labels.setSecond(2, operationEntry.getKey().name().toLowerCase());
				appendMetricWithoutHelpAndType(metricName, labels, valueAccessor.apply(operationEntry.getValue())
				);
			}
		}
	}

	/**
	 * Traced on "Heap usage (%)": lowercasing and collapsing runs of spaces and parentheses give
	 * "heap_usage_%_", "%" becomes "percent", and the trailing underscore is dropped, giving
	 * "heap_usage_percent". Other characters such as "-" are left here and replaced later by
	 * cleanUpMetricOrLabelName.
	 */
	private static String buildMetricName(SystemInfoEntry entry) {
		String metricName = entry.getName().toLowerCase();
		metricName = metricName.replaceAll("[ ()]+", "_");
		metricName = metricName.replace(":", "");
		metricName = metricName.replace("%", "percent");
		metricName = metricName.replaceFirst("_$", "");
		if (metricName.startsWith("cache_")) {
			// Insert the missing string abbreviator prefix
			metricName = "string_abbreviator_" + metricName;
		}
		return metricName;
	}

	/**
	 * An empty name yields the bare prefix; otherwise dots and dashes become underscores, so
	 * prefix "p" with name "a.b-c" gives "p_a_b_c".
	 */
	private static String buildMetricName(ESystemHealthMetric metric, String name) {
		if (StringUtils.isEmpty(name)) {
			return metric.getNamePrefix();
		}
		return metric.getNamePrefix() + "_" + name.replaceAll("[-.]", "_");
	}

	/**
	 * Writes one header and then one sample per map entry. The single-slot label list is
	 * overwritten for each entry, which works because each sample is written out before the slot
	 * changes. Label values are written verbatim.
	 */
	private void appendMultiMetric(String metricName, String comment, EPrometheusMetricType type, String labelName,
								   Map<String, Double> values) {
		if (values.isEmpty()) {
			return;
		}
		metricName = cleanUpMetricOrLabelName(metricName);
		appendHelpAndType(metricName, comment, type);
		PairList<String, String> labels = PairList.from(labelName, null);
		for (Map.Entry<String, Double> entry : values.entrySet()) {
			labels.setSecond(0, entry.getKey());
			appendMetricWithoutHelpAndType(metricName, labels, entry.getValue());
		}
	}

	/**
	 * Like appendMultiMetric, but with two label slots; samples are grouped by first key, and
	 * within it they follow the order of its second map.
	 */
	private void appendMultiMetricTwoDim(String metricName, String comment, EPrometheusMetricType type,
										 String firstLabelName, String secondLabelName,
										 TwoDimHashMap<String, String, Double> values) {
		if (values.isEmpty()) {
			return;
		}
		metricName = cleanUpMetricOrLabelName(metricName);
		appendHelpAndType(metricName, comment, type);
		PairList<String, String> labels = PairList.from(firstLabelName, null);
		labels.add(secondLabelName, null);
		for (String firstKey : values.getFirstKeys()) {
			labels.setSecond(0, firstKey);
			for (Map.Entry<String, Double> entry : values.getSecondMap(firstKey).entrySet()) {
				labels.setSecond(1, entry.getKey());
				appendMetricWithoutHelpAndType(metricName, labels, entry.getValue());
			}
		}
	}

	/**
	 * Used for metrics with a single sample, so each call writes its own header.
	 */
	private void appendMetric(String metricName, String comment, EPrometheusMetricType type,
							  PairList<String, String> labels, double value) {
		metricName = cleanUpMetricOrLabelName(metricName);
		appendHelpAndType(metricName, comment, type);
		appendMetricWithoutHelpAndType(metricName, labels, value);
	}

	/**
	 * The NumberFormat is static and shared across instances, and NumberFormat is not thread-safe,
	 * so formatting is done under its lock.
	 */
	private void appendMetricWithoutHelpAndType(String metricName, PairList<String, String> labels, double value) {
		resultBuilder.append(metricName);
		appendLabels(labels);
		String formattedValue;
		synchronized (METRIC_VALUE_FORMAT) {
			formattedValue = METRIC_VALUE_FORMAT.format(value);
		}
		resultBuilder.append(" ").append(formattedValue).append("\n");
	}

	/**
	 * The TYPE line carries the lowercase enum name, that is "counter" or "gauge".
	 */
	private void appendHelpAndType(String metricName, String comment, EPrometheusMetricType type) {
		resultBuilder.append("# HELP ").append(metricName).append(" ").append(comment).append("\n");
		resultBuilder.append("# TYPE ").append(metricName).append(" ").append(type.name().toLowerCase()).append("\n");
	}

	/**
	 * Default labels come first, then the given ones, and the closing brace is written only if a
	 * brace was opened; for example, shadow_mode=false with project p1 gives
	 * {shadow_mode="false",project="p1"}, and with no labels at all no braces are written.
	 */
	private void appendLabels(PairList<String, String> labels) {
		boolean hadLabels = appendLabelsHelper(defaultLabels, false);
		hadLabels = appendLabelsHelper(labels, hadLabels);
		if (hadLabels) {
			resultBuilder.append("}");
		}
	}

	/**
	 * hadLabels carries over between calls, so the first label overall opens with "{" and every
	 * later one, even from a second list, is preceded by a comma.
	 */
	private boolean appendLabelsHelper(PairList<String, String> labels, boolean hadLabels) {
		for (int i = 0; i < labels.size(); i++) {
			if (hadLabels) {
				resultBuilder.append(",");
			} else {
				resultBuilder.append("{");
			}
			hadLabels = true;
			resultBuilder.append(labels.getFirst(i)).append("=\"").append(labels.getSecond(i)).append("\"");
		}
		return hadLabels;
	}

	private static String cleanUpMetricOrLabelName(String metricOrLabelName) {
		return FORBIDDEN_CHARACTERS_PATTERN.matcher(metricOrLabelName).replaceAll("_");
	}

	/**
	 * The lowercase constant name is written on the TYPE line.
	 */
	enum EPrometheusMetricType {
		COUNTER, GAUGE
	}
}
