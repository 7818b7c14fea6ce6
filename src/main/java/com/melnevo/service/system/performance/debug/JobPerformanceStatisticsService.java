package com.melnevo.service.system.performance.debug;

import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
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

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.math.EAggregationStrategy;
import org.solmerio.lib.commons.math.MathUtils;

/**
 * Allows downloading of a CSV file from where the average running times of all job types can be obtained.
 */
@Path("api/system/performance/debug/job-performance.csv")
public class JobPerformanceStatisticsService extends ApiBase {

	/** Request parameter name for the type of separation of tasks. */
	public static final String SEPARATION_PARAMETER = "separation";

	/**
	 * Column separator for the CSV. Values are written unescaped, so a value containing ';' shifts
	 * the columns.
	 */
	private static final String SEPARATOR = ";";

	/**
	 * The order here defines the order of both the heading columns and the value columns, so both
	 * stay aligned.
	 */
	private static final EAggregationStrategy[] AGGREGATION_STRATEGIES = {EAggregationStrategy.MIN,
			EAggregationStrategy.MAX, EAggregationStrategy.MEAN, EAggregationStrategy.MEDIAN};

	/**
	 * Instance state accumulates across the whole request. That state only gives correct
	 * per-request output if each request gets a fresh instance.
	 */
	final private ListMap<String, Double> runningTimes = new ListMap<>();

	final private ListMap<String, Integer> inputDeltaSizes = new ListMap<>();

	/**
	 * How tasks should be separated.
	 */
	public enum ESeparationCriterion {
		/** Separate by commit. */
		COMMIT {
			@Override
			public String extractValue(ShortWorkerLog entry) {
				CommitDescriptor commit = entry.getAnalyzedCommit();
				if (commit != null) {
					return commit.toString();
				}

				// A missing commit maps to an empty group name part, so all entries without a
				// commit are grouped together.
				return "";
			}
		},
		/** Separate by trigger. */
		TRIGGER {
			@Override
			public String extractValue(ShortWorkerLog entry) {
				return entry.getTriggerId().getName();
			}
		},
		/** Separate by project. */
		PROJECT {
			@Override
			public String extractValue(ShortWorkerLog entry) {
				IProjectId project = entry.getProjectId();
				if (project != null) {
					return project.toString();
				}

				return "";
			}
		},
		/** Separate by worker. */
		WORKER {
			@Override
			public String extractValue(ShortWorkerLog entry) {
				return entry.getWorkerId();
			}
		};

		/** Extracts the value to report. */
		public abstract String extractValue(ShortWorkerLog entry);
	}

	/** Report the average running time and input delta for all applied trigger types. */
	@GET
	@Produces("text/csv")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get job performance statictics", description = "Returns statistics on job execution performance.", responses = @ApiResponse(
			responseCode = "404", description = "Could not find the relevant project logs."),
			tags = "Debugging")
	public String getJobPerfomanceStatistics(
			@Parameter(description = "List of separation criterion. For example, a value of PROJECT will cause "
					+ "statistics in different projects to be reported separately.") @QueryParam(
					SEPARATION_PARAMETER) List<ESeparationCriterion> separationCriteria)
			throws StorageException {
		// Walks every visible project and every log level, so all worker log entries end up in the
		// statistics.
		for (ProjectInfo project : getPermissions().getVisibleProjects(false, true)) {
			ProjectWorkerLogIndex logIndex = LogServiceUtils.getProjectWorkerLogIndex(getProjectStorageSystem(project));

			for (LogIndexBase.EIndexLogLevel level : LogIndexBase.EIndexLogLevel.values()) {
				insertEntries(logIndex.getEntries(level, 0, Long.MAX_VALUE), separationCriteria);
			}
		}

		return createResult();
	}

	/**
	 * Inserts all values into a {@link ListMap}; grouped by the applied {@link ESeparationCriterion}.
	 */
	private void insertEntries(List<ShortWorkerLog> entries, List<ESeparationCriterion> separationCriteria) {
		for (ShortWorkerLog entry : entries) {
			insertEntry(entry, separationCriteria);
		}
	}

	/** Inserts the values of a {@link ShortWorkerLog} into a {@link ListMap} based on the given criterion. */
	private void insertEntry(ShortWorkerLog entry, List<ESeparationCriterion> separationCriteria) {
		// The group name joins the criterion values with ':'. Example: PROJECT and WORKER give
		// "p1:w3". An empty criteria list puts everything in the group "".
		StringBuilder nameBuilder = new StringBuilder();
		for (ESeparationCriterion separationCriterion : separationCriteria) {
			if (nameBuilder.length() > 0) {
				nameBuilder.append(":");
			}
			nameBuilder.append(separationCriterion.extractValue(entry));
		}
		String name = nameBuilder.toString();

		// Running time in seconds from millisecond timestamps. Example: 2500 ms gives 2.5.
		runningTimes.add(name, (entry.getFinishTime() - entry.getStartTime()) / 1000d);
		inputDeltaSizes.add(name, entry.getInputDeltaSize());
	}

	/**
	 * Creates the result string from the collected running times and input delta sizes.
	 */
	private String createResult() {
		StringBuilder builder = new StringBuilder();

		// header
		builder.append("NAME");
		builder.append(SEPARATOR);
		builder.append("FREQUENCY");
		builder.append(SEPARATOR);
		builder.append("OVERALL_TIME");
		appendHeadings(builder, "TIME");
		appendHeadings(builder, "INPUT_SIZE");

		builder.append("\n");

		// content
		for (String key : CollectionUtils.sort(runningTimes.getKeys())) {
			builder.append(key);
			builder.append(SEPARATOR);

			// Despite the name, this holds running times in seconds. Its size is the FREQUENCY
			// column and its sum is OVERALL_TIME.
			List<Double> runningSizes = runningTimes.getCollection(key);
			builder.append(runningSizes.size());
			builder.append(SEPARATOR);
			builder.append(MathUtils.sum(runningSizes));

			appendStatistics(builder, runningSizes);
			// Both maps receive a value for every entry, so every running-time key also has input
			// sizes.
			appendStatistics(builder, inputDeltaSizes.getCollection(key));

			builder.append("\n");
		}

		return builder.toString();
	}

	/** Appends the headings for the table. */
	private static void appendHeadings(StringBuilder builder, String attributeName) {
		for (EAggregationStrategy aggregationStrategy : AGGREGATION_STRATEGIES) {
			builder.append(SEPARATOR);
			builder.append(aggregationStrategy.name() + "_" + attributeName);
		}
	}

	/** Appends run statistics to the given builder based on the given values. */
	private static void appendStatistics(StringBuilder builder, List<? extends Number> values) {
		for (EAggregationStrategy aggregationStrategy : AGGREGATION_STRATEGIES) {
			builder.append(SEPARATOR);
			builder.append(aggregationStrategy.getAggregator().aggregate(values));
		}
	}

}
