package com.melnevo.service.ai.review.benchmark;

import com.melnevo.core.ai.reviewagent.model.ReviewAgent;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingRating;
import com.melnevo.index.ai.reviewagent.ReviewAgentVersionedIndex;
import com.melnevo.service.ai.review.AiReviewServiceUtils;
import com.melnevo.service.ai.review.AiStatisticsProjectSelection;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * REST service of the review quality benchmark over stored agentic reviews.
 * <p>
 * The two endpoints cover the two benchmark modes: the {@linkplain #getBenchmarkOverview overview} shows each
 * agent+model combination in isolation, the {@linkplain #compareBenchmarkGroups comparison} measures groups of
 * combinations against each other - optionally on the very same diffs.
 */
@Path("api/ai/benchmark/mr-review")
@NullMarked
public class AiReviewBenchmarkService extends ApiBase {

	/**
	 * Maximum number of groups of one comparison.
	 */
	private static final int MAX_GROUPS = 20;

	/**
	 * Maximum number of combinations of one group of a comparison.
	 */
	private static final int MAX_COMBINATIONS_PER_GROUP = 100;

	/**
	 * Benchmark overview over the stored reviews of the given time frame, aggregated across the given projects
	 * (or all visible projects if none are given).
	 */
	@GET
	@Path("overview")
	@Operation(summary = "Agentic review benchmark overview", description = "Returns per agent+model combination "
			+ "statistics (runs, runtime, cost, findings, ratings) over the stored agentic reviews of the given time "
			+ "frame, aggregated across the given projects (or all visible projects if none are given).", tags = "AI")
	@RequiresNoPermission(description = "Only projects visible to the user are considered.")
	public List<AgentModelStatisticsDto> getBenchmarkOverview(
			@QueryParam("start") @Parameter(description = "Start of the time frame in epoch milliseconds (inclusive).")
			long start,
			@QueryParam("end") @Parameter(description = "End of the time frame in epoch milliseconds (exclusive).")
			long end,
			@QueryParam("project") @Parameter(description = "If non-empty, restricts aggregation to reviews in these "
					+ "projects (matched against their public ids). If empty, all visible projects are included.")
			Set<PublicProjectId> projects) throws StorageException {
		AiReviewBenchmarkOverviewCalculator calculator = new AiReviewBenchmarkOverviewCalculator();
		// All visible or given projects feed one calculator, so the statistics span projects.
		forEachReviewInRange(projects, start, end, calculator::addRun);

		// Collectors.toMap throws IllegalStateException if two current agents share an id.
		Map<String, String> currentAgentNamesById = openGlobalIndex(ReviewAgentVersionedIndex.class)
				.getAllCurrentReviewAgents(getGlobalStorageSystem())
				.stream().collect(Collectors.toMap(ReviewAgent::getRequiredId, ReviewAgent::getName));
		return calculator.build(currentAgentNamesById);
	}

	/**
	 * Compares one or more groups of agent+model combinations. Two comparison modes are supported, decided by
	 * the given mode. A review run only counts for a group if all of the group's combinations ran successfully
	 * in it.
	 */
	@POST
	@Path("comparison")
	@Operation(summary = "Agentic review benchmark comparison", description = "Measures one or more groups of "
			+ "agent+model combinations over the stored agentic reviews of the given time frame. A review run only "
			+ "counts for a group if all of the group's combinations ran successfully in it. The mode decides whether "
			+ "additionally every other group must be complete in the run (shared runs: all groups are measured on "
			+ "the same diffs, which allows recall) or not (independent runs: more data, but no recall). The runs are "
			+ "taken from the given projects, or from all visible projects if none are given.", tags = "AI")
	@RequiresNoPermission(description = "Only projects visible to the user are considered.")
	public AiReviewBenchmarkComparisonDto compareBenchmarkGroups(AiReviewBenchmarkComparisonRequest request)
			throws StorageException {
		// Runs before any index is opened, so a malformed request fails with 400 without reading
		// storage.
		validateRequest(request);
		AiReviewBenchmarkComparisonCalculator calculator = new AiReviewBenchmarkComparisonCalculator(
				request.groups(), request.mode());
		forEachReviewInRange(request.projects(), request.start(), request.end(), calculator::addRun);
		return calculator.build();
	}

	private static void validateRequest(AiReviewBenchmarkComparisonRequest request) {
		if (request.mode() == null) {
			throw new BadRequestException("A benchmark comparison requires a mode.");
		}
		// An empty set means all visible projects, so null is rejected to keep that choice
		// explicit.
		if (request.projects() == null) {
			throw new BadRequestException("A benchmark comparison requires a list of projects (empty for all).");
		}
		List<List<AgentWithModel>> groups = request.groups();
		if (groups == null || groups.isEmpty()) {
			throw new BadRequestException("A benchmark comparison requires at least one group.");
		}
		// Limits on groups and combinations per group bound the work of one comparison.
		if (groups.size() > MAX_GROUPS) {
			throw new BadRequestException("A benchmark comparison supports at most " + MAX_GROUPS + " groups.");
		}
		for (List<AgentWithModel> group : groups) {
			if (group == null || group.isEmpty()) {
				throw new BadRequestException("Every group must contain at least one combination.");
			}
			if (group.size() > MAX_COMBINATIONS_PER_GROUP) {
				throw new BadRequestException("A group supports at most " + MAX_COMBINATIONS_PER_GROUP
						+ " combinations.");
			}
		}
	}

	/**
	 * Reads all reviews started within the given range from the given projects (or all visible projects if none are
	 * given), together with their consolidated ratings, and passes them to the consumer, one project after another.
	 */
	private void forEachReviewInRange(Set<PublicProjectId> projects, long startEpochMillis,
									   long endEpochMillis, BiConsumer<AiMergeRequestReviewEntry,
			Map<String, EAiReviewFindingRating>> consumer) throws StorageException {
		// Given projects are picked from the visible projects only, so no other project is read.
		for (ProjectInfo project : AiStatisticsProjectSelection.select(getPermissions().getVisibleProjects(),
				projects)) {
			Optional<AiReviewServiceUtils.ProjectReviewIndexes> indexes =
					AiReviewServiceUtils.openReviewIndexes(getProjectStorageSystem(project));
			// Projects without review indexes add nothing and are skipped.
			if (indexes.isEmpty()) {
				continue;
			}
			List<AiMergeRequestReviewEntry> reviews = indexes.get().reviewIndex()
					.getReviewsStartedInRange(startEpochMillis, endEpochMillis);
			// Ratings are loaded in one call for all reviews of the project rather than one call
			// per review.
			Map<String, Map<String, EAiReviewFindingRating>> consolidatedRatingsByReviewId = indexes.get().ratingIndex()
					.getConsolidatedRatingsForReviews(reviews.stream().map(entry -> entry.response().id()).toList());
			for (AiMergeRequestReviewEntry review : reviews) {
				// Reviews without ratings get an empty map, so their findings count as unrated
				// rather than causing an error.
				consumer.accept(review, consolidatedRatingsByReviewId.getOrDefault(review.response().id(), Map.of()));
			}
		}
	}
}
