/*
 * Drops the code-review findings that a second, tool-equipped model run refutes, and keeps
 * everything else. Findings are paired with their agent's chat model, capped in number and checked
 * in parallel on a small pool. Each run gets a fresh file-search tool on the source commit, a
 * turn-budgeted chat model and the diff hunks covering the claimed lines. Refuted findings are
 * gathered in completion order and removed by identity when the agent outputs are rebuilt. The
 * progress listener hears the task count once, then one call per finished run.
 */
package com.melnevo.index.ai.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.concurrency.WrappedExecutorServiceProducer;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.ai.merge_request.diff_formatting.FileDiffLineRangeFilter;
import com.melnevo.index.ai.merge_request.response.AgentReviewOutput;
import com.melnevo.index.ai.merge_request.response.LlmAiReviewFinding;
import com.melnevo.index.ai.merge_request.response.LlmAiReviewResponse;
import com.melnevo.index.ai.tool.AgentToolErrors;
import com.melnevo.index.ai.tool.FileSearchTool;
import com.melnevo.index.merge_request.MergeRequestIdentifier;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Removes the agents' review findings that a second verification pass refutes.
 *
 * <p>
 * Each finding is checked on its own by the chat model of the agent that reported it, with search tools on the
 * source tree at the merge request's source commit and the part of the diff that covers the claimed lines.
 * </p>
 *
 * <p>
 * A finding survives unless a verification run explicitly refutes it. Runs that fail or give any other verdict keep
 * the finding.
 * </p>
 */
@NullMarked
public class AiReviewFindingVerifier {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Ceiling on assistant turns per verification run. */
	private static final int MAX_LLM_REQUESTS = 10;

	/** Slack above {@link #MAX_LLM_REQUESTS} for the forced final answer (see {@link LlmRequestBudgetChatModel}). */
	private static final int FORCED_FINISH_SLACK_LLM_REQUESTS = 3;

	/** Upper bound on how many findings a single review gets verified. A finding beyond it is kept unverified. */
	private static final int MAX_VERIFIED_FINDINGS = 40;

	/**
	 * Precedes the pretty-printed JSON of the finding in the user message.
	 */
	private static final String FINDING_PROMPT_PREFIX = "Finding to check:";

	/**
	 * First block of the system message; the diff it mentions is the diffAtClaimedLines field of
	 * the finding JSON.
	 */
	private static final String TASK_INTRODUCTION =
			"""
					You are checking whether a specific code-review finding is real. \
					Your job is to REFUTE it if you can: reviewers before you were rewarded for reporting issues, so some of what they reported does not survive contact with the surrounding code.

					The finding comes with the part of the merge request's diff that covers the lines it points at, so you \
					can see what this merge request actually changed there. When that diff is absent, the merge request \
					did not change those lines at all — the finding is then about pre-existing code, which is worth \
					weighing, though a change elsewhere can still be what makes such code wrong.

					Start from what you already have: the claim, and that diff. Reach for the search tools when it does not \
					settle the claim — to read the file around the claimed lines, its callers, a base class, the existing \
					tests, or validation that may already happen elsewhere. Judge the claim against what the code actually \
					does.""";

	/**
	 * Formatted with MAX_LLM_REQUESTS in buildSystemMessage, so the prompt states the same limit
	 * that LlmRequestBudgetChatModel is given.
	 */
	private static final String LLM_REQUEST_BUDGET_INSTRUCTION =
			"At most %d assistant turns are available for this check. A turn is one reply from you, no "
					+ "matter how many tool calls it contains, so issue independent calls together rather "
					+ "than one at a time. You are judging one claim and you already have the diff for the "
					+ "lines it points at, so start there and read only what the claim needs. A handful of "
					+ "reads is normally enough. An unsure verdict keeps the finding, so there is no pressure "
					+ "to reach a confident one.";

	/**
	 * Handed to LlmRequestBudgetChatModel for the turn it forces once the budget is used up.
	 */
	private static final String FORCED_FINISH_INSTRUCTION =
			"You have used up your budget of %d assistant turns. Answer now with the verdict JSON "
					+ "described in the system message, and do not call any more tools. If you have not "
					+ "found evidence that refutes the finding, answer UNSURE rather than guessing.";

	private static final String JUDGING_CRITERIA =
			"""
					Refute a finding when the code plainly contradicts it: the check the finding says is missing exists, \
					the case it says is untested is covered, the value it says is unvalidated is validated before it \
					arrives, the referenced location does not contain what the finding describes, or the file it names \
					does not exist at all.

					Do NOT refute a finding merely because it is a matter of taste, because you would have phrased it \
					differently, or because you could not find enough context to decide. If you are not sure, say so — \
					an unsure verdict keeps the finding.""";

	/**
	 * Only "REFUTED" has an effect in interpret; "REAL", "UNSURE" or any other text keeps the
	 * finding.
	 */
	private static final String RESPONSE_FORMAT_INSTRUCTION =
			"""
					Name the evidence in your reason: the file and lines you actually looked at. A refuted finding is \
					removed from the review without a trace, so its reason has to be enough for a reader to check the \
					call afterwards. Valid values for "verdict" are "REAL", "REFUTED", or "UNSURE".""";

	private final IndexLayer indexLayer;
	private final IProjectId projectId;
	/**
	 * Maps an agent name to the model that verifies its findings; a null result leaves that
	 * agent's findings unverified.
	 */
	private final Function<String, @Nullable ChatModel> chatModelByAgentName;
	private final MergeRequestIdentifier mergeRequest;
	/**
	 * Called from collectRefuted on the calling thread, not from the pool threads.
	 */
	private final IVerificationProgressListener progressListener;

	public AiReviewFindingVerifier(IndexLayer indexLayer, IProjectId projectId,
								   Function<String, @Nullable ChatModel> chatModelByAgentName,
								   MergeRequestIdentifier mergeRequest, IVerificationProgressListener progressListener) {
		this.indexLayer = indexLayer;
		this.projectId = projectId;
		this.chatModelByAgentName = chatModelByAgentName;
		this.mergeRequest = mergeRequest;
		this.progressListener = progressListener;
	}

	/**
	 * Returns {@code agentOutputs} with those findings dropped that a verification run refuted. Whatever is not
	 * refuted is kept exactly as reported.
	 */
	public List<AgentReviewOutput> removeRefutedFindings(List<AgentReviewOutput> agentOutputs,
														 CommitDescriptor sourceHeadCommit,
														 Map<String, String> diffsByFile) {
		List<VerificationTask> tasks = collectTasks(agentOutputs);
		// Returns the same list instance and makes no listener call when nothing is verifiable.
		if (tasks.isEmpty()) {
			return agentOutputs;
		}
		// The count is after the MAX_VERIFIED_FINDINGS cap, so it matches the number of
		// commentVerified calls on a run that is not interrupted.
		progressListener.verificationStarted(tasks.size());
		List<LlmAiReviewFinding> refuted = runVerifications(tasks, sourceHeadCommit, diffsByFile);
		// The input list is returned unchanged here; a new list is built only when at least one
		// finding was refuted.
		if (refuted.isEmpty()) {
			return agentOutputs;
		}
		return withoutFindings(agentOutputs, refuted);
	}

	private List<VerificationTask> collectTasks(List<AgentReviewOutput> agentOutputs) {
		List<VerificationTask> tasks = new ArrayList<>();
		for (AgentReviewOutput output : agentOutputs) {
			List<LlmAiReviewFinding> findings = output.response().findings();
			// Checked before the model lookup, so agents without findings neither trigger a lookup
			// nor a warning.
			if (findings.isEmpty()) {
				continue;
			}
			ChatModel chatModel = chatModelByAgentName.apply(output.agentName());
			if (chatModel == null) {
				LOGGER.warn("No AI model is configured to verify the findings of agent '{}', so its {} finding(s) "
						+ "are kept unverified.", output.agentName(), findings.size());
				continue;
			}
			for (LlmAiReviewFinding finding : findings) {
				tasks.add(new VerificationTask(output.agentName(), chatModel, finding));
			}
		}
		// Tasks are in agent order, so with three agents of 20 findings each, the first two
		// agents' 40 findings are verified and the third agent's 20 are kept unverified.
		if (tasks.size() > MAX_VERIFIED_FINDINGS) {
			LOGGER.warn("A review produced {} findings; only the first {} are verified, the rest are kept "
					+ "unverified.", tasks.size(), MAX_VERIFIED_FINDINGS);
			// A subList view of the local list; nothing else holds the backing list.
			return tasks.subList(0, MAX_VERIFIED_FINDINGS);
		}
		return tasks;
	}

	private List<LlmAiReviewFinding> runVerifications(List<VerificationTask> tasks, CommitDescriptor sourceHeadCommit,
													  Map<String, String> diffsByFile) {
		// At most eight threads; 3 tasks give 3 threads, 40 tasks give 8. Tasks is never empty
		// here, so the size is at least 1.
		ExecutorService pool = WrappedExecutorServiceProducer.newFixedThreadPool(Math.min(tasks.size(), 8));
		try {
			CompletionService<VerificationOutcome> completionService = new ExecutorCompletionService<>(pool);
			for (VerificationTask task : tasks) {
				// Every task shares the same commit and diff map across threads.
				completionService.submit(() -> verify(task, sourceHeadCommit, diffsByFile));
			}
			// Blocks until every run has produced an outcome or the thread is interrupted.
			return collectRefuted(completionService, tasks.size(), progressListener);
		} finally {
			// shutdown does not stop runs already submitted, so after an interrupt the remaining
			// runs still finish in the background.
			pool.shutdown();
		}
	}

	private static List<LlmAiReviewFinding> collectRefuted(
			CompletionService<VerificationOutcome> completionService,
			int taskCount, IVerificationProgressListener progressListener) {
		List<LlmAiReviewFinding> refuted = new ArrayList<>();
		// Outcomes arrive in completion order, not submission order; only the count of taken
		// results matters.
		for (int completed = 0; completed < taskCount; completed++) {
			try {
				// An exception reaching this get() is no verdict, so the finding is not refuted.
				VerificationOutcome outcome = completionService.take().get();
				if (outcome.refuted()) {
					refuted.add(outcome.finding());
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag that take() cleared, so callers still see the
				// interruption.
				Thread.currentThread().interrupt();
				LOGGER.warn("Interrupted while verifying review findings. The remaining findings are kept.", e);
				return refuted;
			} catch (ExecutionException e) {
				ReviewCanceledException.rethrowIfCanceled(e);
				LOGGER.warn("A finding verification failed unexpectedly. The finding is kept.", e);
			}
			// Reached for refuted, kept and failed runs alike, but not after an interrupt.
			progressListener.commentVerified();
		}
		return refuted;
	}

	/** The system message sent with every verification call. */
	@VisibleForTesting
	static String buildSystemMessage() {
		// Blocks are separated by blank lines in the order introduction, tool usage, turn budget,
		// judging criteria, response format.
		return String.join("\n\n",
				TASK_INTRODUCTION,
				"The source code that Melnevo analyzed at the merge request's source commit is available through the provided search tools (glob, grep, read). When the diff alone is not enough to judge a change -- for example a called method, type, or constant is not shown -- use them to inspect the surrounding code before drawing a conclusion.\n\nThe file paths you are given -- in the diff headers, and in a finding you are asked to check -- are already the complete paths that read accepts. Pass such a path to read unchanged. Do NOT call glob to locate a file whose path you already have; glob is only for discovering files you were given no path for.",
				LLM_REQUEST_BUDGET_INSTRUCTION.formatted(MAX_LLM_REQUESTS),
				JUDGING_CRITERIA,
				RESPONSE_FORMAT_INSTRUCTION);
	}

	/**
	 * Runs on a pool thread. Any failure becomes a kept outcome, so one bad run does not affect
	 * the others.
	 */
	private VerificationOutcome verify(VerificationTask task, CommitDescriptor sourceHeadCommit, Map<String, String> diffsByFile) {
		LlmAiReviewFinding finding = task.finding();
		try {
			// Each run opens its own storage system and search tool instead of sharing one across
			// threads.
			ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
			FileSearchTool fileSearchTool = FileSearchTool.forCommit(projectStorageSystem, sourceHeadCommit);
			// Wraps the agent's model so one run gets 10 turns plus 3 slack turns for the forced
			// final answer.
			ChatModel chatModel = new LlmRequestBudgetChatModel(task.chatModel(), MAX_LLM_REQUESTS,
					FORCED_FINISH_SLACK_LLM_REQUESTS,
					FORCED_FINISH_INSTRUCTION.formatted(MAX_LLM_REQUESTS), mergeRequest);
			FindingVerifier verifier = AgentToolErrors.applyTo(AiServices.builder(FindingVerifier.class))
					.chatModel(chatModel)
					.systemMessageProvider(_ -> buildSystemMessage())
					.tools(fileSearchTool)
					.maxSequentialToolsInvocations(MAX_LLM_REQUESTS + FORCED_FINISH_SLACK_LLM_REQUESTS)
					.build();
			Verdict verdict = verifier.verify(describeFinding(finding, diffsByFile));
			return interpret(verdict, task);
		} catch (StorageException | RuntimeException e) {
			// Cancellation of the review is not a verification failure, so it is rethrown instead of logged.
			ReviewCanceledException.rethrowIfCanceled(e);
			LOGGER.warn("Could not verify the finding '{}' reported by agent '{}'. The finding is kept.", finding.description(), task.agentName(), e);
			return VerificationOutcome.kept(finding);
		}
	}

	private static VerificationOutcome interpret(Verdict verdict, VerificationTask task) {
		// Case-insensitive, so "refuted" also counts; a null verdict field makes equalsIgnoreCase
		// false and keeps the finding.
		if (!"REFUTED".equalsIgnoreCase(verdict.verdict())) {
			return VerificationOutcome.kept(task.finding());
		}
		LOGGER.info("Dropping finding '{}' reported by agent '{}': {}", task.finding().description(), task.agentName(), verdict.reason());
		return VerificationOutcome.refuted(task.finding());
	}

	/** Builds the user message describing the finding to check, including the diff at its claimed lines. */
	@VisibleForTesting
	static String describeFinding(LlmAiReviewFinding finding, Map<String, String> diffsByFile) {
		FindingToCheck payload = new FindingToCheck(
				finding.filePath(),
				finding.startLine() + "-" + finding.endLine(),
				finding.severity().name().toLowerCase(Locale.ROOT),
				finding.description(),
				diffAtClaimedLines(finding, diffsByFile));
		return FINDING_PROMPT_PREFIX + "\n" + JsonUtils.serializeToJSONPrettyPrint(payload);
	}

	/**
	 * The part of the merge request's diff that actually covers the lines the finding points at, so the verifier can
	 * see whether the lines were changed or pre-existing. {@code null} when the file has no diff or no hunk overlaps
	 * the claimed lines.
	 */
	private static @Nullable String diffAtClaimedLines(LlmAiReviewFinding finding, Map<String, String> diffsByFile) {
		// Looked up by the finding's exact path, so a path spelled differently from the diff map
		// key finds no diff.
		String fileDiff = diffsByFile.get(finding.filePath());
		if (fileDiff == null) {
			return null;
		}
		String claimedHunks = FileDiffLineRangeFilter.hunksOverlapping(fileDiff, finding.startLine(), finding.endLine());
		// An empty result counts like no diff, so the model is told the lines were not changed by
		// the merge request.
		if (StringUtils.isEmpty(claimedHunks)) {
			return null;
		}
		return claimedHunks;
	}

	/**
	 * Component names become the JSON keys the model reads, including diffAtClaimedLines referred
	 * to by the task introduction.
	 */
	private record FindingToCheck(
			@JsonProperty String file,
			@JsonProperty String lines,
			@JsonProperty String severityAsReported,
			@JsonProperty String claim,
			@JsonProperty @Nullable String diffAtClaimedLines
	) {
	}

	private static List<AgentReviewOutput> withoutFindings(List<AgentReviewOutput> agentOutputs,
														   List<LlmAiReviewFinding> refuted) {
		List<AgentReviewOutput> kept = new ArrayList<>(agentOutputs.size());
		for (AgentReviewOutput output : agentOutputs) {
			// Compares by reference, so only the very instance that was verified is dropped; an
			// equal finding in another output stays. Cost is the number of refuted findings times
			// the findings per output.
			List<LlmAiReviewFinding> keptFindings = output.response().findings().stream()
					.filter(finding -> refuted.stream().noneMatch(dropped -> dropped == finding))
					.toList();
			// Every output is rebuilt, even one with nothing removed, and its summary comment is
			// carried over as is.
			kept.add(new AgentReviewOutput(output.agentName(),
					new LlmAiReviewResponse(keptFindings, output.response().summaryComment())));
		}
		return kept;
	}

	/**
	 * Implemented by the AiServices proxy: the parameter fills the {{finding}} template and the
	 * reply is parsed into a Verdict.
	 */
	private interface FindingVerifier {
		@UserMessage("{{finding}}")
		Verdict verify(@V("finding") String finding);
	}

	public interface IVerificationProgressListener {
		/**
		 * No-op listener for callers that do not track progress.
		 */
		IVerificationProgressListener NONE = new IVerificationProgressListener() {
			@Override
			public void verificationStarted(int findingCount) {
			}

			@Override
			public void commentVerified() {
			}
		};

		/** Called once, before the verification runs start, with the number of findings that get a run. */
		void verificationStarted(int findingCount);

		/** Called after each finding's verification run finished, refuted or not. */
		void commentVerified();
	}

	/**
	 * Carries the agent name only for logging; the model is already resolved from it.
	 */
	private record VerificationTask(String agentName, ChatModel chatModel, LlmAiReviewFinding finding) {
	}

	/**
	 * The finding is kept on both outcomes so collectRefuted can report it by reference.
	 */
	private record VerificationOutcome(LlmAiReviewFinding finding, boolean refuted) {

		static VerificationOutcome kept(LlmAiReviewFinding finding) {
			return new VerificationOutcome(finding, false);
		}

		static VerificationOutcome refuted(LlmAiReviewFinding finding) {
			return new VerificationOutcome(finding, true);
		}
	}

	/**
	 * Mirrors the JSON answer the system message asks for; the reason is only logged when a
	 * finding is dropped.
	 */
	private record Verdict(@JsonProperty String verdict, @JsonProperty String reason) {
	}
}
