package com.melnevo.service.merge_request.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.metrics.source.IndexMetricSource;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.metrics.assessment.context.PartitionUpdateType;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.TimeRange;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceQueryOptions;
import com.melnevo.service.findings.DeltaAnalysisServiceBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Service for query single metric deltas between a given time range. Both an aggregated treemap and a table of the
 * delta are provided.
 */
@Path("api/projects/{project}/merge-requests/single-metric")
public class MergeRequestSingleMetricDeltaService extends DeltaAnalysisServiceBase {

	/**
	 * Constructs a treemap showing deltas in a metric between a time range.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get single metric delta treemap", description = "Creates a treemap with the changes of a single metric in a merge request.",
			tags = { "Metrics", "Merge Requests" }, responses = {
			@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
			@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp."),
			@ApiResponse(responseCode = "404", description = "Requested metric could not be found in index.") })
	@Path("delta-treemap")
	public SingleMetricDeltaTreemapData getSingleMetricDeltaTreemap(
			@BeanParam SingleMetricDeltaQueryOptions deltaQueryParameters,
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters
	) throws StorageException {
		// Both endpoints build their parameters through the same helper, so a missing metric name,
		// an unknown metric or threshold configuration, or an unresolvable time range fails here
		// before any treemap work starts.
		SingleMetricDeltaParams deltaParams = determineMetricDeltaParameters(deltaQueryParameters, timeRangeParameters);
		SingleMetricDeltaTreemapBuilder trendMetricTreemapBuilder = new SingleMetricDeltaTreemapBuilder(deltaParams);

		// The schema entry is looked up by the raw metric name from the query, while the table
		// endpoint looks it up by the resolved metric index; the two only agree when no threshold
		// configuration renames the metric.
		return new SingleMetricDeltaTreemapData(
				buildTreeMap(trendMetricTreemapBuilder, deltaParams.uniformPath()),
				deltaParams.metricRetrievalStrategy().getMetricDirectorySchemaEntry(deltaQueryParameters.getMetricName())
		);
	}

	/**
	 * Compares a metric between two points in time and provides a table of the metric deltas.
	 *
	 * @param deltaQueryParameters  Query parameters that extract information about the metric for which the delta
	 *                              should be determined.
	 * @param timeRangeParameters   Query parameters that extract the uniform path that indicates the entry point for
	 *                              the metric queries and parameters for determining the time range of the delta query.
	 * @see SingleMetricDeltaQueryOptions
	 * @see SingleMetricDeltaTableData
	 * @see SingleMetricDeltaTableBuilder
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get single metric delta table", description = "Creates a table with the changes of a single metric in a merge request.",
			tags = { "Metrics", "Merge Requests" }, responses = {
			@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
			@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp."),
			@ApiResponse(responseCode = "404", description = "Requested metric could not be found in index.") })
	@Path("delta-table")
	public SingleMetricDeltaTableData getSingleMetricDeltaTable(
			@BeanParam SingleMetricDeltaQueryOptions deltaQueryParameters,
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters
	) throws StorageException {

		SingleMetricDeltaParams deltaParams = determineMetricDeltaParameters(deltaQueryParameters, timeRangeParameters);
		// The schema entry is taken at the resolved metric index, which getMetricIndex has already
		// checked is not -1, so the lookup stays within the schema.
		return new SingleMetricDeltaTableData(
				new SingleMetricDeltaTableBuilder(deltaParams).build(),
				deltaParams.metricRetrievalStrategy().getMetricDirectorySchema().getEntry(deltaParams.metricIndex())
		);
	}

	/**
	 * Gathers required parameters to determine the metric delta (both requests have the same structure).
	 */
	private SingleMetricDeltaParams determineMetricDeltaParameters(
			SingleMetricDeltaQueryOptions deltaQueryParameters, TimeRangeResourceServiceQueryOptions timeRangeParameters
	) throws StorageException {

		// The uniform path drives three things: which retrieval strategy is used, whether
		// partition update checks run, and where the treemap or table starts.
		UniformPath uniformPath = timeRangeParameters.getUniformPath();
		IMetricRetrievalStrategy metricRetrievalStrategy = getMetricRetrievalStrategy(uniformPath);
		int metricIndex = getMetricIndex(deltaQueryParameters.getThresholdConfiguration(),
				deltaQueryParameters.getMetricGroup(), deltaQueryParameters.getMetricName(), metricRetrievalStrategy);
		TimeRange timeRange = resolveTimeRange(timeRangeParameters);

		// Start and end are read as separate commits so that each side of the delta sees the index
		// exactly as it stood at that point in time.
		HistoryAccessOption startHistoryAccessOption = HistoryAccessOption.readCommit(timeRange.start());
		HistoryAccessOption endHistoryAccessOption = HistoryAccessOption.readCommit(timeRange.end());
		BasicTokenElementIndex startBasicContentIndex = getProjectStorageSystem()
				.openProjectIndex(BasicTokenElementIndex.class, startHistoryAccessOption);
		BasicTokenElementIndex endBasicContentIndex = getProjectStorageSystem()
				.openProjectIndex(BasicTokenElementIndex.class, endHistoryAccessOption);

		// Code paths are always treated as complete on both sides; only non-code paths compute
		// their real partition update state.
		PartitionUpdateType partitionUpdateType = PartitionUpdateType.BOTH_COMPLETE;
		if (uniformPath.isNonCodePath()) {
			// This resolves the metric index a second time with a fresh strategy, because the
			// partition id is read from the process metric schema rather than from the strategy
			// used above.
			String metricId = getMetricId(deltaQueryParameters.getMetricName(), uniformPath,
					deltaQueryParameters.getThresholdConfiguration(), deltaQueryParameters.getMetricGroup());
			partitionUpdateType = PartitionUpdateType.computePartitionUpdateType(
					getProjectStorageSystem(), startHistoryAccessOption, endHistoryAccessOption,
					metricId, uniformPath);
		}

		return new SingleMetricDeltaParams(uniformPath, timeRange, metricRetrievalStrategy, metricIndex,
				startBasicContentIndex, endBasicContentIndex, partitionUpdateType,
				deltaQueryParameters.isColorBlindModeEnabled(), deltaQueryParameters.isHideRefactoredEntries(),
				deltaQueryParameters.isFilterUnchangedEntries(), deltaQueryParameters.isShowDeletedEntries(),
				deltaQueryParameters.isCalculateEntryBasedDeltaPercentage()
		);
	}

	/**
	 * Resolves the start and end of the given time range to exact points in time.
	 */
	private TimeRange resolveTimeRange(
			TimeRangeResourceServiceQueryOptions timeRangeParameters
	) throws StorageException {
		// Both ends are resolved to exact commits; the resulting range is what later drives both
		// history reads.
		return new TimeRange(resolveExact(timeRangeParameters.getStart()), resolveExact(timeRangeParameters.getEnd()));
	}

	/**
	 * Returns a metric retrieval strategy for the given uniform path.
	 */
	private IMetricRetrievalStrategy getMetricRetrievalStrategy(UniformPath uniformPath) {
		return MetricRetrievalStrategyFactory.getStrategy(uniformPath.getType(), getProjectStorageSystem(),
				getGlobalStorageSystem(), getUser(), new MetricSchemaRetrieverFactory(getProjectStorageSystem()));
	}

	/**
	 * Maps the requested display name to its column position in the metric directory schema. An
	 * empty or null name gives 400 and an unknown metric gives 404. The lookup uses the name from
	 * the resolved threshold, so a threshold configuration can decide which schema column is
	 * matched.
	 */
	private int getMetricIndex(String thresholdConfiguration, String metricGroup,
							   String metricName, IMetricRetrievalStrategy metricRetrievalStrategy) throws StorageException {
		if (StringUtils.isEmpty(metricName)) {
			throw new BadRequestException("Query parameter 'metric-name' is required.");
		}

		int metricIndex = metricRetrievalStrategy.getMetricDirectorySchema()
				.getValuePosition(loadMetricThreshold(thresholdConfiguration, metricGroup, metricName).getMetricName());
		// getValuePosition reports a missing metric as -1; it has to be caught here because
		// callers use the index directly as a list position.
		if (metricIndex == -1) {
			throw new NotFoundException("Metric '%s' not found in index.".formatted(metricName));
		}

		return metricIndex;
	}

	/**
	 * The global threshold configuration index is opened only when a configuration key is given;
	 * otherwise null is passed on and resolveMetricThreshold falls back to a bare threshold.
	 */
	private MetricThreshold loadMetricThreshold(
			String thresholdConfiguration,
			String metricGroup,
			String metricName
	) throws StorageException {
		MetricThresholdConfiguration configuration = null;
		if (!StringUtils.isEmpty(thresholdConfiguration)) {
			configuration = getIndexLayer()
					.openGlobalIndex(MetricThresholdConfigurationIndex.class)
					.getConfiguration(thresholdConfiguration);
		}
		return resolveMetricThreshold(thresholdConfiguration, metricGroup, metricName, configuration);
	}

	/**
	 * Resolves the metric threshold from loaded configuration. If no threshold configuration is provided then the base
	 * {@link MetricThreshold} with the metric name is returned. <p> Otherwise the threshold is resolved by
	 * finding the threshold with the given metric group and name in the provided threshold configuration. </p>
	 *
	 * @throws NotFoundException if a configuration is given but not found or if threshold can not be found in
	 *                           configuration.
	 */
	static MetricThreshold resolveMetricThreshold(String thresholdConfiguration, String metricGroup,
												  String metricName, @Nullable MetricThresholdConfiguration configuration) {
		// An empty key takes priority over a loaded configuration, so a non-null configuration is
		// ignored when the key is empty.
		if (StringUtils.isEmpty(thresholdConfiguration)) {
			return new MetricThreshold(metricName);
		}
		// Reaching this point means a key was given but nothing is stored under it, which is a 404
		// rather than a fallback to the bare metric name.
		if (configuration == null) {
			throw new NotFoundException(
					"Metric threshold configuration '%s' not found.".formatted(thresholdConfiguration));
		}

		return configuration.findThreshold(metricGroup, metricName).orElseThrow(
				() -> new NotFoundException(
						"Metric with name '%s' not found in threshold configuration '%s' and group '%s'.".formatted(
								metricName, thresholdConfiguration, metricGroup)));
	}

	/**
	 * Treemap builder failures are turned into 500 responses; a storage failure propagates
	 * unchanged. The result may be null, matching the nullable treeMap field.
	 */
	private static @Nullable SingleMetricDeltaTreemapNode buildTreeMap(
			SingleMetricDeltaTreemapBuilder trendMetricTreemapBuilder, UniformPath uniformPath
	) throws StorageException {
		try {
			return trendMetricTreemapBuilder.buildTreeMap(uniformPath);
		} catch (TreeMapBuilderException e) {
			throw new InternalServerErrorException("Exception during creation of treemap.", e);
		}
	}

	/**
	 * Gets the metric id of the given metric schema index column. For non code blobs/files/resources this needs the
	 * partition.
	 */
	private String getMetricId(
			String metricName, UniformPath path, String thresholdConfiguration, String metricGroup
	) throws StorageException {
		int metricValuePosition = getMetricIndex(thresholdConfiguration, metricGroup, metricName,
				getMetricRetrievalStrategy(path));
		// The schema index is opened under the fixed "process-metric-schema" key. Sources are read
		// at Long.MAX_VALUE, meaning the latest state, not the requested time range.
		MetricSchemaIndex metricSchemaIndex = openProjectIndex(MetricSchemaIndex.class, "process-metric-schema", null);

		// The cast assumes the source at this position is an IndexMetricSource; any other kind of
		// source throws ClassCastException here.
		return ((IndexMetricSource) metricSchemaIndex
				.getMetricSources(Long.MAX_VALUE).get(metricValuePosition)).getMetricPartition();
	}

	/**
	 * Container object for single metric delta treemap data and the corresponding metric schema entry.
	 */
	public record SingleMetricDeltaTreemapData(@JsonProperty @Nullable SingleMetricDeltaTreemapNode treeMap,
											   @JsonProperty MetricDirectorySchemaEntry schema) {
	}

	/**
	 * Container object for single metric delta table data and the corresponding metric schema entry.
	 */
	public record SingleMetricDeltaTableData(
			@JsonProperty List<SingleMetricDeltaTableBuilder.SingleMetricDeltaTableRowData> rows,
			@JsonProperty MetricDirectorySchemaEntry schema) {
	}
}
