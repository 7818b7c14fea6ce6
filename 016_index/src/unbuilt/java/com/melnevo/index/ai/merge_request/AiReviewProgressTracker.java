package com.melnevo.index.ai.merge_request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Tracks the live progress of one merge request review across the agent and verification phases, and publishes
 * full {@link AiReviewProgress} snapshots to the registered listener. It is the single owner of agent snapshot
 * construction, so {@link AiMergeRequestReviewEngine} only has to report small events. All agent state lives in
 * a lock-free {@link AtomicReferenceArray}, so an agent updating its own slot never contends with another
 * agent's or the progress report's access.
 */
@NullMarked
class AiReviewProgressTracker implements AiReviewFindingVerifier.IVerificationProgressListener {

	/** One entry per agent of this run, in agent order. Each agent only updates its own slot. */
	private volatile AtomicReferenceArray<ReviewAgentProgress> agentProgress;
	/** The per-agent LLM request budget, kept when the agent runs are replaced. */
	private final int maxLlmRequestsPerAgent;
	/**
	 * Receives every snapshot synchronously on the thread that caused the change, including agent
	 * threads.
	 */
	private final AiMergeRequestReviewEngine.IReviewProgressListener listener;
	/** The current phase of the run. {@link EReviewPhase#REVIEWING} while the agents are still running. */
	private volatile EReviewPhase phase = EReviewPhase.PREPARING;
	/** Start timestamp of each phase the run has entered. */
	private final Map<EReviewPhase, Long> phaseStartTimestamps = new ConcurrentHashMap<>();
	private final AtomicInteger verifiedComments = new AtomicInteger();
	/**
	 * Volatile and written once when verification starts; readers may see 0 before that.
	 */
	private volatile int commentsToVerify;

	AiReviewProgressTracker(List<String> agentRunNames, int maxLlmRequestsPerAgent,
							AiMergeRequestReviewEngine.IReviewProgressListener listener) {
		this.maxLlmRequestsPerAgent = maxLlmRequestsPerAgent;
		this.listener = listener;
		// Each slot starts as STARTING with 0 requests used, start timestamp 0 and no end
		// timestamp.
		this.agentProgress = buildStartingProgress(agentRunNames, maxLlmRequestsPerAgent);
	}

	/** Replaces the agent set with fresh starting slots and publishes. */
	void replaceAgentRuns(List<String> agentRunNames) {
		// Swaps in a whole new array, so reporters created earlier write into the discarded one
		// and their updates no longer appear in snapshots.
		this.agentProgress = buildStartingProgress(agentRunNames, maxLlmRequestsPerAgent);
		publish();
	}

	private static AtomicReferenceArray<ReviewAgentProgress> buildStartingProgress(List<String> agentRunNames,
																				int maxLlmRequestsPerAgent) {
		AtomicReferenceArray<ReviewAgentProgress> progress = new AtomicReferenceArray<>(agentRunNames.size());
		for (int index = 0; index < agentRunNames.size(); index++) {
			progress.set(index, new ReviewAgentProgress(agentRunNames.get(index), EAgentStatus.STARTING,
					null, 0, maxLlmRequestsPerAgent, 0L, null));
		}
		return progress;
	}

	/** Marks agent execution as having started: records the start timestamp and moves into the review phase. */
	void agentsStarted() {
		long timestamp = DateTimeUtils.millisNow();
		for (int index = 0; index < agentProgress.length(); index++) {
			// updateAndGet keeps the slot's other fields, so a concurrent agent update is not
			// lost, unlike a plain set.
			agentProgress.updateAndGet(index, progress -> withStartTimestamp(progress, timestamp));
		}
		enterPhase(EReviewPhase.REVIEWING);
	}

	/** Returns the reporter an agent session uses to report its own progress (one per agent). */
	AgentReporter forAgent(int agentIndex) {
		return new AgentReporter(agentIndex);
	}

	@Override
	public void verificationStarted(int commentCount) {
		commentsToVerify = commentCount;
		// The count is set before the phase changes, so the first VERIFYING snapshot already
		// carries the total.
		enterPhase(EReviewPhase.VERIFYING);
	}

	@Override
	public void commentVerified() {
		verifiedComments.incrementAndGet();
		publish();
	}

	void enterPhase(EReviewPhase phase) {
		// Re-entering a phase overwrites its earlier start timestamp.
		phaseStartTimestamps.put(phase, DateTimeUtils.millisNow());
		this.phase = phase;
		publish();
	}

	private AiReviewProgress snapshot() {
		List<ReviewAgentProgress> agents = new ArrayList<>(agentProgress.length());
		for (int index = 0; index < agentProgress.length(); index++) {
			// Slots are read one by one, so a snapshot may mix states from different moments
			// across agents.
			agents.add(agentProgress.get(index));
		}
		// The timestamp map is passed by reference, not copied; later phase changes can appear in
		// an earlier snapshot.
		return new AiReviewProgress(phase, agents, verifiedComments.get(),
				commentsToVerify, phaseStartTimestamps,
				DateTimeUtils.millisNow());
	}

	private void publish() {
		listener.progressChanged(snapshot());
	}

	private static EAgentStatus terminalStatus(boolean succeeded) {
		return succeeded ? EAgentStatus.SUCCEEDED : EAgentStatus.FAILED;
	}

	private static ReviewAgentProgress withStartTimestamp(ReviewAgentProgress progress, long startTimestamp) {
		return new ReviewAgentProgress(progress.agentName(), progress.status(),
				progress.activity(), progress.llmRequestsUsed(), progress.maxLlmRequests(),
				startTimestamp, progress.endTimestamp());
	}

	/** Reports progress for one agent session into that agent's slot. */
	class AgentReporter {

		private final int agentIndex;
		/** Activity of the last completed tool batch; shown while the agent thinks about its results. */
		private @Nullable String lastToolActivity = null;

		private AgentReporter(int agentIndex) {
			this.agentIndex = agentIndex;
		}

		/** The agent started a new LLM request. */
		void thinking() {
			String activity = null;
			if (lastToolActivity != null) {
				// The tool activity is consumed once: only the first request after a tool batch
				// gets this label, and later requests get no activity.
				activity = "Thinking about results from " + StringUtils.uncapitalize(lastToolActivity);
				lastToolActivity = null;
			}
			// A lambda needs an effectively final local, hence this copy.
			String activityOfTurn = activity;
			agentProgress.updateAndGet(agentIndex,
					progress -> new ReviewAgentProgress(progress.agentName(), EAgentStatus.THINKING,
							activityOfTurn, Math.min(progress.llmRequestsUsed() + 1,
							progress.maxLlmRequests()), progress.maxLlmRequests(),
							progress.startTimestamp(), progress.endTimestamp()));
			publish();
		}

		/** The agent executed a batch of tools; {@code activity} describes what it is doing. */
		void usingTools(@Nullable String activity) {
			if (activity == null) {
				// A null activity neither changes the status nor clears the previous tool
				// activity.
				return;
			}
			lastToolActivity = activity;
			agentProgress.updateAndGet(agentIndex,
					progress -> new ReviewAgentProgress(progress.agentName(), EAgentStatus.USING_TOOLS,
							activity, progress.llmRequestsUsed(), progress.maxLlmRequests(),
							progress.startTimestamp(), progress.endTimestamp()));
			publish();
		}

		/** The agent session terminated with the given outcome; records its end timestamp. */
		void finished(boolean succeeded) {
			EAgentStatus status = terminalStatus(succeeded);
			long timestamp = DateTimeUtils.millisNow();
			agentProgress.updateAndGet(agentIndex,
					progress -> new ReviewAgentProgress(progress.agentName(), status, null,
							progress.llmRequestsUsed(), progress.maxLlmRequests(), progress.startTimestamp(),
							timestamp));
			publish();
		}
	}
}
