/*
 * Builds a CSV download of metric history with no header row; each line starts with a timestamp.
 * When several metric indexes are given, there is one line per trend entry of the single requested
 * path, followed by those metric values in the order requested. When a single index is given,
 * there is one column per path, namely the requested path plus any additional paths in
 * project/path form. Those rows run over the sorted union of all their timestamps, and a column
 * with no entry at a timestamp repeats its last value.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.ReadCacheEnabled;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import com.melnevo.service.base.ApiBase;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Service to download the metric history as CSV. */
@ReadCacheEnabled
@Path ("api/projects/{project}/metrics/history/csv")
public class MetricHistoryCSVService extends ApiBase {

	/** Separator character used in the CSV file. */
	private static final char SEPARATOR_CHARACTER = ',';

	/** Download metric history */
	@GET
	@Operation(summary = "Download metric history", description = "Downloads metric history as CSV", tags = "Metrics", responses = {
			@ApiResponse(responseCode = "400", description = "Additional paths are only supported for a single metric.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response downloadMetricHistory(
			@Parameter(description = "Uniform path to retrieve the metric history for.", required = true, allowEmptyValue = true) @QueryParam("uniform-path")
			UniformPath uniformPath, @BeanParam
			MetricHistoryServiceQueryOptions parameters,
			@Parameter(description = "The index(es) of the metric in the schema for which to retrieve the history", required = true) @QueryParam("metric-indexes")
			List<Integer> metricIndexes,
			@Parameter(description = "Additional uniform paths for which to retrieve the metric history. This parameter is only supported for single metric mode, i.e. if this parameter is used, the number of metric indexes must be 1.") @QueryParam("additional-path")
			List<String> additionalPaths) throws StorageException {
		// Extra paths only fit the one-metric layout, where each column is a path, so combining
		// them with several metrics is rejected with 400.
		if (additionalPaths != null && !additionalPaths.isEmpty() && metricIndexes.size() > 1) {
			throw new BadRequestException("Additional paths are only supported for a single metric");
		}

		StringBuilder result = new StringBuilder();
		// Exactly one index always takes the multi-path branch, even without additional paths;
		// that yields a single value column.
		if (metricIndexes.size() > 1) {
			appendSinglePathMetricHistory(parameters, uniformPath, metricIndexes, result);
		} else {
			List<String> projectAndUniformPaths = new ArrayList<>();
			// The requested path is given the same project/path form as the additional paths, so
			// that all entries can be split the same way later.
			projectAndUniformPaths.add(serviceInfo.getPrimaryPublicId() + "/" + uniformPath);
			projectAndUniformPaths.addAll(additionalPaths);
			// The list holds the requested path first, then the additional paths in the order
			// given; this order becomes the column order.
			appendMultiPathMetricHistory(parameters, projectAndUniformPaths, metricIndexes.get(0), result);
		}
		// The whole CSV is built in memory and returned as a file download named metric-history.
		return ResponseUtils.getFileDownloadResponse(result.toString(), MoreMediaTypes.TEXT_CSV_TYPE, "metric-history");
	}

	/**
	 * Appends the metric history for multiple uniform paths and a single metric index to the given {@link StringBuilder}
	 */
	private void appendMultiPathMetricHistory(MetricHistoryServiceQueryOptions parameters,
											  List<String> projectAndUniformPaths, int metricIndex,
											  StringBuilder result) throws BadRequestException, StorageException {
		// Filled by getMetricHistories as a side effect with every timestamp that occurs in any
		// path's history.
		Set<Long> allTimestamps = new HashSet<>();

		List<Map<Long, MetricTrendEntry>> metricHistories = getMetricHistories(parameters, projectAndUniformPaths,
				allTimestamps);

		// One slot per column, starting as null, so a column stays empty until its first value
		// appears.
		List<Object> lastValues = new ArrayList<>(Collections.nCopies(projectAndUniformPaths.size(), null));

		// Example: path A has (10, 1) and (30, 3), and path B has (20, 7). The lines are "10,1,",
		// then "20,1,7", then "30,3,7".
		for (Long timestamp : CollectionUtils.sort(allTimestamps)) {
			result.append(timestamp);
			result.append(SEPARATOR_CHARACTER);
			for (int i = 0; i < projectAndUniformPaths.size(); i++) {
				if (i != 0) {
					result.append(SEPARATOR_CHARACTER);
				}

				MetricTrendEntry entry = metricHistories.get(i).get(timestamp);
				if (entry != null) {
					// The value is taken from the requested index of the entry's value array and
					// remembered for later gaps.
					Object value = entry.getValue()[metricIndex];
					lastValues.set(i, value);
					result.append(value);
				} else if (lastValues.get(i) != null) {
					result.append(lastValues.get(i));
				}
			}
			result.append(StringUtils.LINE_SEPARATOR);
		}
	}

	/** Queries the metric history for all paths and stores it in the given structures. The method returns one map from
	 * timestamp to {@link MetricTrendEntry} for each provided project and uniform path and adds all occurring timestamps
	 * to the given {@link Set}. */
	private List<Map<Long, MetricTrendEntry>> getMetricHistories(MetricHistoryServiceQueryOptions parameters,
																 List<String> projectAndUniformPaths, Set<Long> allTimestamps) throws StorageException, BadRequestException {
		// The maps are added in the same order as projectAndUniformPaths, so index i in both lists
		// refers to the same path.
		List<Map<Long, MetricTrendEntry>> metricHistories = new ArrayList<>();
		for (String projectAndUniformPath : projectAndUniformPaths) {
			Map<Long, MetricTrendEntry> metricHistoryAsMap = new HashMap<>();
			// Each string is split into project id and path, and that project's storage system is
			// queried, so additional paths can refer to other projects.
			List<MetricTrendEntry> metricHistory = MetricHistoryService.getMetricHistory(parameters,
					UniformPathCompatibilityUtil.convert(UniformPathUtils.stripProject(projectAndUniformPath)),
					getProjectStorageSystem(new PublicProjectId(UniformPathUtils.extractProject(projectAndUniformPath))),
					getGlobalStorageSystem(), getUser());
			for (MetricTrendEntry entry : metricHistory) {
				// If a history holds two entries with the same timestamp, the later one replaces
				// the earlier one in the map.
				metricHistoryAsMap.put(entry.getTimestamp(), entry);
				allTimestamps.add(entry.getTimestamp());
			}
			metricHistories.add(metricHistoryAsMap);
		}
		return metricHistories;
	}

	// Reads the history of the current project only; values are written in the order of
	// metricIndexes, and an index listed twice is written twice.
	private void appendSinglePathMetricHistory(MetricHistoryServiceQueryOptions parameters, UniformPath uniformPath,
			List<Integer> metricIndexes, StringBuilder result) throws StorageException, BadRequestException {
		List<MetricTrendEntry> metricHistory = MetricHistoryService.getMetricHistory(parameters, uniformPath,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser());

		for (MetricTrendEntry entry : metricHistory) {
			result.append(entry.getTimestamp());
			result.append(SEPARATOR_CHARACTER);
			for (int i = 0; i < metricIndexes.size(); i++) {
				if (i != 0) {
					result.append(SEPARATOR_CHARACTER);
				}
				// The index is applied directly to each entry's value array.
				result.append(entry.getValue()[metricIndexes.get(i)]);
			}
			result.append(StringUtils.LINE_SEPARATOR);
		}
	}

}
