/*
 * Builds a CSV download of performance aggregates for the projects the base class opens indexes
 * for. Each aggregate row holds its project, state, trigger and execution count, then sum,
 * average, minimum and maximum for each metric. After these come name and statistics pairs, one
 * pair per section the aggregate records. Millisecond values are divided by 1000 to give seconds
 * and byte values by one mebibyte to give MB. The CSV builder is public and static, so it can turn
 * any list of project and index pairs into the same format.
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

import java.util.IntSummaryStatistics;
import java.util.LongSummaryStatistics;
import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.ByteUnit;

/**
 * Allows downloading of a CSV file from where the detailed performance metrics of all triggers collected from the
 * applied projects can be obtained.
 */
@Path("api/system/performance/debug/trigger/aggregate.csv")
public class PerformanceAggregateDownloadService extends PerformanceDataDownloadServiceBase {

	/** Report aggregate states for all applied triggers. */
	@GET
	@Produces("text/csv")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get aggregated trigger performance metrics", description = "Allows downloading the performance "
			+ "aggregate data report as CSV.", tags = "Debugging")
	public Response getAggregatedTriggerPerformanceMetrics() throws StorageException {
		// The indexes are opened here and passed in, so building the CSV needs no instance state.
		Object entity = createCsvContent(openPerformanceIndexes());
		// The CSV string is sent as a file download with a fixed file name.
		return ResponseUtils.getFileDownloadResponse(entity, MoreMediaTypes.TEXT_CSV_TYPE,
				"performance-trigger-aggregate.csv");
	}

	/** Creates the CSV string from the given indexes. */
	public static String createCsvContent(PairList<PublicProjectId, PerformanceIndexBase> performanceIndexes)
			throws StorageException {
		StringBuilder builder = new StringBuilder();

		// header
		builder.append("Project;State;Trigger;Count;");
		// Each call adds four columns (sum, average, minimum, maximum) in the same order
		// appendStatistics writes its values, which keeps headers and values aligned.
		appendLongRangeHeader(builder, "Trigger Runtime (sec)");
		appendLongRangeHeader(builder, "Aggregated Wall Time (sec)");
		appendLongRangeHeader(builder, "Parallelism");
		appendLongRangeHeader(builder, "Storage Calls");
		appendLongRangeHeader(builder, "Storage Time (sec)");
		appendLongRangeHeader(builder, "Memory (MB)");
		// The header names a single section group, while each row repeats the name and statistics
		// pair once for every section its aggregate has.
		builder.append("Section Name;");
		appendLongRangeHeader(builder, "Section Time (sec)");
		builder.append("\n");

		// content
		for (Pair<PublicProjectId, PerformanceIndexBase> projectWithIndex : performanceIndexes) {
			PublicProjectId projectId = projectWithIndex.getFirst();
			PerformanceIndexBase index = projectWithIndex.getSecond();
			// One row is written for each aggregate in each index, each row starting with its
			// project ID.
			for (PerformanceAggregateEntry aggregate : index.getAllAggregates()) {
				builder.append(projectId).append(";");
				appendPerformanceAggregate(builder, aggregate);
				builder.append("\n");
			}
		}

		return builder.toString();
	}

	/** Appends all applied statistics on the build state and trigger on a new line to the builder. */
	private static void appendPerformanceAggregate(StringBuilder builder, PerformanceAggregateEntry aggregate) {
		builder.append(aggregate.getState()).append(";");
		builder.append(aggregate.getTrigger()).append(";");

		// The execution count is the divisor for every average in the row, including the section
		// averages.
		long count = aggregate.getExecutionCount();
		builder.append(count).append(";");
		appendStatistics(builder, aggregate.getTriggerRuntimeMillis(), count, 1000);
		appendStatistics(builder, aggregate.getAggregatedWallTimeMillis(), count, 1000);
		// Parallelism and storage calls are plain counts, so a divider of 1 leaves them unscaled
		// apart from turning them into doubles.
		appendStatistics(builder, aggregate.getTriggerParallelism(), count, 1);
		appendStatistics(builder, aggregate.getStorageCalls(), count, 1);
		appendStatistics(builder, aggregate.getStorageTimeMillis(), count, 1000);
		// The divider is the number of bytes in one mebibyte, 1048576, so a sum of 2097152 bytes
		// is written as 2.0.
		appendStatistics(builder, aggregate.getMaxMemoryBytes(), count, (int) ByteUnit.MEBIBYTES.toBytes(1));

		// section times by section name
		for (Map.Entry<String, LongSummaryStatistics> entry : aggregate.getSectionTimeMillis()) {
			// Each section name is written before its own four values, so rows with more sections
			// have more columns.
			builder.append(entry.getKey()).append(";");
			appendStatistics(builder, entry.getValue(), count, 1000);
		}
	}

	/** Appends the headers for a {@link LongSummaryStatistics} to the builder. */
	private static void appendLongRangeHeader(StringBuilder builder, String name) {
		builder.append("Sum: ").append(name).append(";");
		builder.append("Avg: ").append(name).append(";");
		builder.append("Min: ").append(name).append(";");
		builder.append("Max: ").append(name).append(";");
	}

	/**
	 * Appends the given statistics.
	 *
	 * @param divider
	 *            used to transform given sum, min and max values to appropriate values.
	 */
	private static void appendStatistics(StringBuilder builder, LongSummaryStatistics statistics, long count,
										 double divider) {
		// LongSummaryStatistics and IntSummaryStatistics share no common type, so both overloads
		// pass their sum, min and max on to the long-based method below.
		appendStatistics(builder, count, divider, statistics.getSum(), statistics.getMin(), statistics.getMax());
	}

	/** Version of {@link #appendStatistics(StringBuilder, LongSummaryStatistics, long, double)} for {@link IntSummaryStatistics}. */
	private static void appendStatistics(StringBuilder builder, IntSummaryStatistics statistics, long count,
			double divider) {
		// The int statistics are widened to long here, so the shared method handles both kinds
		// alike.
		appendStatistics(builder, count, divider, statistics.getSum(), statistics.getMin(), statistics.getMax());
	}

	/**
	 * Writes the sum, average, minimum and maximum, each divided by the divider. With sum 5000 ms,
	 * count 2 and divider 1000 the output is 5.0;2.5;min;max with min and max also divided by
	 * 1000.
	 */
	private static void appendStatistics(StringBuilder builder, long count, double divider, long sum, long min,
			long max) {
		builder.append(sum / divider).append(";");
		// With no executions the average is written as "-", so no NaN or infinite value appears in
		// that column.
		if (count == 0) {
			builder.append("-").append(";");
		} else {
			// The sum is cast to double before dividing, so the average keeps its fraction instead
			// of being cut off by long division.
			builder.append(((double) sum) / count / divider).append(";");
		}
		builder.append(min / divider).append(";");
		builder.append(max / divider).append(";");
	}

}
