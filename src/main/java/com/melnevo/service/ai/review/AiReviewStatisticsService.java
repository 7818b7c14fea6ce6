/*
 * Serves two read-only REST endpoints for agentic review statistics over the projects the caller
 * can see, optionally narrowed by public project ids through AiStatisticsProjectSelection. Both
 * endpoints assign each review to the calendar day of its start timestamp in the server's time
 * zone, and both skip projects whose review indexes cannot be opened. The chart endpoint creates
 * one accumulator per day in the requested range and then streams every review of every selected
 * project into them, counting reviews and finding ratings. The day-details endpoint filters
 * reviews to one parsed date and enriches each with merge request title, triggering user, duration
 * and cost.
 */
package com.melnevo.service.ai.review;

import com.melnevo.core.user.UserInfo;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.AiReviewFindingRatingIndex;
import com.melnevo.index.ai.merge_request.response.AiReviewFinding;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingRating;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NullMarked;

/**
 * Aggregates agentic review data across projects into a per-day series (chart data) and per-day
 * review lists (day details).
 */
@Path("api/ai/statistics/mr-review")
@NullMarked
public class AiReviewStatisticsService extends ApiBase {

	/** Maximum number of days aggregated for one chart request. */
	private static final int MAX_DAYS = 400;

	/**
	 * Returns the agentic review counts and comment-rating breakdown per day in the given time frame,
	 * considering all reviews whose start falls on that day.
	 */
	@GET
	@Path("chart-data")
	@Operation(summary = "Agentic review chart data", description = "Returns per-day agentic review counts and " +
			"comment-rating breakdowns for the given time frame, aggregated across the given projects (or all " +
			"visible projects if none are given).", tags = "AI")
	@RequiresNoPermission(description = "Only projects visible to the user are considered.")
	public AiReviewStatisticsDto getAiReviewChartData(
			@Parameter(description = "Start of the time frame in epoch milliseconds (inclusive). The day it falls " +
					"on is determined in the server's time zone.")
			@QueryParam("start") long start,
			@Parameter(description = "End of the time frame in epoch milliseconds (inclusive). The day it falls " +
					"on is determined in the server's time zone.")
			@QueryParam("end") long end,
			@Parameter(description = "If non-empty, restricts aggregation to reviews in these projects (matched " +
					"against their public ids). If empty, all visible projects are included.")
			@QueryParam("project") Set<PublicProjectId> projects) throws StorageException {
		// Both bounds are converted to local dates, and the end date is computed first because the
		// range clamp below is measured back from it.
		LocalDate endDate = Instant.ofEpochMilli(end).atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate startDate = Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault()).toLocalDate();
		// Caps the range at MAX_DAYS before the end date. For example, a start two years before
		// the end is moved to end minus 400 days, leaving 401 inclusive days. If start lies after
		// end, no days are produced and the response is empty.
		if (startDate.isBefore(endDate.minusDays(MAX_DAYS))) {
			startDate = endDate.minusDays(MAX_DAYS);
		}

		// LinkedHashMap keeps the days in chronological insertion order for the output. Its key
		// set also acts as the range filter in aggregateProject.
		Map<LocalDate, DayAccumulator> accumulatorsByDay = new LinkedHashMap<>();
		// The end day is inclusive, and every day gets an accumulator even without reviews, so the
		// series has no gaps.
		for (LocalDate date = startDate; !date.isAfter(endDate); date = date.plusDays(1)) {
			accumulatorsByDay.put(date, new DayAccumulator());
		}

		for (ProjectInfo project : getSelectedProjects(projects)) {
			aggregateProject(project, accumulatorsByDay);
		}

		List<AiReviewDayEntryDto> days = new ArrayList<>(accumulatorsByDay.size());
		accumulatorsByDay.forEach((date, accumulator) -> days.add(accumulator.build(date)));
		return new AiReviewStatisticsDto(days);
	}

	/**
	 * Returns the agentic reviews executed on the given day across the given projects, one entry per
	 * review.
	 */
	@GET
	@Path("day-details")
	@Operation(summary = "Agentic review day details", description = "Returns the agentic reviews executed on " +
			"the given day, one entry per review, across the given projects (or all visible projects if none " +
			"are given).", tags = "AI")
	@RequiresNoPermission(description = "Only projects visible to the user are considered.")
	public List<AiReviewDayDetailsEntryDto> getAiReviewDayDetails(
			@Parameter(description = "The day to list reviews for as ISO-8601 date (for example 2026-08-24), " +
					"interpreted in the server's time zone.")
			@QueryParam("date") String date,
			@Parameter(description = "If non-empty, restricts the listing to reviews in these projects (matched " +
					"against their public ids). If empty, all visible projects are included.")
			@QueryParam("project") Set<PublicProjectId> projects) throws StorageException {
		LocalDate day;
		try {
			// Expects ISO yyyy-MM-dd. A missing query parameter arrives as null, and the resulting
			// NullPointerException is mapped to a 400 response along with malformed dates.
			day = LocalDate.parse(date);
		} catch (DateTimeParseException | NullPointerException e) {
			throw new BadRequestException("Invalid date: " + date, e);
		}

		// One alias lookup is created per request and shared across all projects.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		List<AiReviewDayDetailsEntryDto> reviews = new ArrayList<>();
		for (ProjectInfo project : getSelectedProjects(projects)) {
			collectDayDetails(project, day, userAliasLookup, reviews);
		}
		// Reviews from all projects are merged into one list ordered by start time ascending.
		// List.sort is stable, so ties keep project iteration order.
		reviews.sort(Comparator.comparingLong(AiReviewDayDetailsEntryDto::startTimestamp));
		return reviews;
	}

	/** Adds one project's reviews to the per-day accumulators (reviews outside the range are skipped). */
	private void aggregateProject(ProjectInfo project, Map<LocalDate, DayAccumulator> accumulatorsByDay)
			throws StorageException {
		Optional<AiReviewServiceUtils.ProjectReviewIndexes> indexes = AiReviewServiceUtils
				.openReviewIndexes(getProjectStorageSystem(project));
		// A project without review indexes contributes nothing rather than failing the request.
		if (indexes.isEmpty()) {
			return;
		}
		for (AiMergeRequestReviewEntry review : indexes.get().reviewIndex().getAllReviews()) {
			// A null accumulator means the review's day lies outside the requested range.
			DayAccumulator accumulator = accumulatorsByDay.get(toReviewDay(review));
			if (accumulator == null) {
				continue;
			}
			accumulator.reviewCount += 1;
			// Ratings are fetched from the project's rating index once per review.
			countFindings(review, indexes.get().ratingIndex(), accumulator.findingCounter);
		}
	}

	/** Adds the reviews of one project that fall on the given day to the given list. */
	private void collectDayDetails(ProjectInfo project, LocalDate day, UserAliasLookup userAliasLookup,
			List<AiReviewDayDetailsEntryDto> reviews) throws StorageException {
		Optional<AiReviewServiceUtils.ProjectReviewIndexes> indexes = AiReviewServiceUtils
				.openReviewIndexes(getProjectStorageSystem(project));
		if (indexes.isEmpty()) {
			return;
		}
		MergeRequestIndex mergeRequestIndex = indexes.get().storageSystem()
				.openProjectIndex(MergeRequestIndex.class, null);
		// Every entry of this project carries the project's primary public id as a string.
		String projectId = project.getPrimaryPublicId().toString();
		PairList<MergeRequestIdentifier, AiMergeRequestReviewEntry> reviewsWithMergeRequests =
				indexes.get().reviewIndex().getAllReviewsWithMergeRequests();
		// Iterates by index over the pairs, where the first element is the merge request
		// identifier and the second is the review.
		for (int i = 0; i < reviewsWithMergeRequests.size(); i++) {
			AiMergeRequestReviewEntry review = reviewsWithMergeRequests.getSecond(i);
			if (!toReviewDay(review).equals(day)) {
				continue;
			}
			reviews.add(buildDayDetailsEntry(projectId, reviewsWithMergeRequests.getFirst(i), review,
					indexes.get().ratingIndex(), mergeRequestIndex, userAliasLookup));
		}
	}

	/** Builds the list entry for one review. */
	private static AiReviewDayDetailsEntryDto buildDayDetailsEntry(String projectId, MergeRequestIdentifier identifier,
			AiMergeRequestReviewEntry review, AiReviewFindingRatingIndex ratingIndex, MergeRequestIndex mergeRequestIndex,
			UserAliasLookup userAliasLookup) throws StorageException {
		// A fresh counter per review keeps each entry's rating breakdown independent of other
		// reviews.
		AiReviewFindingCounts.AiReviewFindingCounter findingCounter = new AiReviewFindingCounts.AiReviewFindingCounter();
		countFindings(review, ratingIndex, findingCounter);

		// Resolve the identifier and title from the merge-request index, if the merge request is present there.
		MergeRequestIdentifier resolvedIdentifier = identifier;
		String title = null;
		// If the merge request is not in the index, the review index's identifier is kept and the
		// title stays null.
		Optional<MergeRequest> mergeRequest = mergeRequestIndex.getMergeRequest(identifier);
		if (mergeRequest.isPresent()) {
			resolvedIdentifier = mergeRequest.get().identifier;
			title = mergeRequest.get().title;
		}

		UserInfo triggeredByUser = userAliasLookup.resolveUserInfo(review.triggeredBy());
		Double cost = null;
		// Without recorded step costs the cost stays null, so the entry reports no cost instead of
		// a total.
		if (!review.stepCosts().isEmpty()) {
			cost = review.totalCost();
		}
		// Duration is end minus start. For example, start 1000 and end 4500 gives 3500 ms.
		return new AiReviewDayDetailsEntryDto(projectId, resolvedIdentifier, title, triggeredByUser,
				review.startTimestamp(), review.endTimestamp() - review.startTimestamp(), cost, findingCounter.build());
	}

	/** The day a review is attributed to, determined in the server's time zone by its start time. */
	private static LocalDate toReviewDay(AiMergeRequestReviewEntry review) {
		// Uses the same epoch-millis to local-date conversion as the chart range, so a review's
		// day matches the accumulator keys and the day-details date.
		return Instant.ofEpochMilli(review.startTimestamp()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/** Adds a review's finding ratings to the given counter. */
	private static void countFindings(AiMergeRequestReviewEntry review, AiReviewFindingRatingIndex ratingIndex,
			AiReviewFindingCounts.AiReviewFindingCounter findingCounter) throws StorageException {
		// Ratings are keyed by finding id for the review's response. A finding without a rating
		// passes null to the counter.
		Map<String, EAiReviewFindingRating> ratings = ratingIndex.getAllRatingsForReview(review.response().id());
		for (AiReviewFinding finding : review.response().findings()) {
			findingCounter.add(ratings.get(finding.id()));
		}
	}

	/** The projects to aggregate: the selected ones that are visible to the user, or all of them if none are selected. */
	private List<ProjectInfo> getSelectedProjects(Set<PublicProjectId> projects) throws StorageException {
		// Visible projects come from the caller's permissions, so requested ids can only narrow
		// the set, never add invisible projects.
		return AiStatisticsProjectSelection.select(getPermissions().getVisibleProjects(), projects);
	}

	/** Mutable per-day accumulator used while aggregating. */
	private static final class DayAccumulator {
		/**
		 * Incremented once per review whose start falls on this day.
		 */
		private long reviewCount;
		private final AiReviewFindingCounts.AiReviewFindingCounter findingCounter = new AiReviewFindingCounts.AiReviewFindingCounter();

		private AiReviewDayEntryDto build(LocalDate date) {
			// LocalDate.toString yields yyyy-MM-dd, the same format getAiReviewDayDetails parses,
			// so a chart day can be passed back directly.
			return new AiReviewDayEntryDto(date.toString(), reviewCount, findingCounter.build());
		}
	}
}
