package com.melnevo.index.ai.merge_request.response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Default consolidation of {@link AiReviewConsolidatorBase}: each finding is kept independently of the
 * others, identical findings from several agents are merged, and no additional LLM call is made.
 */
@NullMarked
public class DeterministicAiReviewConsolidator extends AiReviewConsolidatorBase {

	/**
	 * The overview is the per-agent summary prose, attributed to its agent when several agents contribute;
	 * a lone agent's summary is kept exactly as it was produced.
	 */
	@Override
	ConsolidatedReview consolidateReview(List<AgentReviewOutput> agentOutputs, List<String> failedAgentNames) {
		return new ConsolidatedReview(deduplicateFindings(agentOutputs),
				composeSummary(agentOutputs, failedAgentNames));
	}

	private static List<AttributedLlmFinding> deduplicateFindings(List<AgentReviewOutput> agentOutputs) {
		Map<FindingIdentity, AttributedLlmFinding> findingsByIdentity = new HashMap<>();
		for (AgentReviewOutput output : agentOutputs) {
			for (LlmAiReviewFinding finding : output.response().findings()) {
				// Two findings count as duplicates only if path, both lines and description match
				// exactly; severity is not part of the identity and is reconciled in
				// combineDuplicates.
				findingsByIdentity.merge(FindingIdentity.of(finding),
						new AttributedLlmFinding(finding, List.of(output.agentName())),
						DeterministicAiReviewConsolidator::combineDuplicates);
			}
		}
		// HashMap iteration order is arbitrary; the base class sorts the result afterwards, so the
		// final order stays deterministic.
		return List.copyOf(findingsByIdentity.values());
	}

	private static AttributedLlmFinding combineDuplicates(AttributedLlmFinding first, AttributedLlmFinding second) {
		// A TreeSet both removes repeated agent names and sorts them, which keeps the comparator's
		// joined-names key stable.
		SortedSet<String> agentNames = new TreeSet<>(first.agentNames());
		agentNames.addAll(second.agentNames());
		LlmAiReviewFinding finding = first.finding();
		EAiReviewFindingSeverity severity = EAiReviewFindingSeverity.moreSevereOf(finding.severity(),
				second.finding().severity());
		return new AttributedLlmFinding(new LlmAiReviewFinding(finding.description(), finding.filePath(),
				finding.startLine(), finding.endLine(), severity), List.copyOf(agentNames));
	}

	/**
	 * A single contributing agent with no failed agents is the one-agent case, whose summary is kept
	 * exactly as it was produced. Otherwise the summaries are attributed, and the agents that did not
	 * finish are named.
	 */
	private static @Nullable String composeSummary(List<AgentReviewOutput> agentOutputs, List<String> failedAgentNames) {
		// Even one contributing agent gets a labelled summary when others failed, so the failure
		// caveat has context.
		if (agentOutputs.size() == 1 && failedAgentNames.isEmpty()) {
			// This may return null when the lone agent produced no summary.
			return agentOutputs.getFirst().response().summaryComment();
		}
		return AgentSummaries.withFailedAgents(AgentSummaries.labelled(agentOutputs), failedAgentNames);
	}

	private record FindingIdentity(String filePath, int startLine, int endLine, String description) {

		static FindingIdentity of(LlmAiReviewFinding finding) {
			return new FindingIdentity(finding.filePath(), finding.startLine(), finding.endLine(),
					finding.description());
		}
	}
}
