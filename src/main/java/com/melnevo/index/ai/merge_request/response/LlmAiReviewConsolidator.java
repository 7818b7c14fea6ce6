/*
 * Merges duplicate review findings from several agents by asking a chat model which findings
 * describe the same problem, then applies only the parts of its answer that pass checks. Findings
 * are numbered f1, f2, ... across all agents and grouped by file; that numbering is shared by the
 * prompt, the model's answer and the code that applies it. A merge is used only when its primary
 * is a known, not yet used finding in a file with two or more findings, and it keeps at least two
 * members from that file. Findings neither merged nor dropped are kept as reported. When there is
 * nothing to judge, the call throws one of the caught exceptions, or nothing survives, the whole
 * job goes to the fallback consolidator.
 */
package com.melnevo.index.ai.merge_request.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.ai.merge_request.MergeRequestReviewException;
import com.melnevo.index.ai.merge_request.ReviewCanceledException;

import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Consolidates the findings of several agents with a model: two agents examine the same changed file, fall over the
 * same problem from different directions, and would otherwise both comment on it.
 * <p>
 * The model judges whether two findings are one and the same. If the judgment fails or keeps no finding at all, the
 * fallback consolidator is used instead.
 */
@NullMarked
public class LlmAiReviewConsolidator extends AiReviewConsolidatorBase {

	/**
	 * Shared by the consolidation method and the helpers that reject parts of the model's answer.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Instructions for the model. Findings it does not mention stay exactly as their reviewer reported them.
	 */
	private static final String SYSTEM_MESSAGE = """
			You are consolidating the review comments and summaries of several independent code reviewers into one review for the developer who opened the merge request. Several reviewers examined the same diff from different angles, so the same problem may appear more than once, described differently and sometimes attributed to slightly different lines.

			You are given "reviewerSummaries", each reviewer's own summary of the merge request, and "findingsByFile", their findings grouped by the file they are in. Either can be empty.

			Your job:
			- Find the sets of findings that describe the SAME underlying problem, even when their line ranges differ. Only findings in the same file can be the same problem. Do not merge findings that merely sit near each other but are different problems.
			- Report ONLY sets of two or more findings. A finding you do not mention is kept exactly as its reviewer reported it, which is the right outcome for everything that is not a duplicate. Never report a finding on its own, and report no set at all when no two findings are the same problem.
			- For each set, pick the finding whose location best identifies the problem as the primary, choose the severity the evidence supports, and write one description in the shape the reviewers were asked for: one sentence naming what is wrong, then at most two more for the consequence and the fix, under 80 words, no headings, bullets only for content that really is a list. Where reviewers disagreed on severity, say so briefly instead of hiding it.
			- Drop a finding only when it says nothing actionable. Do NOT drop a finding because it repeats another one (report a merge instead), and do NOT drop one because you cannot judge it: you cannot see the code, only what the reviewers wrote.
			- Write one overall summary of the merge request from "reviewerSummaries", replacing them. They are your only account of what the change does, because the findings say nothing about that. Cover what the change sets out to do, whether it achieves it, and any concern with no single location in the code. A few sentences.
			- Never recap the findings there, neither as a list, nor as categories, nor as counts; each reaches the reader on its own. Only a finding the reader must not miss is worth naming, in one clause and without explaining it, and at most two ever are.

			Refer to findings ONLY by the ids you were given. Never invent an id, a file path, or a line number — locations come from the original findings, not from you.

			Rules for the JSON output:
			- Every entry of "merges" MUST name at least two ids, and no id may appear in more than one entry.
			- "severity" must be either "major" or "minor".
			- Every entry's "ids" MUST come from a single file's "findings" list.
			- "primaryId" MUST be one of that entry's "ids"; its location is used for the merged finding.
			- "description" and "summary" support Markdown.""";

	/**
	 * Each consolidation builds a new AI service on this model.
	 */
	private final ChatModel chatModel;

	/** Used when there is nothing to judge, no usable model answer, or the answer throws. */
	private final AiReviewConsolidatorBase fallback;

	/**
	 * The fallback receives the same agent outputs and failed-agent names that this consolidator
	 * was given.
	 */
	public LlmAiReviewConsolidator(ChatModel chatModel, AiReviewConsolidatorBase fallback) {
		this.chatModel = chatModel;
		this.fallback = fallback;
	}

	/**
	 * Whether there is anything a model call would have to judge: a second agent that could agree or disagree with
	 * the first, or two findings in one file of the single agent that reported.
	 */
	public static boolean needsModel(List<AgentReviewOutput> agentOutputs) {
		// Two agents with no findings at all still return true, because the model also writes the
		// combined summary. A single agent with f1 and f2 in Foo.java returns true, but one with
		// f1 in A.java and f2 in B.java returns false.
		return agentOutputs.size() > 1 || hasFileWithSeveralFindings(numberCandidates(agentOutputs));
	}

	@Override
	ConsolidatedReview consolidateReview(List<AgentReviewOutput> agentOutputs, List<String> failedAgentNames) {
		// The ids are assigned once and reused for the prompt and for applying the answer, so both
		// refer to the same findings.
		Map<String, AttributedLlmFinding> candidatesById = numberCandidates(agentOutputs);
		// Same test as needsModel, reusing the ids already computed.
		if (agentOutputs.size() <= 1 && !hasFileWithSeveralFindings(candidatesById)) {
			return fallback.consolidateReview(agentOutputs, failedAgentNames);
		}

		try {
			// The model sees the ids, and applyDecision must resolve them against this same map.
			ConsolidationDecision decision = askModel(agentOutputs, candidatesById);
			List<AttributedLlmFinding> consolidated = applyDecision(decision, candidatesById);
			// Findings can only disappear when they are dropped. If two findings in one file are
			// both dropped and there are no others, nothing is left, and the fallback is used
			// instead of publishing an empty review.
			if (!candidatesById.isEmpty() && consolidated.isEmpty()) {
				LOGGER.warn("The AI consolidation kept none of {} findings. "
						+ "Falling back to the deterministic merge.", candidatesById.size());
				return fallback.consolidateReview(agentOutputs, failedAgentNames);
			}
			// Even a successful result recomposes the summary, so an empty model summary falls
			// back to the agents' own summaries.
			return new ConsolidatedReview(consolidated,
					composeSummary(decision.summary(), agentOutputs, failedAgentNames));
		} catch (MergeRequestReviewException | JsonUtils.JsonSerializationRuntimeException | LangChain4jException e) {
			// Runs before the warning and the fallback, so anything it throws leaves this method
			// instead of leading to the fallback.
			ReviewCanceledException.rethrowIfCanceled(e);
			LOGGER.warn("AI consolidation of {} findings failed. Falling back to the deterministic merge.",
					candidatesById.size(), e);
			return fallback.consolidateReview(agentOutputs, failedAgentNames);
		}
	}

	private static boolean hasFileWithSeveralFindings(Map<String, AttributedLlmFinding> candidatesById) {
		// Only files with at least two findings can hold a duplicate.
		return idsByFile(candidatesById).values().stream().anyMatch(ids -> ids.size() > 1);
	}

	/**
	 * Files come out in order of first appearance, and ids within a file in numbering order,
	 * because the input map is a LinkedHashMap. That order shapes the prompt.
	 */
	private static Map<String, List<String>> idsByFile(Map<String, AttributedLlmFinding> candidatesById) {
		Map<String, List<String>> idsByFile = new LinkedHashMap<>();
		for (var candidate : candidatesById.entrySet()) {
			idsByFile.computeIfAbsent(candidate.getValue().finding().filePath(), file -> new ArrayList<>())
					.add(candidate.getKey());
		}
		return idsByFile;
	}

	/**
	 * Assigns the ids f1, f2, ... once, in agent order. The model and everything else refer to findings by them.
	 */
	private static Map<String, AttributedLlmFinding> numberCandidates(List<AgentReviewOutput> agentOutputs) {
		// Insertion order follows the agents and their findings, which later decides the order of
		// kept findings.
		Map<String, AttributedLlmFinding> candidatesById = new LinkedHashMap<>();
		int nextId = 1;
		for (AgentReviewOutput output : agentOutputs) {
			for (LlmAiReviewFinding finding : output.response().findings()) {
				// The counter is global rather than per agent. Agent A with two findings and agent
				// B with one give f1 and f2 to A and f3 to B. Each finding starts attributed to
				// its own agent only.
				candidatesById.put("f" + nextId, new AttributedLlmFinding(finding, List.of(output.agentName())));
				nextId++;
			}
		}
		return candidatesById;
	}

	private ConsolidationDecision askModel(List<AgentReviewOutput> agentOutputs,
			Map<String, AttributedLlmFinding> candidatesById)
			throws MergeRequestReviewException, JsonUtils.JsonSerializationRuntimeException {
		// The interface's system message and user template are applied by LangChain4j, which also
		// parses the model's JSON reply into ConsolidationDecision.
		FindingConsolidator consolidator = AiServices.builder(FindingConsolidator.class).chatModel(chatModel).build();
		List<FileCandidates> candidatesByFile = new ArrayList<>();
		// Every file is sent to the model, including files with one finding, even though those
		// cannot be merged.
		for (var file : idsByFile(candidatesById).entrySet()) {
			candidatesByFile.add(new FileCandidates(file.getKey(), CollectionUtils.map(file.getValue(),
					id -> Candidate.of(id, CollectionUtils.getExisting(candidatesById, id)))));
		}
		// The whole input is one JSON object with reviewerSummaries and findingsByFile, matching
		// the names the system message uses.
		return consolidator.consolidate(JsonUtils
				.serializeToJSON(new ConsolidationInput(reviewerSummaries(agentOutputs), candidatesByFile)));
	}

	/**
	 * The non-empty summaries of all agents, handed to the model to write the overall summary from.
	 */
	private static List<String> reviewerSummaries(List<AgentReviewOutput> agentOutputs) {
		List<String> summaries = new ArrayList<>();
		for (AgentReviewOutput output : agentOutputs) {
			String summary = output.response().summaryComment();
			// Empty summaries are left out so the model never sees blank entries.
			if (!StringUtils.isEmpty(summary)) {
				summaries.add(summary);
			}
		}
		return summaries;
	}

	private static List<AttributedLlmFinding> applyDecision(ConsolidationDecision decision,
			Map<String, AttributedLlmFinding> candidatesById) {
		// Computed from all candidates, so a finding alone in its file can be neither merged nor
		// dropped.
		Set<String> mergeableIds = mergeableIds(candidatesById);
		List<AttributedLlmFinding> consolidated = new ArrayList<>();
		// Collects ids already used by a merge or dropped; later merges and the final keep loop
		// skip them.
		Set<String> accountedFor = new LinkedHashSet<>();

		// Merges are applied in the model's order, so when two merges claim the same id, the
		// earlier one wins.
		for (FindingMerge merge : decision.merges()) {
			AttributedLlmFinding primary = resolvePrimary(merge, candidatesById, mergeableIds, accountedFor);
			if (primary == null) {
				continue;
			}
			Set<String> memberIds = mergeMemberIds(merge, primary, candidatesById, accountedFor);
			// A set reduced to its primary, for example because every other id was unknown, in
			// another file or already used, is skipped. Its primary then stays unaccounted for and
			// is kept as reported.
			if (memberIds.size() < 2) {
				continue;
			}
			// Marked only after the merge is accepted, so members of a rejected merge remain
			// available to later merges and to the keep loop.
			accountedFor.addAll(memberIds);
			consolidated.add(buildMergedFinding(merge, primary, memberIds, candidatesById));
		}

		// Only candidates that could have been merged can be dropped. Anything else counts as
		// reported, same as if the model had not mentioned it at all.
		List<String> droppedIds = decision.droppedIds().stream().filter(mergeableIds::contains).toList();
		// Adding an id that a merge already used changes nothing, because this is a set.
		accountedFor.addAll(droppedIds);
		// Iterating the map in insertion order keeps untouched findings in numbering order, after
		// all merged findings.
		for (var candidate : candidatesById.entrySet()) {
			if (!accountedFor.contains(candidate.getKey())) {
				// A finding that was neither merged nor dropped is kept as reported.
				consolidated.add(candidate.getValue());
			}
		}
		return consolidated;
	}

	private static Set<String> mergeableIds(Map<String, AttributedLlmFinding> candidatesById) {
		// Example: f1 and f2 in A.java and f3 alone in B.java give {f1, f2}.
		Set<String> mergeableIds = new LinkedHashSet<>();
		for (List<String> ids : idsByFile(candidatesById).values()) {
			if (ids.size() > 1) {
				mergeableIds.addAll(ids);
			}
		}
		return mergeableIds;
	}

	/** The member that defines the merged finding's location, or null if the merge cannot be used. */
	private static @Nullable AttributedLlmFinding resolvePrimary(FindingMerge merge,
			Map<String, AttributedLlmFinding> candidatesById, Set<String> mergeableIds, Set<String> accountedFor) {
		// A missing primaryId arrives as null, and LinkedHashMap.get(null) returns null, so it is
		// handled as an unknown id.
		AttributedLlmFinding primary = candidatesById.get(merge.primaryId());
		if (primary == null) {
			LOGGER.warn("The AI consolidation named the unknown finding id '{}' as a merge primary. " + "Ignoring it.",
					merge.primaryId());
			return null;
		}
		// A finding alone in its file has nothing to be merged with.
		if (!mergeableIds.contains(merge.primaryId())) {
			LOGGER.warn("The AI consolidation merged finding {}, the only one in {}. " + "Keeping it as reported.",
					merge.primaryId(), primary.finding().filePath());
			return null;
		}
		// Only the primary is checked here; members already used elsewhere are filtered in
		// mergeMemberIds.
		if (accountedFor.contains(merge.primaryId())) {
			LOGGER.warn("The AI consolidation used finding {} in more than one merge. Ignoring the later one.",
					merge.primaryId());
			return null;
		}
		return primary;
	}

	/**
	 * A set may only contain findings of the primary's file. Unknown ids and members that were already used in an
	 * earlier set are skipped.
	 */
	private static Set<String> mergeMemberIds(FindingMerge merge, AttributedLlmFinding primary,
			Map<String, AttributedLlmFinding> candidatesById, Set<String> accountedFor) {
		Set<String> memberIds = new LinkedHashSet<>();
		// The primary is always a member even when the model left it out of ids. Ids ["f3"] with
		// primary "f2" still give {f2, f3}.
		memberIds.add(merge.primaryId());
		for (String id : merge.ids()) {
			// The primary's id also appears in ids, but the LinkedHashSet absorbs the repeat.
			if (accountedFor.contains(id)) {
				continue;
			}
			AttributedLlmFinding candidate = candidatesById.get(id);
			if (candidate == null) {
				continue;
			}
			// Members in another file are skipped one by one; the rest of the set is still used.
			if (!candidate.finding().filePath().equals(primary.finding().filePath())) {
				LOGGER.warn(
						"The AI consolidation merged finding {} in {} with finding {} in {}. "
								+ "Ignoring it.", id,
						candidate.finding().filePath(), merge.primaryId(), primary.finding().filePath());
				continue;
			}
			memberIds.add(id);
		}
		return memberIds;
	}

	private static AttributedLlmFinding buildMergedFinding(FindingMerge merge, AttributedLlmFinding primary,
			Set<String> memberIds, Map<String, AttributedLlmFinding> candidatesById) {
		LlmAiReviewFinding primaryFinding = primary.finding();
		// Either severity may be the larger. The model's choice, or the primary's own when the
		// model gave none or the text cannot be parsed, is combined through moreSevereOf with the
		// same reduction over all members.
		EAiReviewFindingSeverity severity = EAiReviewFindingSeverity.moreSevereOf(
				parseSeverity(merge.severity(), primaryFinding.severity()),
				mostSevereMemberSeverity(memberIds, candidatesById));
		// Only the description may come from the model. File, start line and end line are always
		// the primary's, so the model can never move a finding.
		String description = StringUtils.isEmptyOrElse(merge.description(), primaryFinding.description());
		return new AttributedLlmFinding(
				new LlmAiReviewFinding(description, primaryFinding.filePath(), primaryFinding.startLine(),
						primaryFinding.endLine(), severity),
				mergedAgentNames(memberIds, candidatesById));
	}

	private static List<String> mergedAgentNames(Set<String> memberIds,
			Map<String, AttributedLlmFinding> candidatesById) {
		// Sorting also removes duplicates: members reported by "b" and by "a, b" give [a, b].
		SortedSet<String> agentNames = new TreeSet<>();
		for (String id : memberIds) {
			agentNames.addAll(CollectionUtils.getExisting(candidatesById, id).agentNames());
		}
		return List.copyOf(agentNames);
	}

	private static EAiReviewFindingSeverity mostSevereMemberSeverity(Set<String> memberIds,
			Map<String, AttributedLlmFinding> candidatesById) {
		// Each id here has been resolved earlier, so get finds a value. The stream has at least
		// two members because smaller sets were skipped, so the MINOR default is not reached from
		// applyDecision.
		return memberIds.stream().map(candidatesById::get).map(candidate -> candidate.finding().severity())
				.reduce(EAiReviewFindingSeverity::moreSevereOf).orElse(EAiReviewFindingSeverity.MINOR);
	}

	private static EAiReviewFindingSeverity parseSeverity(@Nullable String severity,
			EAiReviewFindingSeverity reportedSeverity) {
		// A merge with no severity keeps the primary's reported severity.
		if (severity == null) {
			return reportedSeverity;
		}
		// When valueOfIgnoreCase yields null, the primary's reported severity is used.
		return Objects.requireNonNullElse(EnumUtils.valueOfIgnoreCase(EAiReviewFindingSeverity.class, severity),
				reportedSeverity);
	}

	private static @Nullable String composeSummary(@Nullable String summary, List<AgentReviewOutput> agentOutputs,
			List<String> failedAgentNames) {
		String consolidatedSummary = summary;
		// An empty or missing model summary is replaced by the agents' summaries labelled by
		// agent, so a summary is not lost just because the model left it out.
		if (StringUtils.isEmpty(consolidatedSummary)) {
			consolidatedSummary = AgentSummaries.labelled(agentOutputs);
		}
		// Failed agents are added in both cases, including after the model's own summary.
		return AgentSummaries.withFailedAgents(consolidatedSummary, failedAgentNames);
	}
	//
	// Prompt input: findings are referenced by their assigned ids.
	//

	/**
	 * A finding as the model sees it.
	 */
	private record Candidate(@JsonProperty String id, @JsonProperty String reportedBy, @JsonProperty String lines,
			@JsonProperty String severity, @JsonProperty String claim) {
		static Candidate of(String id, AttributedLlmFinding attributed) {
			LlmAiReviewFinding finding = attributed.finding();
			// The line range becomes text such as "12-15", and severity is lower-cased to match
			// the "major" and "minor" values the system message asks for.
			return new Candidate(id, String.join(", ", attributed.agentNames()),
					finding.startLine() + "-" + finding.endLine(),
					finding.severity().name().toLowerCase(Locale.ROOT), finding.description());
		}
	}

	/**
	 * One entry per file, with the findings the model may merge among themselves.
	 */
	private record FileCandidates(@JsonProperty String file, @JsonProperty List<Candidate> findings) {
	}

	/**
	 * Serialized as the single user message.
	 */
	private record ConsolidationInput(@JsonProperty List<String> reviewerSummaries,
			@JsonProperty List<FileCandidates> findingsByFile) {
	}

	/**
	 * Parsed from the model's reply, so any field may be missing.
	 */
	private record ConsolidationDecision(@JsonProperty List<FindingMerge> merges, @JsonProperty List<String> droppedIds,
			@JsonProperty @Nullable String summary) {

		ConsolidationDecision {
			// Missing lists become empty, so applyDecision can iterate without null checks.
			merges = CollectionUtils.emptyIfNull(merges);
			droppedIds = CollectionUtils.emptyIfNull(droppedIds);
		}
	}

	/**
	 * Only ids is normalized; a missing primaryId is caught later as an unknown id.
	 */
	private record FindingMerge(@JsonProperty List<String> ids, @JsonProperty String primaryId,
			@JsonProperty @Nullable String severity, @JsonProperty @Nullable String description) {

		FindingMerge {
			ids = CollectionUtils.emptyIfNull(ids);
		}
	}

	//
	// AI Service
	//

	/**
	 * AI service interface for merging duplicate findings from several review agents.
	 */
	private interface FindingConsolidator {

		/**
		 * The system message is fixed, and the user message is only the serialized JSON input.
		 */
		@SystemMessage(SYSTEM_MESSAGE)
		@UserMessage("{{findingCandidates}}")
		ConsolidationDecision consolidate(@V("findingCandidates") String findingCandidates);
	}
}
