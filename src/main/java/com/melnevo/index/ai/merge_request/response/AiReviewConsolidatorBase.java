package com.melnevo.index.ai.merge_request.response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Template that merges the structurally-validated output of several review agents into one persisted
 * {@link AiReviewResponse}. A strategy only decides how the findings are consolidated and how the
 * per-agent summaries are composed into the review summary ({@link #consolidateReview}); the resulting
 * findings are sorted and id-assigned by {@link AiReviewIdAssigner}, shared by all strategies.
 */
@NullMarked
public abstract class AiReviewConsolidatorBase {

	/**
	 * Orders findings by file, line range, agents and description, so the consolidated order never depends
	 * on processing order.
	 */
	private static final Comparator<AttributedLlmFinding> FINDING_CONSOLIDATION_COMPARATOR = Comparator
			.comparing((AttributedLlmFinding attributed) -> attributed.finding().filePath())
			.thenComparingInt(attributed -> attributed.finding().startLine())
			.thenComparingInt(attributed -> attributed.finding().endLine())
			.thenComparing(attributed -> String.join(",", attributed.agentNames()))
			.thenComparing(attributed -> attributed.finding().description());

	/**
	 * Consolidates {@code agentOutputs} — the structurally-validated output of every review agent — into
	 * one {@link AiReviewResponse} with a fresh random id.
	 *
	 * @param agentOutputs
	 * 		the structurally-validated output of every review agent; at least one.
	 * @param failedAgentNames
	 * 		the agents that did not produce output, disclosed in the review summary. Empty when every agent
	 * 		finished.
	 */
	public final AiReviewResponse consolidate(List<AgentReviewOutput> agentOutputs, List<String> failedAgentNames) {
		// Subclasses rely on this check, since their contract guarantees at least one agent
		// output.
		if (agentOutputs.isEmpty()) {
			throw new IllegalArgumentException("Cannot consolidate the output of zero review agents.");
		}
		ConsolidatedReview consolidated = consolidateReview(agentOutputs, failedAgentNames);
		// The findings are copied because the strategy may return an immutable list, such as one
		// from List.copyOf, which cannot be sorted in place.
		List<AttributedLlmFinding> findings = new ArrayList<>(consolidated.findings());
		// Sorting must precede id assignment, since ids hash the list position; a different order
		// would change every id.
		findings.sort(FINDING_CONSOLIDATION_COMPARATOR);
		// The review id is random on each call, so consolidating the same input twice yields
		// different review ids, while finding ids stay the same.
		return new AiReviewResponse(UUID.randomUUID().toString(), AiReviewIdAssigner.assignIds(findings),
				consolidated.summary());
	}

	/**
	 * The strategy-specific consolidation: which findings survive, how duplicate findings combine, and how
	 * the per-agent summaries are composed. {@code agentOutputs} is guaranteed to contain at least one
	 * entry.
	 */
	abstract ConsolidatedReview consolidateReview(List<AgentReviewOutput> agentOutputs, List<String> failedAgentNames);

	/**
	 * The consolidated review: {@code findings} not yet sorted or id-assigned and the {@code summary}
	 * comment a strategy composed from the per-agent summaries. A strategy without a summary comment
	 * passes {@code null}.
	 */
	record ConsolidatedReview(List<AttributedLlmFinding> findings, @Nullable String summary) {
	}

}
