/*
 * Builds a semicolon-separated CSV of aggregated store operation statistics across the performance
 * indexes returned by the inherited openPerformanceIndexes, and serves it as
 * performance-store-details.csv. createCsvContent writes the header through addCsvHeader, then one
 * row per store name within each aggregate of each index. Each row holds the identifying columns,
 * then five totals summed over all operations by addSummaries and getSum, then five values for
 * each EStoreOperation constant from addStatisticsPerOperation. Header and rows line up only
 * because both iterate EStoreOperation.values() in the same order and the two static lists below
 * match in length and order.
 */
package com.melnevo.service.system.performance.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.core.runtime.api.performance.PerformanceAggregateEntry;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;
import org.solmerio.lib.commons.collections.PairList;

/**
 * API to download the aggregated store performance data of all performance indexes as CSV.
 */
@Path("api/system/performance/debug/store-details.csv")
public class PerformanceStoreService extends PerformanceDataDownloadServiceBase {

	/**
	 * Column labels for the five statistics. The array length also sets how many zero cells stand
	 * in for an operation without statistics, so it must stay in step with
	 * STATISTIC_RETRIEVERS_MAPPINGS.
	 */
	private static final String[] HEADING_TYPES_PER_OPERATION = { "Operations", "Time Ms", "Keys", "Key Bytes",
			"Value Bytes" };

	/**
	 * Extractors in the same order as HEADING_TYPES_PER_OPERATION; the header labels, the totals
	 * and the per-operation cells all follow this order.
	 */
	private static final List<ToLongFunction<? super StoreOperationStatistics>> STATISTIC_RETRIEVERS_MAPPINGS = Arrays
			.asList(StoreOperationStatistics::getNumberOfOperations, StoreOperationStatistics::getOperationDurationMs,
					StoreOperationStatistics::getKeysInOperation, StoreOperationStatistics::getKeyBytesRead,
					StoreOperationStatistics::getValueBytesRead);

	@GET
	@Produces("text/csv")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get aggregated store performance metrics", description = "Allows downloading "
			+ "the store performance aggregate data as CSV.", tags = "Debugging")
	public Response getStorePerformanceDetails() throws StorageException {
		Object entity = createCsvContent(openPerformanceIndexes());
		return ResponseUtils.getFileDownloadResponse(entity, MoreMediaTypes.TEXT_CSV_TYPE,
				"performance-store-details.csv");
	}

	private static String createCsvContent(PairList<PublicProjectId, PerformanceIndexBase> performanceIndexes)
			throws StorageException {

		StringBuilder builder = new StringBuilder();
		addCsvHeader(builder);
		for (int i = 0; i < performanceIndexes.size(); i++) {
			for (PerformanceAggregateEntry aggregate : performanceIndexes.getSecond(i).getAllAggregates()) {
				Map<String, Map<EStoreOperation, StoreOperationStatistics>> storageOperationStatistics = aggregate
						.getStorageOperationStatistics();
				// An aggregate without store statistics contributes no rows at all.
				if (storageOperationStatistics == null) {
					continue;
				}
				for (Map.Entry<String, Map<EStoreOperation, StoreOperationStatistics>> statisticEntry : storageOperationStatistics
						.entrySet()) {
					// The first column takes the project id from the index pair list, not from the
					// aggregate.
					builder.append(performanceIndexes.getFirst(i)).append(";");
					builder.append(aggregate.getState()).append(";");
					builder.append(aggregate.getTrigger()).append(";");
					builder.append(aggregate.getExecutionCount()).append(";");
					builder.append(statisticEntry.getKey()).append(";");

					Map<EStoreOperation, StoreOperationStatistics> statsByOperation = statisticEntry.getValue();

					// The per-operation block is built in its own builder first but appended after
					// the totals, which keeps the totals-before-operations order of the header.
					StringBuilder statisticsPerOperation = addStatisticsPerOperation(statsByOperation);
					addSummaries(builder, statsByOperation);
					builder.append(statisticsPerOperation);
					builder.append("\n");
				}
			}
		}
		return builder.toString();
	}

	private static void addSummaries(StringBuilder builder,
									 Map<EStoreOperation, StoreOperationStatistics> statsByOperation) {
		for (ToLongFunction<? super StoreOperationStatistics> mapper : STATISTIC_RETRIEVERS_MAPPINGS) {
			builder.append(getSum(statsByOperation, mapper)).append(";");
		}
	}

	private static StringBuilder addStatisticsPerOperation
			(Map<EStoreOperation, StoreOperationStatistics> statsByOperation) {

		StringBuilder subBuilder = new StringBuilder();
		for (EStoreOperation operation : EStoreOperation.values()) {
			StoreOperationStatistics stats = statsByOperation.get(operation);
			if (stats != null) {
				for (ToLongFunction<? super StoreOperationStatistics> mapper : STATISTIC_RETRIEVERS_MAPPINGS) {
					subBuilder.append(mapper.applyAsLong(stats)).append(";");
				}
			} else {
				// fill up with 0s
				for (int h = 0; h < HEADING_TYPES_PER_OPERATION.length; h++) {
					// A missing operation still gets one 0 cell per heading, five in all, so every
					// later column keeps its position.
					subBuilder.append("0").append(";");
				}
			}
		}
		return subBuilder;
	}

	private static void addCsvHeader(StringBuilder builder) {
		builder.append("Project;State;Trigger;Trigger Executions;Store;");

		for (String heading : HEADING_TYPES_PER_OPERATION) {
			builder.append("Total ").append(heading).append(";");
		}

		for (EStoreOperation operation : EStoreOperation.values()) {
			for (String heading : HEADING_TYPES_PER_OPERATION) {
				builder.append(heading).append(" (").append(operation)
						.append(");");
			}
		}
		builder.append("\n");
	}

	/**
	 * Sums one statistic over every operation present in the map. For example, entries with 3 and
	 * 4 operations give a total of 7, and an empty map yields 0.
	 */
	private static long getSum(Map<EStoreOperation, StoreOperationStatistics> statsByOperation,
							   ToLongFunction<? super StoreOperationStatistics> mapper) {
		return statsByOperation.values().stream().mapToLong(mapper).sum();
	}
}
