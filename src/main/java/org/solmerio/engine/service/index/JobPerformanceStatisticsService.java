/*
 * Builds a semicolon-separated CSV of job timing and input-size statistics from the worker logs of
 * every visible project. Each log entry is grouped under a key built from the requested separation
 * criteria, and its running time and input delta size are appended to two list maps under that
 * key. createResult then writes one row per key, sorted. Each row holds the count, the total time,
 * and min, max, mean and median for both time and input size. The two maps are instance fields
 * that the insert methods fill and createResult reads, so insertion must finish before the result
 * is built.
 */
package org.solmerio.engine.service.index;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.logging.LogServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.math.EAggregationStrategy;
import org.solmerio.lib.commons.math.MathUtils;

/** Service to collect statistics on job performance. */
@Path("api/debug/job-performance.csv")
public class JobPerformanceStatisticsService extends ApiBase {

	/** Name of the separation parameter. */
	public static final String SEPARATION_PARAMETER = "separation";

	/** CSV file separator. */
	private static final String SEPARATOR = ";";

	/** All calculated aggregation strategies. */
	private static final EAggregationStrategy[] AGGREGATION_STRATEGIES = {
			EAggregationStrategy.MIN, EAggregationStrategy.MAX,
			EAggregationStrategy.MEAN, EAggregationStrategy.MEDIAN };

	/** The collected running time per segment. Unit: seconds. */
	private final ListMap<String, Double> runningTimes = new ListMap<>();

	/** The input size for each segment. */
	private final ListMap<String, Integer> inputDeltaSizes = new ListMap<>();

	/** Returns the collected statistics as CSV. */
	@GET
	@Produces("text/csv")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get job performance statictics", description = "Returns statistics on job execution performance.", responses = @ApiResponse(responseCode = "404", description = "Could not find the relevant project logs."), tags = "Debugging")
	public String getJobPerfomanceStatistics(
			@Parameter(description = "List of separation criterion. For example, a value of PROJECT will cause statistics in different projects to be reported separately.") @QueryParam(SEPARATION_PARAMETER) List<ESeparationCriterion> separationCriteria)
			throws StorageException {
		// Loops over visible projects, fetching each project's worker log index from its storage
		// system.
		for (ProjectInfo project : getPermissions().getVisibleProjects(false,
				true)) {
			ProjectWorkerLogIndex logIndex = LogServiceUtils
					.getProjectWorkerLogIndex(getProjectStorageSystem(project));

			// Every log level is read over the range 0 to Long.MAX_VALUE, so entries from all
			// levels go into the same statistics.
			for (LogIndexBase.EIndexLogLevel level : LogIndexBase.EIndexLogLevel.values()) {
				insertEntries(
						logIndex.getEntries(level, 0, Long.MAX_VALUE),
						separationCriteria);
			}
		}
		return createResult();

	}

	/** Inserts multiple entries. */
	private void insertEntries(List<ShortWorkerLog> entries,
			List<ESeparationCriterion> separationCriteria) {
		for (ShortWorkerLog entry : entries) {
			insertEntry(entry, separationCriteria);
		}
	}

	/** Inserts a single entry into the statistics. */
	private void insertEntry(ShortWorkerLog entry,
			List<ESeparationCriterion> separationCriteria) {
		// The key joins the criterion values with ':' in the order given, e.g. [PROJECT, WORKER]
		// gives "projectId:workerId". With no criteria every entry falls under the empty key.
		StringBuilder nameBuilder = new StringBuilder();
		for (ESeparationCriterion separationCriterion : separationCriteria) {
			// The separator is added only between values, never before the first.
			if (nameBuilder.length() > 0) {
				nameBuilder.append(":");
			}
			nameBuilder.append(separationCriterion.extractValue(entry));
		}
		String name = nameBuilder.toString();
		// Start and finish are divided by 1000 to get seconds, e.g. start 1000 and finish 3500
		// record 2.5.
		runningTimes.add(name,
				(entry.getFinishTime() - entry.getStartTime()) / 1000.0);
		// Every entry adds to both maps under the same key, so each key in runningTimes has an
		// input-size list of equal length.
		inputDeltaSizes.add(name, entry.getInputDeltaSize());
	}

	/** Creates the final CSV file by printing all the gathered values. */
	private String createResult() {
		// Header row: NAME;FREQUENCY;OVERALL_TIME, then MIN/MAX/MEAN/MEDIAN_TIME, then the same
		// four with _INPUT_SIZE.
		StringBuilder builder = new StringBuilder();
		builder.append("NAME");
		builder.append(SEPARATOR);
		builder.append("FREQUENCY");
		builder.append(SEPARATOR);
		builder.append("OVERALL_TIME");
		appendHeadings(builder, "TIME");
		appendHeadings(builder, "INPUT_SIZE");
		builder.append("\n");

		// Rows are ordered by sorted key so output is stable regardless of insertion order.
		for (String key : CollectionUtils.sort(runningTimes.getKeys())) {
			builder.append(key);
			builder.append(SEPARATOR);
			// Despite its name, this list holds the running times in seconds for the key.
			List<Double> runningSizes = runningTimes.getCollection(key);
			builder.append(runningSizes.size());
			builder.append(SEPARATOR);
			// OVERALL_TIME is the plain sum of those times, e.g. 2.5 and 1.5 give 4.0.
			builder.append(MathUtils.sum(runningSizes));
			appendStatistics(builder, runningSizes);
			// Uses the same key, relying on insertEntry having filled both maps together.
			appendStatistics(builder, inputDeltaSizes.getCollection(key));
			builder.append("\n");
		}

		return builder.toString();
	}

	/** Appends an aggregation strategy. */
	private static void appendHeadings(StringBuilder builder,
			String attributeName) {
		// Iterates the same array as appendStatistics, which keeps each heading aligned with its
		// value column.
		for (EAggregationStrategy aggregationStrategy : AGGREGATION_STRATEGIES) {
			builder.append(SEPARATOR);
			builder.append(aggregationStrategy.name() + "_" + attributeName);
		}
	}

	/** Appends all values of a set of numbers. Uses all aggregation strategies. */
	private static void appendStatistics(StringBuilder builder,
			List<? extends Number> values) {
		// Every value is preceded by the separator, matching the leading separator of each
		// heading.
		for (EAggregationStrategy aggregationStrategy : AGGREGATION_STRATEGIES) {
			builder.append(SEPARATOR);
			builder.append(aggregationStrategy.getAggregator().aggregate(
					values));
		}
	}

	/** Criterion by which the statistics can be separated. */
	public enum ESeparationCriterion {

		/** Separates by the analyzed commit. */
		COMMIT {
			@Override
			public String extractValue(ShortWorkerLog entry) {
				// Entries without an analyzed commit get an empty value rather than "null".
				CommitDescriptor commit = entry.getAnalyzedCommit();
				if (commit != null) {
					return commit.toString();
				}
				return "";
			}
		},

		/** Separates by the job trigger. */
		TRIGGER {
			@Override
			public String extractValue(ShortWorkerLog entry) {
				// Returned unchanged, so a null trigger name is appended as "null" by
				// StringBuilder.
				return entry.getTriggerName();
			}
		},

		/** Separates by the analyzed project. */
		PROJECT {
			@Override
			public String extractValue(ShortWorkerLog entry) {
				// Entries without a project id get an empty value.
				IProjectId project = entry.getProjectId();
				if (project != null) {
					return project.toString();
				}
				return "";
			}
		},

		/** Separates by used worker. */
		WORKER {
			@Override
			public String extractValue(ShortWorkerLog entry) {
				// Returned unchanged; a null worker id also shows as "null" in the key.
				return entry.getWorkerId();
			}
		};

		/** Extracts the separation value from the given entry. */
		public abstract String extractValue(ShortWorkerLog entry);

	}
}
