/*
 * Streams metric history as a CSV download in one of two layouts, chosen by how many metric
 * indexes are requested. With more than one index, appendSinglePathMetricHistory writes one column
 * per metric for the given path. Otherwise appendMultiPathMetricHistory writes that one metric for
 * the primary path plus any additional project-qualified paths, one column per path. The
 * multi-path route resolves the metric's name in the primary schema and its position in every
 * other path's schema, then merges the histories on the union of their timestamps. Schema reads
 * are cached per project and path type.
 */
package com.melnevo.service.metrics.history;

import org.solmerio.engine.service.resource.MetricHistoryService;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;

import org.solmerio.engine.service.resource.MetricHistoryServiceQueryOptions;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.ReadCacheEnabled;
import com.melnevo.service.framework.util.CsvServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.supercsv.io.CsvListWriter;

/**
 * Service to provide metric history for a given uniform path with the given parameters in CSV format.
 */
@ReadCacheEnabled
@Path("api/projects/{project}/metrics/history/csv")
public class MetricHistoryCSVService extends ApiBase {

	/**
	 * Provides the metric history CSV for a given uniform path with the given parameters.
	 */
	@GET
	@Produces("text/csv")
	@Operation(summary = "Download metric history", description = "Downloads metric history as CSV.", tags =
			"Metrics", responses = {
			@ApiResponse(
					responseCode = "400",
					description = "Additional paths are only supported for a single metric, which each path must " +
							"offer."
			)
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response downloadMetricHistory(@Parameter(
			description = "Uniform path to retrieve the metric history for.",
			required = true,
			allowEmptyValue = true
	) @QueryParam("uniform-path") UniformPath uniformPath, @BeanParam MetricHistoryServiceQueryOptions parameters,
										  @Parameter(
												  description = "The index(es) of the metric in the schema for which" +
														  " to retrieve the history",
												  required = true
										  ) @QueryParam("metric-indexes") List<Integer> metricIndexes,
										  @Parameter(
												  description = "Additional uniform paths for which to retrieve the" +
														  " metric history. This parameter is only supported for " +
														  "single metric mode, i.e. if this parameter is used, the " +
														  "number of metric indexes must be 1."
										  ) @QueryParam("additional-path") List<String> additionalPaths)
			throws StorageException {
		// Several metrics cannot be combined with extra paths, since the per-path layout has one
		// column per path and room for only one metric.
		if (!additionalPaths.isEmpty() && metricIndexes.size() > 1) {
			throw new BadRequestException("Additional paths are only supported for a single metric");
		}

		// Each additional path begins with its project, whose read permission is checked here
		// before the CSV response is created; the primary project is covered by the VIEW
		// annotation.
		getPermissions().checkReadInProjects(additionalPaths.stream()
				.map(path -> new PublicProjectId(UniformPathUtils.extractProject(path)))
				.collect(Collectors.toSet()));

		return CsvServiceUtils.createCsvResponse("metric-history", csvListWriter -> {
			// Two or more indexes select the per-metric layout. Exactly one index selects the
			// per-path layout even without additional paths, and getFirst there needs the list to
			// be non-empty.
			if (metricIndexes.size() > 1) {
				appendSinglePathMetricHistory(parameters, uniformPath, metricIndexes, csvListWriter);
			} else {
				List<String> projectAndUniformPaths = new ArrayList<>();
				// Prefixing the primary project id gives every entry the project/path form that
				// extractProject and stripProject split apart; the string also serves as the
				// column header.
				projectAndUniformPaths.add(serviceInfo.getPrimaryPublicId() + "/" + uniformPath);
				projectAndUniformPaths.addAll(additionalPaths);
				appendMultiPathMetricHistory(parameters, projectAndUniformPaths, metricIndexes.getFirst(),
						csvListWriter);
			}
		});
	}

	/**
	 * Writes a header of Timestamp plus one column per path, then one row per distinct timestamp
	 * in ascending order.
	 */
	private void appendMultiPathMetricHistory(MetricHistoryServiceQueryOptions parameters,
											  List<String> projectAndUniformPaths, int metricIndex,
											  CsvListWriter csvListWriter)
			throws BadRequestException, StorageException, IOException {
		// Resolved before the header, so a metric missing from any path throws BadRequestException
		// before any CSV line is written.
		List<Integer> metricIndexPerPath = getMetricIndexPerPath(projectAndUniformPaths, metricIndex);

		List<String> headers = new ArrayList<>();
		headers.add("Timestamp");
		headers.addAll(projectAndUniformPaths);

		csvListWriter.writeHeader(headers.toArray(new String[0]));

		// Filled by getMetricHistories with the timestamps of all paths, so the rows cover every
		// point where any path has an entry.
		Set<Long> allTimestamps = new HashSet<>();
		List<Map<Long, MetricTrendEntry>> metricHistories =
				getMetricHistories(parameters, projectAndUniformPaths, allTimestamps);

		// The last value per path is added to subsequent rows in case there are no new metric entries for this
		// timestamp.
		List<Object> lastValues = new ArrayList<>(Collections.nCopies(projectAndUniformPaths.size(), null));
		// Example: if path A has entries at t1 and t3 and path B only at t2, the rows are t1 (A1,
		// null), t2 (A1, B2) and t3 (A3, B2); a path stays null until its first entry.
		for (Long timestamp : CollectionUtils.sort(allTimestamps)) {
			List<Object> result = new ArrayList<>();
			result.add(timestamp);

			for (int i = 0; i < projectAndUniformPaths.size(); i++) {
				MetricTrendEntry entry = metricHistories.get(i).get(timestamp);
				if (entry != null) {
					// The per-path index is used because the same metric may sit at different
					// positions in different projects' schemas.
					Object value = entry.getValue()[metricIndexPerPath.get(i)];
					lastValues.set(i, value);
					result.add(value);
				} else {
					result.add(lastValues.get(i));
				}
			}

			csvListWriter.write(result);
		}
	}

	/**
	 * Takes the metric name at the given index of the first path's schema and returns that name's
	 * position in each path's schema, in path order. For example, if index 2 names a metric that
	 * another project stores at position 5, the result is [2, 5].
	 */
	private List<Integer> getMetricIndexPerPath(List<String> projectAndUniformPaths, int metricIndexOfFirstPath)
			throws StorageException {
		List<MetricDirectorySchema> schemas = getMetricSchemas(projectAndUniformPaths);

		// getEntry rejects an index outside the first schema with a BadRequestException.
		String metricName = getEntry(schemas.getFirst(), metricIndexOfFirstPath).getName();

		List<Integer> metricIndexes = new ArrayList<>();
		for (int i = 0; i < projectAndUniformPaths.size(); i++) {
			int metricIndex = schemas.get(i).getValuePosition(metricName);
			// -1 marks a name the schema does not contain, which ends the request with a message
			// naming the metric and path.
			if (metricIndex == -1) {
				throw new BadRequestException(
						"The metric '" + metricName + "' is not available for " + projectAndUniformPaths.get(i));
			}
			metricIndexes.add(metricIndex);
		}
		return metricIndexes;
	}

	/**
	 * Returns one schema per path in the same order; paths that share a project and a uniform path
	 * type reuse a single schema read through the SchemaKey map.
	 */
	private List<MetricDirectorySchema> getMetricSchemas(List<String> projectAndUniformPaths)
			throws StorageException {
		Map<SchemaKey, MetricDirectorySchema> schemasByKey = new HashMap<>();
		List<MetricDirectorySchema> schemas = new ArrayList<>();
		for (String projectAndUniformPath : projectAndUniformPaths) {
			SchemaKey key = new SchemaKey(
					new PublicProjectId(UniformPathUtils.extractProject(projectAndUniformPath)),
					UniformPathCompatibilityUtil.convert(UniformPathUtils.stripProject(projectAndUniformPath)).getType()
			);
			// readMetricSchema declares the checked StorageException, which a plain
			// Map.computeIfAbsent function could not throw.
			schemas.add(CollectionUtils.computeIfAbsentWithException(schemasByKey, key, this::readMetricSchema));
		}
		return schemas;
	}

	/**
	 * Reads the current schema for the key's path type from the key's own project storage, not the
	 * primary project's.
	 */
	private MetricDirectorySchema readMetricSchema(SchemaKey key) throws StorageException {
		return MetricRetrievalStrategyFactory
				.getStrategy(
						key.uniformPathType(),
						getProjectStorageSystem(key.projectId()),
						getGlobalStorageSystem(),
						getUser()
				)
				.getMetricDirectorySchema();
	}

	/**
	 * Loads each path's history from its own project's storage into a map keyed by timestamp, in
	 * path order. As a side effect it adds every timestamp to allTimestamps.
	 */
	private List<Map<Long, MetricTrendEntry>> getMetricHistories(MetricHistoryServiceQueryOptions parameters,
																 List<String> projectAndUniformPaths,
																 Set<Long> allTimestamps)
			throws StorageException, BadRequestException {
		List<Map<Long, MetricTrendEntry>> metricHistories = new ArrayList<>();
		for (String projectAndUniformPath : projectAndUniformPaths) {
			Map<Long, MetricTrendEntry> metricHistoryAsMap = new HashMap<>();
			List<MetricTrendEntry> metricHistory = MetricHistoryService.getMetricHistory(
					parameters,
					UniformPathCompatibilityUtil.convert(UniformPathUtils.stripProject(projectAndUniformPath)),
					getProjectStorageSystem(new PublicProjectId(UniformPathUtils.extractProject(projectAndUniformPath))),
					getGlobalStorageSystem(),
					getUser()
			);
			for (MetricTrendEntry entry : metricHistory) {
				// If one path's history repeats a timestamp, the later entry replaces the earlier
				// one in the map.
				metricHistoryAsMap.put(entry.getTimestamp(), entry);
				allTimestamps.add(entry.getTimestamp());
			}
			metricHistories.add(metricHistoryAsMap);
		}
		return metricHistories;
	}

	/**
	 * Writes a header of Timestamp plus each metric's schema name, then one row per history entry
	 * in the order the history service returns them.
	 */
	private void appendSinglePathMetricHistory(MetricHistoryServiceQueryOptions parameters, UniformPath uniformPath,
											   List<Integer> metricIndexes, CsvListWriter csvListWriter)
			throws StorageException, BadRequestException, IOException {
		MetricDirectorySchema metricDirectorySchema =
				MetricRetrievalStrategyFactory
						.getStrategy(uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(),
								getUser())
						.getMetricDirectorySchema();
		List<String> headers = new ArrayList<>();
		headers.add("Timestamp");
		// getEntry validates each index in this loop, so an out-of-range index throws before the
		// header is written.
		for (Integer metricIndex : metricIndexes) {
			headers.add(getEntry(metricDirectorySchema, metricIndex).getName());
		}

		csvListWriter.writeHeader(headers.toArray(new String[0]));

		List<MetricTrendEntry> metricHistory =
				MetricHistoryService.getMetricHistory(parameters, uniformPath, getProjectStorageSystem(),
						getGlobalStorageSystem(), getUser());
		for (MetricTrendEntry entry : metricHistory) {
			List<Object> result = new ArrayList<>();
			result.add(entry.getTimestamp());

			for (Integer metricIndex : metricIndexes) {
				// The indexes refer to the current schema of the primary path read above.
				result.add(entry.getValue()[metricIndex]);
			}

			csvListWriter.write(result);
		}
	}

	/**
	 * Turns an index outside 0 to size minus 1 into a BadRequestException naming it, for example
	 * index 7 on a five-entry schema.
	 */
	private static MetricDirectorySchemaEntry getEntry(MetricDirectorySchema schema, int metricIndex) {
		if (metricIndex >= 0 && metricIndex < schema.size()) {
			return schema.getEntry(metricIndex);
		} else {
			throw new BadRequestException("The metric index " + metricIndex + " is out of range");
		}
	}

	/**
	 * Being a record, equal project id and path type give equal keys, which the schema cache map
	 * relies on.
	 */
	private record SchemaKey(PublicProjectId projectId, UniformPath.EType uniformPathType) {
	}
}
