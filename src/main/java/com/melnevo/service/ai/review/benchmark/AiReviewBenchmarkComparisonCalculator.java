package com.melnevo.service.ai.review.benchmark;

import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.response.AiReviewFinding;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingRating;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Aggregates one chart data point from an agent comparison. Processes one review run at a time
 * ({@link #addRun}) so the already sliced run data can be discarded right away.
 */
@NullMarked
public class AiReviewBenchmarkComparisonCalculator {

	private final EBenchmarkComparisonMode mode;
	private final List<GroupAccumulator> groups;
	/** All distinct combinations over all groups, for checking run completeness in shared-run mode. */
	private final Set<AgentWithModel> allCombinations = new HashSet<>();

	/**
	 * These two totals are only updated in shared-run mode.
	 */
	private long sharedRunCount;
	private long totalPositiveFindingCount;

	public AiReviewBenchmarkComparisonCalculator(List<List<AgentWithModel>> groupDefinitions,
												 EBenchmarkComparisonMode mode) {
		this.mode = mode;
		this.groups = groupDefinitions.stream().map(GroupAccumulator::new).toList();
		// Combinations shared by several groups are stored once. This matters for the completeness
		// check and for deduplicating findings.
		groupDefinitions.forEach(allCombinations::addAll);
	}

	/**
	 * Adds one review run. After this call the run's data structures can be garbage-collected - all
	 * values extracted from them are primitives.
	 */
	public void addRun(AiMergeRequestReviewEntry entry, Map<String, EAiReviewFindingRating> consolidatedRatings) {
		Map<AgentWithModel, AiReviewRunSlicer.AgentModelRunSlice> slicesByCombination =
				collectSuccessfulSlices(entry);
		switch (mode) {
			case SHARED_RUNS -> addSharedRun(slicesByCombination, consolidatedRatings);
			case INDEPENDENT_RUNS -> addIndependentRun(slicesByCombination, consolidatedRatings);
			default -> throw new AssertionError("Unhandled comparison mode: " + mode);
		}
	}

	/**
	 * The run is a shared unit: every group aggregates over its combinations from the same run.
	 * Runs missing any combination do not count at all.
	 */
	private void addSharedRun(Map<AgentWithModel, AiReviewRunSlicer.AgentModelRunSlice> slicesByCombination,
							  Map<String, EAiReviewFindingRating> consolidatedRatings) {
		// A run is skipped entirely unless every combination of every group succeeded in it. This
		// keeps all groups compared over the same runs.
		if (!slicesByCombination.keySet().containsAll(allCombinations)) {
			return;
		}
		sharedRunCount += 1;
		// Findings are deduplicated by id across all combinations. This total is the recall
		// denominator for every group.
		totalPositiveFindingCount += countDistinctPositiveFindings(slicesByCombination, consolidatedRatings);
		for (GroupAccumulator group : groups) {
			group.add(slicesByCombination, consolidatedRatings);
		}
	}

	/**
	 * The run is not shared between groups: for every group independently it counts iff runs of all
	 * its combinations succeeded. Ground-truth positives are not tracked here.
	 */
	private void addIndependentRun(Map<AgentWithModel, AiReviewRunSlicer.AgentModelRunSlice> slicesByCombination,
								   Map<String, EAiReviewFindingRating> consolidatedRatings) {
		for (GroupAccumulator group : groups) {
			if (group.isCompleteIn(slicesByCombination)) {
				group.add(slicesByCombination, consolidatedRatings);
			}
		}
	}

	/** Builds the point from all added runs. */
	public AiReviewBenchmarkComparisonDto build() {
		if (mode == EBenchmarkComparisonMode.INDEPENDENT_RUNS) {
			// Independent mode has no shared ground truth, so recall and the shared totals are
			// null.
			return new AiReviewBenchmarkComparisonDto(null, null, buildGroups(null));
		}
		// The recall is only computed if there are multiple groups to compare against each other.
		@Nullable Long groundTruthPositiveCount = groups.size() > 1 ? totalPositiveFindingCount : null;
		return new AiReviewBenchmarkComparisonDto(sharedRunCount, totalPositiveFindingCount,
				buildGroups(groundTruthPositiveCount));
	}

	private List<GroupComparisonResultDto> buildGroups(@Nullable Long groundTruthPositiveCount) {
		List<GroupComparisonResultDto> results = new ArrayList<>(groups.size());
		for (GroupAccumulator group : groups) {
			results.add(group.build(groundTruthPositiveCount));
		}
		return results;
	}

	/** Failed slices and slices without agent id are skipped; the remaining ones are keyed by combination. */
	private static Map<AgentWithModel, AiReviewRunSlicer.AgentModelRunSlice> collectSuccessfulSlices(
			AiMergeRequestReviewEntry entry) {
		return AiReviewRunSlicer.sliceAgents(entry).stream()
				.filter(slice -> !slice.failed() && slice.agentId() != null)
				.collect(Collectors.toMap(
						slice -> new AgentWithModel(slice.agentId(), slice.modelName()),
						Function.identity()));
	}

	/** Deduplicated finding ids from all combinations, restricted to globally positive findings. */
	private long countDistinctPositiveFindings(Map<AgentWithModel, AiReviewRunSlicer.AgentModelRunSlice> slicesByCombination,
											   Map<String, EAiReviewFindingRating> consolidatedRatings) {
		return allCombinations.stream()
				.map(slicesByCombination::get)
				.filter(Objects::nonNull)
				.flatMap(slice -> slice.findings().stream())
				.map(AiReviewFinding::id)
				.filter(id -> consolidatedRatings.get(id) == EAiReviewFindingRating.POSITIVE)
				.distinct()
				.count();
	}

	/** Aggregates the data points of one group. */
	private static final class GroupAccumulator {
		private final List<AgentWithModel> combinations;
		private long runCount;
		private final List<Long> runtimesMillis = new ArrayList<>();
		private final List<Double> costs = new ArrayList<>();
		private final List<Integer> findingCounts = new ArrayList<>();
		private long positiveFindingCount;
		private long ratedFindingCount;
		private long unratedFindingCount;

		private GroupAccumulator(List<AgentWithModel> combinations) {
			this.combinations = List.copyOf(combinations);
		}

		private boolean isCompleteIn(Map<AgentWithModel, AiReviewRunSlicer.AgentModelRunSlice> slicesByCombination) {
			return slicesByCombination.keySet().containsAll(combinations);
		}

		private void add(Map<AgentWithModel, AiReviewRunSlicer.AgentModelRunSlice> slicesByCombination,
						 Map<String, EAiReviewFindingRating> consolidatedRatings) {
			runCount += 1;
			List<AiReviewRunSlicer.AgentModelRunSlice> slices = combinations.stream()
					.map(slicesByCombination::get)
					.toList();
			// Runtime is the maximum across the group's combinations, treating them as parallel.
			// For example, 200 ms and 350 ms give 350 ms. Cost, by contrast, is summed.
			runtimesMillis.add(slices.stream().mapToLong(AiReviewRunSlicer.AgentModelRunSlice::runtimeMillis).max()
					.orElse(0L));
			costs.add(slices.stream().mapToDouble(AiReviewRunSlicer.AgentModelRunSlice::cost).sum());
			addFindings(slices, consolidatedRatings);
		}

		/** Deduplicates finding ids across the group's combinations and rates each distinct finding. */
		private void addFindings(List<AiReviewRunSlicer.AgentModelRunSlice> slices,
								 Map<String, EAiReviewFindingRating> consolidatedRatings) {
			Set<String> seenFindingIds = new HashSet<>();
			for (AiReviewRunSlicer.AgentModelRunSlice slice : slices) {
				for (AiReviewFinding finding : slice.findings()) {
					// A finding id reported by several combinations in the group is counted only
					// once. The per-run finding count is likewise the number of distinct ids.
					if (seenFindingIds.add(finding.id())) {
						countFinding(consolidatedRatings.get(finding.id()));
					}
				}
			}
			findingCounts.add(seenFindingIds.size());
		}

		/** Counts one distinct finding of the group: unrated, or rated (positive or non-positive). */
		private void countFinding(@Nullable EAiReviewFindingRating rating) {
			if (rating == null) {
				unratedFindingCount += 1;
				return;
			}
			ratedFindingCount += 1;
			if (rating == EAiReviewFindingRating.POSITIVE) {
				positiveFindingCount += 1;
			}
		}

		private GroupComparisonResultDto build(@Nullable Long groundTruthPositiveCount) {
			// Precision counts only rated findings. For example, 3 positive out of 4 rated gives
			// 0.75, regardless of how many findings are unrated.
			@Nullable Double precision = ratedFindingCount > 0
					? (double) positiveFindingCount / ratedFindingCount
					: null;
			@Nullable Double recall = groundTruthPositiveCount != null && groundTruthPositiveCount > 0
					? (double) positiveFindingCount / groundTruthPositiveCount
					: null;
			@Nullable Double f1Score = computeF1Score(precision, recall);
			return new GroupComparisonResultDto(
					runCount,
					DistributionStatistics.fromValues(runtimesMillis),
					DistributionStatistics.fromValues(costs),
					DistributionStatistics.fromValues(findingCounts),
					precision,
					recall,
					f1Score,
					positiveFindingCount,
					ratedFindingCount,
					unratedFindingCount);
		}

		private static @Nullable Double computeF1Score(@Nullable Double precision, @Nullable Double recall) {
			if (precision == null || recall == null) {
				return null;
			}
			// This guard avoids dividing by zero when both precision and recall are 0.
			if (precision + recall <= 0) {
				return 0.0;
			}
			// F1 is the harmonic mean. For example, precision 0.75 and recall 0.5 give
			// 2·0.375/1.25 = 0.6.
			return 2 * precision * recall / (precision + recall);
		}
	}
}
