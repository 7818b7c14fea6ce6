package com.melnevo.service.ai.review.benchmark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.pricing.TokenUsage;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.AiReviewStepCost;
import com.melnevo.index.ai.merge_request.response.AiReviewFinding;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingRating;
import com.melnevo.index.ai.merge_request.response.EAiReviewFindingSeverity;
import com.melnevo.service.ai.review.AiReviewFindingCounts;

/** The benchmark overview of review runs whose agents carry no id in the stored review. */
class AiReviewBenchmarkOverviewCalculatorTest {

	/**
	 * Successful runs of two agents without id count as runs with their runtime, cost and findings: the agent that is
	 * registered under its name is given its id, the other one keeps a row without id.
	 */
	@Test
	void successfulRunsWithoutAgentIdAreCountedAsRuns() {
		AiMergeRequestReviewEntry entry = new AiMergeRequestReviewEntry(new AiReviewResponse("review", List.of(
				new AiReviewFinding("finding", "Division by zero", "src/Calc.java", 3, 3, EAiReviewFindingSeverity.MAJOR,
						List.of("Known Agent"))), "One bug"), 0, 5000, "head", "admin", List.of(), List.of(),
				List.of(step("Known Agent", 1000, 4000), step("Gone Agent", 2000, 2500)));
		AiReviewBenchmarkOverviewCalculator calculator = new AiReviewBenchmarkOverviewCalculator();
		calculator.addRun(entry, Map.of("finding", EAiReviewFindingRating.POSITIVE));

		List<AgentModelStatisticsDto> rows = calculator.build(Map.of("known-id", "Known Agent"));
		assertEquals(List.of("null Gone Agent 1/0 500.0 0.0", "known-id Known Agent 1/0 3000.0 1.0"), rows.stream()
				.map(row -> row.agentId() + " " + row.agentName() + " " + row.runCount() + "/" + row.failureCount()
						+ " " + row.runtimeMillis().average() + " " + row.commentCount().average()).toList());
		assertEquals(new AiReviewFindingCounts(1, 0, 0), rows.get(1).ratingCounts());
	}

	private static AiReviewStepCost step(String agentName, long start, long end) {
		return new AiReviewStepCost(EAiTask.MERGE_REQUEST_REVIEW, agentName, "model", agentName, TokenUsage.ZERO, 0.5,
				start, end);
	}
}
