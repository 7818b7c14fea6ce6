/*
 * Serves per-day AI usage chart data for a time frame. Each day is read from the aggregated index,
 * or aggregated from the detailed index when no stored value exists. It is then cut down to
 * visible projects, filtered by the query parameters and summed into buckets per group label. One
 * facets collector is shared across all days, so the returned facets span the whole visible frame,
 * including values the filters drop. Grouping, filtering and facets all pass empty usernames,
 * projects and task details through orNone, so filter values and group labels use the same text.
 */
package com.melnevo.service.ai.usage;

import com.melnevo.core.ai.usage.AggregatedAiUsageIndex;
import com.melnevo.core.ai.usage.AiUsageAggregateEntry;
import com.melnevo.core.ai.usage.AiUsageCriteria;
import com.melnevo.core.ai.usage.DailyAiUsage;
import com.melnevo.core.ai.usage.DetailedAiUsageIndex;
import com.melnevo.core.ai.usage.EAiUsageCriterion;
import org.solmerio.engine.index.util.ProjectUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** REST service for AI usage statistics. */
@Path("api/ai/usage")
@NullMarked
public class AiUsageService extends ApiBase {

	/**
	 * Caps the span from start date to end date; since both ends are inclusive, one request covers
	 * at most 401 days.
	 */
	private static final int MAX_DAYS = 400;

	/** Returns per-day AI usage for the given time frame, aggregated per {@code groupBy}. */
	@GET
	@Path("chart-data")
	@Operation(summary = "AI usage chart data", description = "Returns per-day AI usage for the given time frame, " +
			"filtered by the given criteria and grouped by the given criterion, plus the criteria values available " +
			"in the time frame. Usage that is not attributed to a project is not reported.", tags = "AI")
	@RequiresNoPermission(description = "Only projects visible to the user are considered.")
	public AiUsageChartData getAiUsageChartData(
			@QueryParam("start") @Parameter(description = "Start of the time frame in epoch milliseconds (inclusive).") long start,
			@QueryParam("end") @Parameter(description = "End of the time frame in epoch milliseconds (inclusive).") long end,
			@QueryParam("group-by") @Parameter(description =
					"Criterion to subdivide each day's usage by. If omitted, each day is reported as a single " +
							"total.") @Nullable EAiUsageCriterion groupBy,
			@BeanParam Filters filters)
			throws StorageException {
		AggregatedAiUsageIndex aggregatedIndex = openGlobalIndex(AggregatedAiUsageIndex.class);
		DetailedAiUsageIndex detailedIndex = openGlobalIndex(DetailedAiUsageIndex.class);

		// Both bounds become dates in the server's default time zone, so where a day starts and
		// ends depends on the host's zone setting.
		LocalDate endDate = Instant.ofEpochMilli(end).atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate startDate = Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault()).toLocalDate();
		// A start more than 400 days before the end is moved forward; for example, a start 500
		// days before the end is clamped to 400 days before it. If start lies after end, the loop
		// below runs zero times and no days are returned.
		if (startDate.isBefore(endDate.minusDays(MAX_DAYS))) {
			startDate = endDate.minusDays(MAX_DAYS);
		}
		// Visible projects are expanded to all their public ids as strings, because entries carry
		// the project as a string and are matched by plain set membership.
		Set<String> visibleProjects =
				CollectionUtils.mapToSet(ProjectUtils.resolveToAllPublicIds(getPermissions().getVisibleProjects()),
						ProjectIdBase::toString);
		AiUsageFacets.AIUsageFacetsCollector facetsCollector = new AiUsageFacets.AIUsageFacetsCollector();
		List<AiUsageDayEntry> days = new ArrayList<>();
		for (LocalDate date = startDate; !date.isAfter(endDate); date = date.plusDays(1)) {
			DailyAiUsage usage = aggregatedIndex.get(date);
			if (usage == null) {
				// No aggregated usage is stored for this day, so aggregate the detailed entries on the fly.
				usage = detailedIndex.aggregateDay(date);
			}
			// Visibility is applied before the day is built, so values from hidden projects reach
			// neither the buckets nor the facets.
			days.add(buildDayEntry(date, selectVisibleEntries(usage, visibleProjects), groupBy, filters,
					facetsCollector));
		}
		return new AiUsageChartData(days, facetsCollector.build());
	}

	/** Drops the entries attributed to projects the user is not allowed to see. */
	private static List<AiUsageAggregateEntry> selectVisibleEntries(DailyAiUsage usage, Set<String> visibleProjects) {
		// An entry is kept only if its raw project string is in the visible set; the none label is
		// not applied at this step.
		return CollectionUtils.filter(usage.entries(),
				entry -> visibleProjects.contains(entry.criteria().project()));
	}

	private static AiUsageDayEntry buildDayEntry(LocalDate date, List<AiUsageAggregateEntry> entries,
												 @Nullable EAiUsageCriterion groupBy, Filters filters,
												 AiUsageFacets.AIUsageFacetsCollector facetsCollector) {
		// One aggregator per group label; the map's insertion order does not reach the output,
		// because the built buckets are sorted afterwards.
		Map<String, AiUsageBucket.AiUsageBucketAggregator> bucketsByGroup = new LinkedHashMap<>();
		for (AiUsageAggregateEntry entry : entries) {
			// The facets cover the whole (visible) time frame, hence entries are collected even if they are
			// filtered out and do not end up inside a bucket.
			facetsCollector.addFrom(entry.criteria());
			if (!filters.isContained(entry.criteria())) {
				continue;
			}
			String group = determineGroup(entry.criteria(), groupBy);
			// With no group-by, every kept entry lands in the single Total bucket; for example,
			// entries with 10 and 5 output tokens yield one bucket with 15.
			bucketsByGroup.computeIfAbsent(group, s -> new AiUsageBucket.AiUsageBucketAggregator(group))
					.add(entry);
		}
		// A date with no matching entries still gets an entry with an empty bucket list, so the
		// days list has exactly one element per date in the range.
		return new AiUsageDayEntry(date.toString(), bucketsByGroup.values().stream()
				.map(AiUsageBucket.AiUsageBucketAggregator::build)
				.sorted()
				.toList());
	}

	/** Picks the group label an entry belongs to for the given criterion. */
	private static String determineGroup(AiUsageCriteria criteria, @Nullable EAiUsageCriterion groupBy) {
		// The explicit null case is required for a switch on a nullable enum; without it, an
		// omitted group-by parameter would raise a NullPointerException instead of mapping to
		// Total.
		return switch (groupBy) {
			case null -> TOTAL_GROUP;
			case USERNAME -> orNone(criteria.username());
			case PROJECT -> orNone(criteria.project());
			case MODEL -> criteria.model();
			case TASK -> criteria.task().name();
			case TASK_DETAILS -> orNone(criteria.taskDetails());
		};
	}

	private static final String NONE_VALUE = "(none)";
	private static final String TOTAL_GROUP = "Total";

	/** Displays the given value as {@link #NONE_VALUE} if it is empty. */
	public static String orNone(@Nullable String value) {
		return StringUtils.isEmptyOrElse(value, NONE_VALUE);
	}

	/** Optional criteria values; a field matches all entries if it is empty. */
	private static final class Filters {

		/**
		 * JAX-RS injects an empty set when a query parameter is absent, and isContained treats an
		 * empty set as no restriction for that dimension.
		 */
		@QueryParam("username")
		@Parameter(description = "If non-empty, keeps only usage for these usernames. " +
				"Use \"" +
				NONE_VALUE +
				"\" to match usage not attributable to a user.")
		private Set<String> usernames;
		@QueryParam("project")
		@Parameter(description = "If non-empty, keeps only usage for these project ids.")
		private Set<String> projects;
		@QueryParam("model")
		@Parameter(description = "If non-empty, keeps only usage for these model names.")
		private Set<String> models;
		@QueryParam("task")
		@Parameter(description = "If non-empty, keeps only usage for these task names.")
		private Set<String> tasks;
		@QueryParam("task-details")
		@Parameter(description = "If non-empty, keeps only usage for these task-detail values. " +
				"Use \"" +
				NONE_VALUE +
				"\" to match usage without task details.")
		private Set<String> taskDetails;

		/** Whether all dimension values match the respective, non-empty filter. */
		public boolean isContained(AiUsageCriteria criteria) {
			// All five checks must pass. Values are normalised with orNone exactly as in
			// determineGroup, so for example username=(none) keeps the entries whose username is
			// empty.
			if (!usernames.isEmpty() && !usernames.contains(orNone(criteria.username()))) {
				return false;
			}
			if (!projects.isEmpty() && !projects.contains(orNone(criteria.project()))) {
				return false;
			}
			if (!models.isEmpty() && !models.contains(criteria.model())) {
				return false;
			}
			if (!tasks.isEmpty() && !tasks.contains(criteria.task().name())) {
				return false;
			}
			return taskDetails.isEmpty() || taskDetails.contains(orNone(criteria.taskDetails()));
		}
	}

}
