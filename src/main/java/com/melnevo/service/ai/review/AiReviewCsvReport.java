/*
 * Turns the stored AI merge request reviews of one project into CSV rows. forProject reads the
 * reviews, their merge requests, the finding ratings and an optional link provider. createRow
 * folds each review into a ReviewRow, and the rows are then sorted by start time. write derives
 * the per-task cost columns from all rows and emits a header and one value list per row.
 * createHeader and createValues must keep the same column order, and every cell is passed through
 * spreadsheet formula neutralization before it is written.
 */
package com.melnevo.service.ai.review;

import com.melnevo.core.ai.EAiTask;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.AiReviewStepCost;
import com.melnevo.index.ai.merge_request.response.AiReviewFinding;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingRating;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingSeverity;
import com.melnevo.index.links.MelnevoProjectLinkProvider;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.service.ai.MelnevoMergeRequestUrlBuilder;
import com.melnevo.service.framework.util.CsvServiceUtils;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.supercsv.io.CsvListWriter;

/**
 * Builds per-review CSV rows for AI merge request reviews of a single project: who triggered each review,
 * when it started, duration, cost, agents, models, findings by severity and user ratings.
 * <p>
 * The column set is fixed except for the per-task cost columns, which are determined from the tasks that incurred
 * costs in any of the reviews.
 */
@NullMarked
public class AiReviewCsvReport {

	/**
	 * Used for the URL cell when no link provider could be created.
	 */
	private static final String UNKNOWN_VALUE = "";
	/**
	 * Joins multi-valued cells, such as agent and model names, into one CSV field.
	 */
	private static final String CELL_LIST_SEPARATOR = " | ";
	private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeUtils.createDateTimeFormatter("yyyy-MM-dd HH:mm:ss");
	/**
	 * Costs keep four decimals, so 1.23456 is written as 1.2346.
	 */
	private static final String COST_FORMAT = "%.4f";
	/**
	 * Durations keep one decimal, so 1530 ms is written as 1.5.
	 */
	private static final String DURATION_FORMAT = "%.1f";

	/**
	 * Already sorted newest first by forProject, and write emits them in this order.
	 */
	private final List<ReviewRow> rows;

	private AiReviewCsvReport(List<ReviewRow> rows) {
		this.rows = rows;
	}

	/**
	 * Creates the report for all reviews of a single project, newest first.
	 * Returns an empty report if the project has no AI review indexes.
	 */
	public static AiReviewCsvReport forProject(CommitResolvingStorageSystem projectStorageSystem,
			IndexLayer indexLayer, GlobalStorageSystem globalStorageSystem, InternalProjectId internalProjectId)
			throws StorageException {
		Optional<AiReviewServiceUtils.ProjectReviewIndexes> indexes =
				AiReviewServiceUtils.openReviewIndexes(projectStorageSystem);
		// Both the review and the rating index must exist; otherwise the report has no rows, and
		// write still emits a header with no per-task cost columns.
		if (indexes.isEmpty()) {
			return new AiReviewCsvReport(List.of());
		}

		// Parallel lists in which position i pairs a merge request identifier with its review
		// entry.
		PairList<MergeRequestIdentifier, AiMergeRequestReviewEntry> reviews =
				indexes.get().reviewIndex().getAllReviewsWithMergeRequests();
		// Looked up in one batch for all reviews; a key without an entry keeps the review's own
		// identifier via resolveMergeRequestId.
		Map<MergeRequestIdentifier, MergeRequest> mergeRequests =
				projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null)
				.getMergeRequests(reviews.getFirstList());
		// Keyed by review response id, then by finding id; a review without ratings falls back to
		// an empty map below, so all its findings count as unrated.
		Map<String, Map<String, EAiReviewFindingRating>> ratingsByReview =
				indexes.get().ratingIndex().getAllRatingsForReviews(reviews.getSecondList().stream()
						.map(review -> review.response().id()).toList());
		// May be null, in which case every row gets an empty URL cell.
		@Nullable MelnevoProjectLinkProvider linkProvider =
				MelnevoMergeRequestUrlBuilder.tryCreateProjectLinkProvider(indexLayer, globalStorageSystem,
						internalProjectId);

		List<ReviewRow> rows = new ArrayList<>(reviews.size());
		for (int i = 0; i < reviews.size(); i++) {
			AiMergeRequestReviewEntry entry = reviews.getSecond(i);
			rows.add(createRow(resolveMergeRequestId(reviews.getFirst(i), mergeRequests), entry,
					ratingsByReview.getOrDefault(entry.response().id(), Map.of()), linkProvider));
		}
		// The reversed comparator puts later starts first, so starts of 2000 and 1000 are written
		// in that order.
		rows.sort(Comparator.comparingLong(ReviewRow::startTimestamp).reversed());
		return new AiReviewCsvReport(rows);
	}

	/**
	 * Returns the identifier stored with the merge request, or the given identifier if the merge request is not
	 * known.
	 */
	private static MergeRequestIdentifier resolveMergeRequestId(MergeRequestIdentifier mergeRequestId,
			Map<MergeRequestIdentifier, MergeRequest> mergeRequests) {
		// When the key matches a stored merge request, that request's own identifier field is
		// returned instead of the key.
		MergeRequest mergeRequest = mergeRequests.get(mergeRequestId);
		if (mergeRequest == null) {
			return mergeRequestId;
		}
		return mergeRequest.identifier;
	}

	private static ReviewRow createRow(MergeRequestIdentifier mergeRequestId, AiMergeRequestReviewEntry entry,
			Map<String, EAiReviewFindingRating> ratings, @Nullable MelnevoProjectLinkProvider linkProvider) {
		// Each finding is counted once for rating and once for severity; a finding id missing from
		// ratings yields null, which the counter records as unrated.
		AiReviewFindingCounts.AiReviewFindingCounter ratingCounter = new AiReviewFindingCounts.AiReviewFindingCounter();
		// Severities with no findings stay absent here; createValues prints 0 for them.
		Map<EAiReviewFindingSeverity, Long> findingsBySeverity = new EnumMap<>(EAiReviewFindingSeverity.class);
		for (AiReviewFinding finding : entry.response().findings()) {
			ratingCounter.add(ratings.get(finding.id()));
			findingsBySeverity.merge(finding.severity(), 1L, Long::sum);
		}

		// Step costs of the same task are summed, so two steps of one task costing 0.10 and 0.05
		// give 0.15 for that task.
		Map<EAiTask, Double> costByTask = new EnumMap<>(EAiTask.class);
		// Drops repeated model names while keeping the order of first use.
		Set<String> modelNames = new LinkedHashSet<>();
		for (AiReviewStepCost stepCost : entry.stepCosts()) {
			costByTask.merge(stepCost.task(), stepCost.cost(), Double::sum);
			modelNames.add(stepCost.modelName());
		}

		String mergeRequestUrl = UNKNOWN_VALUE;
		if (linkProvider != null) {
			mergeRequestUrl = linkProvider.createMergeRequestAiReviewLink(mergeRequestId);
		}
		List<String> agentNames = entry.agentsRun().stream()
				.map(AiMergeRequestReviewEntry.ReviewAgentAttribution::name).toList();

		// The total cost is taken from the entry as stored, not computed by summing costByTask.
		return new ReviewRow(mergeRequestId.toString(), mergeRequestUrl, entry.triggeredBy(),
				entry.startTimestamp(), entry.endTimestamp(), agentNames, entry.failedAgentNames(),
				List.copyOf(modelNames), entry.response().findings().size(), findingsBySeverity,
				ratingCounter.build(), entry.totalCost(), costByTask);
	}

	/**
	 * Writes the report to the given writer, prefixed with a header row.
	 */
	public void write(CsvListWriter csvListWriter) throws IOException {
		// Columns depend on all rows, so they are computed before any row is written; a task that
		// no review used gets no column.
		List<EAiTask> costTasks = collectCostTasks(rows);
		csvListWriter.writeHeader(createHeader(costTasks).toArray(String[]::new));
		for (ReviewRow row : rows) {
			// Every cell, including names and URLs, goes through neutralizeSpreadsheetFormula
			// before being written.
			csvListWriter.write(CollectionUtils.map(createValues(row, costTasks),
					CsvServiceUtils::neutralizeSpreadsheetFormula));
		}
	}

	/**
	 * All task types for which at least one review incurred costs, in ordinal order. Determines the per-task cost
	 * columns.
	 */
	private static List<EAiTask> collectCostTasks(List<ReviewRow> rows) {
		// A HashSet has no stable order, so the result is sorted by ordinal to keep the cost
		// columns in enum declaration order.
		Set<EAiTask> tasks = new HashSet<>();
		for (ReviewRow row : rows) {
			tasks.addAll(row.costByTask().keySet());
		}
		return tasks.stream().sorted(Comparator.comparingInt(Enum::ordinal)).toList();
	}

	/**
	 * Column order here must match the value order in createValues; both walk the severities and
	 * cost tasks in the same sequence.
	 */
	private static List<String> createHeader(List<EAiTask> costTasks) {
		List<String> header = new ArrayList<>(List.of("Merge Request", "Merge Request URL", "Started By", "Started",
				"Duration [s]", "Agents", "Failed Agents", "Models", "Findings"));
		for (EAiReviewFindingSeverity severity : EAiReviewFindingSeverity.values()) {
			header.add("Findings " + severity);
		}
		header.add("Rated Positive");
		header.add("Rated Negative");
		header.add("Unrated");
		header.add("Total Cost");
		for (EAiTask task : costTasks) {
			header.add("Cost " + task);
		}
		return header;
	}

	private static List<String> createValues(ReviewRow row, List<EAiTask> costTasks) {
		List<String> values = new ArrayList<>();
		values.add(row.mergeRequestId());
		values.add(row.mergeRequestUrl());
		values.add(row.startedBy());
		values.add(DateTimeUtils.formatTimestamp(row.startTimestamp(), TIMESTAMP_FORMATTER));
		// End minus start in milliseconds, shown as seconds.
		values.add(formatSeconds(row.endTimestamp() - row.startTimestamp()));
		values.add(String.join(CELL_LIST_SEPARATOR, row.agentNames()));
		values.add(String.join(CELL_LIST_SEPARATOR, row.failedAgentNames()));
		values.add(String.join(CELL_LIST_SEPARATOR, row.modelNames()));
		values.add(String.valueOf(row.findingCount()));
		for (EAiReviewFindingSeverity severity : EAiReviewFindingSeverity.values()) {
			// Missing severities print 0, so every row has one cell per severity column.
			values.add(String.valueOf(row.findingsBySeverity().getOrDefault(severity, 0L)));
		}
		values.add(String.valueOf(row.ratingCounts().positive()));
		// The Rated Negative column reads the rejected count.
		values.add(String.valueOf(row.ratingCounts().rejected()));
		values.add(String.valueOf(row.ratingCounts().unrated()));
		values.add(formatCost(row.totalCost()));
		for (EAiTask task : costTasks) {
			// A task this review did not use prints 0.0000, keeping the row aligned with the
			// header.
			values.add(formatCost(row.costByTask().getOrDefault(task, 0.0)));
		}
		return values;
	}

	private static String formatSeconds(long millis) {
		// Locale.ROOT fixes the decimal separator as a dot, independent of the default locale.
		return String.format(Locale.ROOT, DURATION_FORMAT, millis / 1000.0);
	}

	private static String formatCost(double cost) {
		return String.format(Locale.ROOT, COST_FORMAT, cost);
	}

	/**
	 * Holds one review's raw values; all conversion to strings is deferred to createValues.
	 */
	private record ReviewRow(String mergeRequestId, String mergeRequestUrl, String startedBy,
							 long startTimestamp, long endTimestamp,
							 List<String> agentNames, List<String> failedAgentNames, List<String> modelNames,
							 int findingCount, Map<EAiReviewFindingSeverity, Long> findingsBySeverity,
							 AiReviewFindingCounts ratingCounts, double totalCost, Map<EAiTask, Double> costByTask) {
	}
}
