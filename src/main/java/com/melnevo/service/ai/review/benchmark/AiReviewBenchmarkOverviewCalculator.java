package com.melnevo.service.ai.review.benchmark;

import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.response.AiReviewFinding;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingRating;
import com.melnevo.service.ai.review.AiReviewFindingCounts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Aggregates review runs into per agent+model combination statistics (runtime, cost, finding counts, ratings
 * and the successful/failed run split).
 * <p>
 * Runs from different projects are aggregated by the stable agent id if present, while the (mutable) agent name is only
 * used as fallback for runs without an id. Runs of reviews can be added incrementally.
 */
@NullMarked
public class AiReviewBenchmarkOverviewCalculator {

	/**
	 * Keyed by agent id and model, so runs of a renamed agent still land in one entry across
	 * reviews and projects.
	 */
	private final Map<AgentWithModel, AgentRunAccumulator> accumulators = new HashMap<>();
	/**
	 * Runs without an agent id, kept by name until build, where an id may still be resolved for
	 * them.
	 */
	private final Map<AgentNameWithModel, AgentRunAccumulator> runsOfUnidentifiedAgents = new HashMap<>();
	/**
	 * Last seen id per agent name; a later review with the same name and another id overwrites the
	 * earlier mapping.
	 */
	private final Map<String, String> agentIdsBySnapshotName = new HashMap<>();

	/**
	 * Adds all agent+model runs of a review to the aggregation.
	 *
	 * @param consolidatedRatingsByFindingId maps the consolidated rating per finding id of the review
	 */
	public void addRun(AiMergeRequestReviewEntry entry, Map<String, EAiReviewFindingRating> consolidatedRatingsByFindingId) {
		for (AiReviewRunSlicer.AgentModelRunSlice slice : AiReviewRunSlicer.sliceAgents(entry)) {
			String agentId = slice.agentId();
			AgentRunAccumulator accumulator;
			// A slice without an id is accumulated by name, failed or successful, until build.
			if (agentId == null) {
				accumulator = runsOfUnidentifiedAgents.computeIfAbsent(
						new AgentNameWithModel(slice.agentName(), slice.modelName()),
						agentNameWithModel -> new AgentRunAccumulator(slice.agentName()));
			} else {
				agentIdsBySnapshotName.put(slice.agentName(), agentId);
				accumulator = accumulators.computeIfAbsent(
						new AgentWithModel(agentId, slice.modelName()),
						agentWithModel -> new AgentRunAccumulator(slice.agentName()));
			}
			if (slice.failed()) {
				accumulator.addFailures(1);
			} else {
				accumulator.successfulRun(slice, consolidatedRatingsByFindingId);
			}
		}
	}

	/**
	 * Builds the final list of accumulated statistics entries.
	 *
	 * @param currentAgentNamesById maps the ids of the currently registered review agents to their current name
	 */
	public List<AgentModelStatisticsDto> build(Map<String, String> currentAgentNamesById) {
		// Inverted map; if two current agents share a name, the one visited last wins.
		Map<String, String> currentAgentIdsByName = new HashMap<>();
		currentAgentNamesById.forEach((agentId, agentName) -> currentAgentIdsByName.put(agentName, agentId));

		List<AgentModelStatisticsDto> rows = new ArrayList<>();
		// Runs before the id-keyed accumulators are read, so runs resolved to an id are merged in
		// and appear in the rows.
		runsOfUnidentifiedAgents.forEach((agentNameWithModel, unidentifiedAccumulator) -> {
			String agentId = resolveAgentId(agentNameWithModel.agentName(), currentAgentIdsByName);
			if (agentId == null) {
				// No id could be resolved, so the row has a null id.
				rows.add(unidentifiedAccumulator.build(null, agentNameWithModel.modelName(),
						agentNameWithModel.agentName()));
			} else {
				accumulators.computeIfAbsent(
						new AgentWithModel(agentId, agentNameWithModel.modelName()),
						agentWithModel -> new AgentRunAccumulator(agentNameWithModel.agentName()))
						.addRunsOf(unidentifiedAccumulator);
			}
		});

		accumulators.forEach((agentWithModel, accumulator) -> {
			// The current agent name wins over the name recorded in the runs, so renamed agents
			// show their present name.
			String displayName = currentAgentNamesById.getOrDefault(agentWithModel.agentId(),
					accumulator.agentNameSnapshot);
			rows.add(accumulator.build(agentWithModel.agentId(), agentWithModel.modelName(), displayName));
		});

		// Sorted by display name then model, so rows do not follow hash map order.
		rows.sort(Comparator.comparing(AgentModelStatisticsDto::agentName)
				.thenComparing(AgentModelStatisticsDto::modelName));
		return rows;
	}

	/**
	 * Names seen with an id in the runs take precedence over the currently registered agents.
	 */
	private @Nullable String resolveAgentId(String agentName, Map<String, String> currentAgentIdsByName) {
		String agentId = agentIdsBySnapshotName.get(agentName);
		if (agentId != null) {
			return agentId;
		}
		return currentAgentIdsByName.get(agentName);
	}

	private record AgentNameWithModel(String agentName, String modelName) {
	}

	private static final class AgentRunAccumulator {
		private final String agentNameSnapshot;
		private long successfulRunCount;
		private long failureCount;
		private final List<Long> runtimesMillis = new ArrayList<>();
		private final List<Double> costs = new ArrayList<>();
		private final List<Integer> findingCounts = new ArrayList<>();
		private final AiReviewFindingCounts.AiReviewFindingCounter ratingCounter = new AiReviewFindingCounts.AiReviewFindingCounter();

		private AgentRunAccumulator(String agentNameSnapshot) {
			this.agentNameSnapshot = agentNameSnapshot;
		}

		private void addFailures(long count) {
			this.failureCount += count;
		}

		private void addRunsOf(AgentRunAccumulator other) {
			successfulRunCount += other.successfulRunCount;
			failureCount += other.failureCount;
			runtimesMillis.addAll(other.runtimesMillis);
			costs.addAll(other.costs);
			findingCounts.addAll(other.findingCounts);
			ratingCounter.addAll(other.ratingCounter);
		}

		private void successfulRun(AiReviewRunSlicer.AgentModelRunSlice slice,
								   Map<String, EAiReviewFindingRating> consolidatedRatingsByFindingId) {
			successfulRunCount++;
			runtimesMillis.add(slice.runtimeMillis());
			costs.add(slice.cost());
			findingCounts.add(slice.findings().size());
			for (AiReviewFinding finding : slice.findings()) {
				// A finding without a consolidated rating passes null to the counter.
				ratingCounter.add(consolidatedRatingsByFindingId.get(finding.id()));
			}
		}

		private AgentModelStatisticsDto build(@Nullable String agentId, String modelName, String displayName) {
			return new AgentModelStatisticsDto(agentId, displayName, modelName, successfulRunCount,
					failureCount, DistributionStatistics.fromValues(runtimesMillis),
					DistributionStatistics.fromValues(costs), DistributionStatistics.fromValues(findingCounts),
					ratingCounter.build());
		}
	}
}
