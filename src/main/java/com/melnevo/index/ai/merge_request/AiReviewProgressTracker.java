package com.melnevo.index.ai.merge_request;

import com.melnevo.index.ai.tool.IAgentActivityListener;
import com.melnevo.index.ai.tool.ToolActivityDescriber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Collects live review progress and notifies the engine's progress listener on every change.
 */
@NullMarked
class AiReviewProgressTracker implements AiReviewFindingVerifier.IVerificationProgressListener {

	/**
	 * The newest events retained per agent; the oldest ones are discarded.
	 */
	@VisibleForTesting
	static final int MAX_EVENTS_PER_AGENT = 2000;

	/** The maximum number of characters of a model "thought" kept in an event; longer summaries are cropped. */
	@VisibleForTesting
	static final int MAX_THOUGHT_CHARACTERS = 500;

	/**
	 * One entry per agent; swapped wholesale only via {@link #replaceAgentRuns}.
	 */
	private volatile AtomicReferenceArray<ReviewAgentProgress> agentProgress;

	/** The LLM request limit allotted to each agent run; kept so that rebuilding the rows preserves it. */
	private final int maxLlmRequestsPerAgent;

	private final AiMergeRequestReviewEngine.IReviewProgressListener listener;

	private volatile EReviewPhase phase = EReviewPhase.PREPARING;

	/** Start timestamps (millis) of the phases that have already been entered, keyed by phase. */
	private final Map<EReviewPhase, Long> phaseStartTimestamps = new ConcurrentHashMap<>();

	private final AtomicInteger verifiedComments = new AtomicInteger();

	private volatile int commentsToVerify;

	AiReviewProgressTracker(List<String> agentRunNames, int maxLlmRequestsPerAgent,
			AiMergeRequestReviewEngine.IReviewProgressListener listener) {
		this.maxLlmRequestsPerAgent = maxLlmRequestsPerAgent;
		this.listener = listener;
		this.agentProgress = buildStartingProgress(agentRunNames, maxLlmRequestsPerAgent);
	}

	/**
	 * Replaces the per-agent rows with fresh starting rows for the given agent runs and publishes the new state.
	 */
	void replaceAgentRuns(List<String> agentRunNames) {
		// Volatile swap: threads still holding an AgentReporter update whichever array they read
		// at that moment, so updates from older runs go to the replaced rows.
		agentProgress = buildStartingProgress(agentRunNames, maxLlmRequestsPerAgent);
		publish();
	}

	private static AtomicReferenceArray<ReviewAgentProgress> buildStartingProgress(List<String> agentRunNames,
			int maxLlmRequestsPerAgent) {
		AtomicReferenceArray<ReviewAgentProgress> progress = new AtomicReferenceArray<>(agentRunNames.size());
		for (int index = 0; index < agentRunNames.size(); index++) {
			progress.set(index, new ReviewAgentProgress(agentRunNames.get(index), EAgentStatus.STARTING, null, 0,
					maxLlmRequestsPerAgent, 0, null, List.of()));
		}
		return progress;
	}

	/** The agents have begun running: record their common start timestamp and move into the reviewing phase. */
	void agentsStarted() {
		long timestamp = DateTimeUtils.millisNow();
		// Every agent gets the same timestamp, taken once before the loop.
		for (int index = 0; index < agentProgress.length(); index++) {
			agentProgress.updateAndGet(index, progress -> withStartTimestamp(progress, timestamp));
		}
		enterPhase(EReviewPhase.REVIEWING);
	}

	/** An activity listener that records one agent's activity, identified by its index in the configured agents. */
	AgentReporter forAgent(int agentIndex) {
		return new AgentReporter(agentIndex);
	}

	@Override
	public void verificationStarted(int commentCount) {
		commentsToVerify = commentCount;
		enterPhase(EReviewPhase.VERIFYING);
	}

	@Override
	public void commentVerified() {
		verifiedComments.incrementAndGet();
		publish();
	}

	/** Records the start of the given {@code phase} and makes it the current one. */
	void enterPhase(EReviewPhase phase) {
		// Entering a phase again overwrites its earlier start timestamp.
		phaseStartTimestamps.put(phase, DateTimeUtils.millisNow());
		this.phase = phase;
		publish();
	}

	private AiReviewProgress snapshot() {
		// Reads each row separately without a lock, so one snapshot can mix rows from before and
		// after concurrent updates.
		List<ReviewAgentProgress> agents = new ArrayList<>(agentProgress.length());
		for (int index = 0; index < agentProgress.length(); index++) {
			agents.add(agentProgress.get(index));
		}
		return new AiReviewProgress(phase, agents, verifiedComments.get(), commentsToVerify,
				phaseStartTimestamps, DateTimeUtils.millisNow());
	}

	private void publish() {
		listener.progressChanged(snapshot());
	}

	private static ReviewAgentProgress withStartTimestamp(ReviewAgentProgress progress, long startTimestamp) {
		return new ReviewAgentProgress(progress.agentName(), progress.status(), progress.activity(),
				progress.llmRequestsUsed(), progress.maxLlmRequests(), startTimestamp, progress.endTimestamp(),
				progress.events());
	}

	private static ReviewAgentProgress withEvents(ReviewAgentProgress progress, List<ReviewAgentEvent> events) {
		return new ReviewAgentProgress(progress.agentName(), progress.status(), progress.activity(),
				progress.llmRequestsUsed(), progress.maxLlmRequests(), progress.startTimestamp(),
				progress.endTimestamp(), events);
	}

	/**
	 * Records the activity of one agent run: tool calls and the lifecycle (thinking, finished, failed) for the live
	 * status line, and the history of these into the agent's event list.
	 */
	class AgentReporter implements IAgentActivityListener {

		private final int agentIndex;

		/** Summary of the most recent tool activity, consumed by the next thinking phase. */
		private @Nullable String lastToolActivity = null;

		/** Event history; grows during the agent run, oldest at the head. */
		private final List<ReviewAgentEvent> events = new ArrayList<>();

		/** Turn counter: incremented at the start of each thinking phase and stamped onto the phase's events. */
		private int turn = 0;

		private AgentReporter(int agentIndex) {
			this.agentIndex = agentIndex;
		}

		@Override
		public void thinking() {
			String activity;
			if (lastToolActivity != null) {
				// A thinking turn that follows tool use names the tools; the summary is used only
				// once, so later turns without tools report no activity.
				activity = "Thinking about results from " + StringUtils.uncapitalize(lastToolActivity);
				lastToolActivity = null;
			} else {
				activity = null;
			}
			// The turn also serves as the LLM request count, e.g. after three thinking calls and a
			// limit of 2, reportedLlmRequests reports 2.
			turn++;
			appendEvent(new ReviewAgentEvent(DateTimeUtils.millisNow(), EReviewAgentEventType.THINKING, activity,
					turn));
			publishState(EAgentStatus.THINKING, activity);
		}

		@Override
		public void thought(String thinkingSummary) {
			appendEvent(new ReviewAgentEvent(DateTimeUtils.millisNow(), EReviewAgentEventType.THOUGHT,
					org.solmerio.lib.commons.string.StringUtils.truncateWithEllipsis(thinkingSummary.strip(),
							MAX_THOUGHT_CHARACTERS),
					turn));

			// Only the event list grows - the live status line stays on the previous "Thinking …" phase
			agentProgress.updateAndGet(agentIndex, progress -> withEvents(progress, events));
			publish();
		}

		@Override
		public void usingTools(List<String> toolDescriptions) {
			if (toolDescriptions.isEmpty()) {
				// No tool ran, so neither a status change nor an event is reported.
				return;
			}
			// Only the summary becomes the status line; each tool description still gets its own
			// event.
			String activity = ToolActivityDescriber.summarize(toolDescriptions);
			lastToolActivity = activity;
			for (String toolDescription : toolDescriptions) {
				appendEvent(new ReviewAgentEvent(DateTimeUtils.millisNow(), EReviewAgentEventType.TOOL_CALL,
						toolDescription, turn));
			}
			publishState(EAgentStatus.USING_TOOLS, activity);
		}

		/** The agent produced its comments: appends the closing event and publishes the final state. */
		void finishedSuccessfully(int reviewCommentCount) {
			appendEvent(new ReviewAgentEvent(DateTimeUtils.millisNow(), EReviewAgentEventType.FINISHED,
					"Produced " + reviewCommentCount + " "
							+ org.solmerio.lib.commons.string.StringUtils.pluralize("review comment",
									reviewCommentCount),
					turn));
			finish(EAgentStatus.SUCCEEDED);
		}

		/** The agent failed: appends the closing event and publishes the final state. */
		void failed(Throwable cause) {
			appendEvent(new ReviewAgentEvent(DateTimeUtils.millisNow(), EReviewAgentEventType.FAILED,
					ReviewFailureReasons.describe(cause), turn));
			finish(EAgentStatus.FAILED);
		}

		/** Publishes the agent's next state with an already current event list. */
		private void publishState(EAgentStatus status, @Nullable String activity) {
			agentProgress.updateAndGet(agentIndex,
					progress -> new ReviewAgentProgress(progress.agentName(), status, activity,
							reportedLlmRequests(progress),
							progress.maxLlmRequests(), progress.startTimestamp(), progress.endTimestamp(), events));
			publish();
		}

		/** Ends the agent's run: stamps the end timestamp and publishes the final state. */
		private void finish(EAgentStatus status) {
			long timestamp = DateTimeUtils.millisNow();
			agentProgress.updateAndGet(agentIndex,
					progress -> new ReviewAgentProgress(progress.agentName(), status, null,
							reportedLlmRequests(progress), progress.maxLlmRequests(),
							progress.startTimestamp(), timestamp, events));
			publish();
		}

		/** The LLM requests used so far, derived from the turn counter and capped at the per-agent limit. */
		private int reportedLlmRequests(ReviewAgentProgress progress) {
			// Capped at the limit, so the count never goes past maxLlmRequests, even when more
			// turns run.
			return Math.min(turn, progress.maxLlmRequests());
		}

		/** Appends an event within the retention cap: once full, the oldest event is dropped. */
		private void appendEvent(ReviewAgentEvent event) {
			if (events.size() >= MAX_EVENTS_PER_AGENT) {
				// Keeps at most MAX_EVENTS_PER_AGENT events: the 2001st event drops the oldest
				// one. Removing from the head of an ArrayList shifts every remaining element.
				events.removeFirst();
			}
			events.add(event);
		}
	}
}
