package com.melnevo.index.ai.merge_request.response;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Shared composition of agent-attributed and failure-caveated summary paragraphs.
 */
@NullMarked
final class AgentSummaries {

	private AgentSummaries() {
	}

	/**
	 * Joins the non-empty per-agent summaries into paragraphs, each opening with its bolded agent name;
	 * {@code null} when no agent contributed a summary.
	 */
	static @Nullable String labelled(List<AgentReviewOutput> agentOutputs) {
		// Agents keep their input order, so the paragraphs follow the order of agentOutputs.
		List<String> parts = new ArrayList<>();
		for (AgentReviewOutput output : agentOutputs) {
			String summary = output.response().summaryComment();
			// Agents with a null or empty summary are omitted instead of producing a label with no
			// text.
			if (!StringUtils.isEmpty(summary)) {
				parts.add("**" + output.agentName() + ":** " + summary);
			}
		}
		if (parts.isEmpty()) {
			return null;
		}
		return String.join("\n\n", parts);
	}

	/**
	 * Appends an italic paragraph naming the agents that did not finish, so an incomplete review reads as
	 * incomplete rather than as a deliberately thin one. Unchanged when no agent failed.
	 */
	static @Nullable String withFailedAgents(@Nullable String summary, List<String> failedAgentNames) {
		if (failedAgentNames.isEmpty()) {
			return summary;
		}
		String caveat = "_Not represented above, because these review agents did not finish: "
				+ String.join(", ", failedAgentNames) + "._";
		// With no summaries but failed agents, the caveat alone becomes the summary, so failures
		// are still disclosed.
		if (summary == null) {
			return caveat;
		}
		return summary + "\n\n" + caveat;
	}
}
