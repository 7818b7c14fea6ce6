package com.melnevo.index.ai.merge_request;

import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.ai.reviewagent.model.ReviewAgent;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;
import com.melnevo.core.concurrency.WrappedExecutorServiceProducer;
import com.melnevo.core.config.MelnevoSystemProperties;
import org.solmerio.engine.index.IndexLayer;
import com.melnevo.index.ai.merge_request.content.ChangesProvider;
import com.melnevo.index.ai.merge_request.content.ReviewContentException;
import com.melnevo.index.ai.merge_request.content.ReviewDataContext;
import com.melnevo.index.ai.merge_request.response.AgentReviewOutput;
import com.melnevo.index.ai.merge_request.response.AiReviewConsolidatorBase;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;
import com.melnevo.index.ai.merge_request.response.AiReviewResponseCleaner;
import com.melnevo.index.ai.merge_request.response.DeterministicAiReviewConsolidator;
import com.melnevo.index.ai.merge_request.response.LlmAiReviewConsolidator;
import com.melnevo.index.ai.merge_request.response.LlmAiReviewResponse;
import com.melnevo.index.ai.reviewagent.ReviewAgentToolProvisioner;
import com.melnevo.index.ai.tool.AgentActivityChatModel;
import com.melnevo.index.ai.tool.AgentToolErrors;
import com.melnevo.index.merge_request.MergeRequestIdentifier;

import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.function.UnaryOperator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Runs one AI review of a merge request in the agentic pipeline:
 * <ol>
 *   <li>builds the shared review context once,</li>
 *   <li>runs every selected {@link ReviewAgent} as an independent tool-calling review in parallel, each
 *       on its configured code review model (resolved via {@link EAiTask#MERGE_REQUEST_REVIEW} and the
 *       agent's name),</li>
 *   <li>optionally verifies the findings and merges the per-agent findings, either deterministically or with
 *       an LLM,</li>
 *   <li>persists the outcome together with a per-agent attribution.</li>
 * </ol>
 */
@NullMarked
public class AiMergeRequestReviewEngine {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The maximum number of LLM requests a single review agent may issue. */
	@VisibleForTesting
	static final int MAX_LLM_REQUESTS = 100;

	/** The moment the current review started. */
	private long startTimestamp;

	/**
	 * The number of LLM requests granted on top of {@link #MAX_LLM_REQUESTS} so that the agent can still finish
	 * its review after being instructed to.
	 */
	private static final int FORCED_FINISH_SLACK_LLM_REQUESTS = 5;

	private final IAiModelProvider aiModelProvider;
	private final IndexLayer readIndexLayer;
	private final IndexLayer writeIndexLayer;
	private final IProjectId projectId;
	private final ChatModelParameters parameters;
	private final UnaryOperator<ChatModel> chatModelDecorator;

	@FunctionalInterface
	public interface IReviewProgressListener {

		IReviewProgressListener NONE = progress -> {
		};

		/** Called with a snapshot whenever the progress changes. */
		void progressChanged(AiReviewProgress progress);
	}

	/**
	 * @param chatModelDecorator
	 * wraps every {@link ChatModel} this engine builds - for the agents as well as for verification and
	 * consolidation.
	 */
	public AiMergeRequestReviewEngine(IAiModelProvider aiModelProvider, IndexLayer readIndexLayer,
			IndexLayer writeIndexLayer, IProjectId projectId, ChatModelParameters parameters,
			UnaryOperator<ChatModel> chatModelDecorator) {
		this.aiModelProvider = aiModelProvider;
		this.readIndexLayer = readIndexLayer;
		this.writeIndexLayer = writeIndexLayer;
		this.projectId = projectId;
		this.parameters = parameters;
		this.chatModelDecorator = chatModelDecorator;
	}

	/**
	 * @param selectedAgents
	 * the review agents to run. Must not be empty.
	 * @param progressListener
	 * receives an {@link AiReviewProgress} snapshot whenever the review advances. May be
	 * {@link IReviewProgressListener#NONE} for callers that don't surface progress.
	 * @return the persisted review result
	 */
	public AiMergeRequestReviewEntry reviewMergeRequest(MergeRequestIdentifier mergeRequestIdentifier,
			List<ReviewAgent> selectedAgents,
			String triggeredBy, IReviewProgressListener progressListener)
			throws MergeRequestReviewException, StorageException, OidcStepUpAuthenticationRequiredException {
		LOGGER.info("Review for {} triggered by {}", mergeRequestIdentifier, triggeredBy);

		// Refuse before preparing the review input.
		if (selectedAgents.isEmpty()) {
			throw new MergeRequestReviewException("No review agent was selected for this merge request review.");
		}
		AiReviewProgressTracker progressTracker = new AiReviewProgressTracker(
				selectedAgents.stream().map(ReviewAgent::getName).toList(), MAX_LLM_REQUESTS,
				progressListener);
		progressTracker.enterPhase(EReviewPhase.PREPARING);
		// startTimestamp is an instance field, so running reviews on the same engine at the same
		// time would overwrite each other's start time.
		startTimestamp = System.currentTimeMillis();
		ReviewDataContext context = new ReviewDataContext(mergeRequestIdentifier, readIndexLayer, projectId);
		// Preparing the diff happens once here; every agent gets the same SharedReviewInput.
		SharedReviewInput sharedInput = buildSharedInput(context);

		// resolve everything that can fail before the expensive agent fan-out
		ReviewStepModels stepModels = new ReviewStepModels(aiModelProvider, parameters, chatModelDecorator);
		List<AgentRun> agentRuns = resolveAgentRuns(selectedAgents, stepModels);
		// The tracker is switched from agent names to run names because one agent can expand into
		// several runs.
		progressTracker.replaceAgentRuns(agentRuns.stream().map(AgentRun::runName).toList());

		List<AgentPrompt> agentPrompts = new ArrayList<>();
		for (AgentRun agentRun : agentRuns) {
			agentPrompts.add(new AgentPrompt(agentRun.agent(), agentRun.runName(),
					ReviewAgentPrompts.buildUserMessage(sharedInput.diff(), agentRun.agent(), context),
					agentRun.stepModel().chatModel(), agentRun.stepModel().session().getModelName(),
					agentRun.stepModel().session().getInteractionId()));
		}

		AgentOutcomes outcomes = runAgents(agentPrompts, sharedInput, mergeRequestIdentifier, progressTracker);
		List<AgentReviewOutput> reviewOutputs = verifyFindings(outcomes, sharedInput, stepModels,
				mergeRequestIdentifier, progressTracker);
		AiReviewResponse response = consolidate(reviewOutputs, outcomes.failedAgentNames(), stepModels, progressTracker);

		progressTracker.enterPhase(EReviewPhase.STORING);
		return persistReview(mergeRequestIdentifier, sharedInput, triggeredBy, response, outcomes,
				stepModels.stepCosts());
	}

	/**
	 * Per selected agent, one run per resolved model ({@link EAiTask#MERGE_REQUEST_REVIEW}, the agent's name):
	 * with a single model the run name is the agent's name, with several it is "name [model]" so that every
	 * model's findings remain separately visible.
	 */
	private static List<AgentRun> resolveAgentRuns(List<ReviewAgent> selectedAgents, ReviewStepModels stepModels)
			throws MergeRequestReviewException, OidcStepUpAuthenticationRequiredException {
		List<AgentRun> agentRuns = new ArrayList<>();
		for (ReviewAgent agent : selectedAgents) {
			// requireAll throws if the agent has no model, so a misconfiguration shows up before
			// any agent has started.
			List<ReviewStepModels.ReviewStepModel> agentStepModels = stepModels.requireAll(
					EAiTask.MERGE_REQUEST_REVIEW, agent.getName());
			for (ReviewStepModels.ReviewStepModel stepModel : agentStepModels) {
				// Every resolved model of an agent becomes its own run, so N models give N
				// parallel runs of that agent.
				agentRuns.add(new AgentRun(agent, runName(agent, stepModel, agentStepModels.size()), stepModel));
			}
		}
		return agentRuns;
	}

	private static String runName(ReviewAgent agent, ReviewStepModels.ReviewStepModel stepModel,
			int runCount) {
		// A single run keeps the plain agent name, so the stored name matches the agent.
		if (runCount == 1) {
			return agent.getName();
		}
		// Example: agent "Security" on models "a" and "b" becomes the runs "Security [a]" and
		// "Security [b]".
		return AiMergeRequestReviewEntry.createMultiModelRunName(agent.getName(), stepModel.session().getModelName());
	}

	/**
	 * Removes the findings refuted by the verification, if the verification is enabled. Runs without a
	 * configured verification model are left unverified.
	 */
	private List<AgentReviewOutput> verifyFindings(AgentOutcomes outcomes, SharedReviewInput sharedInput,
			ReviewStepModels stepModels, MergeRequestIdentifier mergeRequestIdentifier,
			AiReviewProgressTracker progressTracker)
			throws MergeRequestReviewException, OidcStepUpAuthenticationRequiredException {
		List<AgentReviewOutput> reviewOutputs = outcomes.reviewOutputs();
		if (!MelnevoSystemProperties.AI_REVIEW_VERIFY_FINDINGS.getValue()) {
			return reviewOutputs;
		}
		// runs whose agent has no verification model are absent from the map
		Map<String, ChatModel> modelsByRunName = new HashMap<>();
		// Several findings share one run name, so duplicates are removed before the model lookup.
		for (String runName : reviewOutputs.stream().map(AgentReviewOutput::agentName).distinct().toList()) {
			// The verification model is looked up under the agent's name, not the run name, so all
			// runs of one agent share it.
			String agentName = outcomes.agentNamesByRunName().get(runName);
			stepModels.find(EAiTask.MERGE_REQUEST_REVIEW_VERIFICATION, agentName)
					.ifPresent(stepModel -> modelsByRunName.put(runName, stepModel.chatModel()));
		}
		// A run with no entry in the map yields null from modelsByRunName::get, and its findings
		// stay unverified.
		return new AiReviewFindingVerifier(readIndexLayer, projectId, modelsByRunName::get, mergeRequestIdentifier,
				progressTracker).removeRefutedFindings(reviewOutputs, sharedInput.sourceHeadCommit(),
				sharedInput.diffsByFile());
	}

	/**
	 * Merges the findings of all runs. An LLM is used only if the consolidation is enabled, the findings need a
	 * model and a consolidation model is configured; otherwise the deterministic policy applies.
	 */
	private static AiReviewResponse consolidate(List<AgentReviewOutput> reviewOutputs, List<String> failedAgentNames,
			ReviewStepModels stepModels, AiReviewProgressTracker progressTracker)
			throws MergeRequestReviewException, OidcStepUpAuthenticationRequiredException {
		progressTracker.enterPhase(EReviewPhase.CONSOLIDATING);
		AiReviewConsolidatorBase deterministic = new DeterministicAiReviewConsolidator();
		// The deterministic policy is used without looking up any model when consolidation is
		// switched off or the findings don't need one.
		if (!MelnevoSystemProperties.AI_REVIEW_CONSOLIDATE_FINDINGS.getValue()
				|| !LlmAiReviewConsolidator.needsModel(reviewOutputs)) {
			return deterministic.consolidate(reviewOutputs, failedAgentNames);
		}
		Optional<ReviewStepModels.ReviewStepModel> stepModel = stepModels.find(
				EAiTask.MERGE_REQUEST_REVIEW_CONSOLIDATION, null);
		if (stepModel.isEmpty()) {
			LOGGER.info("No AI model is configured for the task {}, so the findings are merged by the deterministic"
					+ " policy instead.", EAiTask.MERGE_REQUEST_REVIEW_CONSOLIDATION);
			return deterministic.consolidate(reviewOutputs, failedAgentNames);
		}
		return new LlmAiReviewConsolidator(stepModel.get().chatModel(), deterministic)
				.consolidate(reviewOutputs, failedAgentNames);
	}

	/**
	 * Runs every agent concurrently. A single failing agent is logged and excluded; if every agent fails, the
	 * review as a whole fails.
	 */
	private AgentOutcomes runAgents(List<AgentPrompt> agentPrompts, SharedReviewInput sharedInput,
			MergeRequestIdentifier mergeRequestIdentifier, AiReviewProgressTracker progressTracker)
			throws MergeRequestReviewException {
		// There is one thread per prompt, so every run starts at once; there is no cap beyond the
		// number of runs.
		ExecutorService pool = WrappedExecutorServiceProducer.newFixedThreadPool(agentPrompts.size());
		try {
			CompletionService<AgentOutcome> completionService = new ExecutorCompletionService<>(pool);
			// The tracker is told the agents have started before any task is submitted.
			progressTracker.agentsStarted();
			for (int agentIndex = 0; agentIndex < agentPrompts.size(); agentIndex++) {
				AgentPrompt agentPrompt = agentPrompts.get(agentIndex);
				// Reporters are fetched by index, matching the order given to replaceAgentRuns, so
				// each run reports into its own slot.
				AiReviewProgressTracker.AgentReporter agentReporter = progressTracker.forAgent(agentIndex);
				completionService.submit(() -> runAgent(agentPrompt, agentReporter, sharedInput.sourceHeadCommit(),
						mergeRequestIdentifier));
			}
			return collectOutcomes(completionService, agentPrompts.size());
		} finally {
			// shutdown lets running tasks finish; if collection is cut short by an exception,
			// agents that are still working keep running.
			pool.shutdown();
		}
	}

	/**
	 * Collects every agent's outcome from the {@link CompletionService}. A task that fails unexpectedly fails the
	 * whole review.
	 */
	private static AgentOutcomes collectOutcomes(CompletionService<AgentOutcome> completionService, int agentCount)
			throws MergeRequestReviewException {
		List<AgentOutcome> outcomes = new ArrayList<>(agentCount);
		for (int completed = 0; completed < agentCount; completed++) {
			try {
				// Outcomes arrive in completion order, not submission order; AgentOutcomes.from
				// sorts them by run name.
				outcomes.add(completionService.take().get());
			} catch (InterruptedException e) {
				// The interrupt flag is restored so that callers further up can still see it.
				Thread.currentThread().interrupt();
				throw new MergeRequestReviewException("Interrupted while waiting for the review agents.", e);
			} catch (ExecutionException e) {
				// Only exceptions that escape runAgent land here, for example a cancellation
				// rethrown by it; such a case fails the whole review.
				throw new MergeRequestReviewException(
						"A review agent failed unexpectedly: " + e.getMessage(), e);
			}
		}
		return AgentOutcomes.from(outcomes);
	}

	/**
	 * Runs a single agent. Returns a successful outcome carrying the agent's findings, or a failed outcome (null
	 * response) if the agent itself broke - the rest of the review continues without it.
	 */
	private AgentOutcome runAgent(AgentPrompt agentPrompt, AiReviewProgressTracker.AgentReporter agentReporter,
			CommitDescriptor sourceHeadCommit, MergeRequestIdentifier mergeRequestIdentifier) {
		LOGGER.info("Starting review agent {} using model {} (interaction id: {})", agentPrompt.runName,
				agentPrompt.modelName, agentPrompt.interactionId);
		ReviewAgent agent = agentPrompt.agent();
		try {
			ProjectStorageSystem projectStorageSystem = readIndexLayer.openProjectStorageSystem(projectId);
			List<Object> tools = ReviewAgentToolProvisioner.buildTools(agent.getTools(),
					ReviewAgentToolProvisioner.reviewScopedFactory(projectStorageSystem, sourceHeadCommit,
							mergeRequestIdentifier));
			String systemMessage = ReviewAgentPrompts.buildSystemMessage(agent, MAX_LLM_REQUESTS);
			// the request budget wraps the activity reporting, which in turn wraps the agent's model
			ChatModel chatModel = new LlmRequestBudgetChatModel(
					new AgentActivityChatModel(agentPrompt.chatModel(), agentReporter), MAX_LLM_REQUESTS,
					FORCED_FINISH_SLACK_LLM_REQUESTS,
					ReviewAgentPrompts.forcedFinishInstruction(MAX_LLM_REQUESTS), mergeRequestIdentifier);
			CodeReviewer reviewer = AgentToolErrors.applyTo(AiServices.builder(CodeReviewer.class))
					.chatModel(chatModel)
					.systemMessageProvider(o -> systemMessage)
					.tools(tools)
					.executeToolsConcurrently()
					// the request budget plus its slack
					.maxSequentialToolsInvocations(MAX_LLM_REQUESTS + FORCED_FINISH_SLACK_LLM_REQUESTS)
					.build();
			LlmAiReviewResponse llmResponse = AiReviewResponseCleaner.dropUnusableFindings(
					reviewer.review(agentPrompt.userMessage()));
			agentReporter.finishedSuccessfully(llmResponse.findings().size());
			return AgentOutcome.succeeded(agent, agentPrompt.runName(), llmResponse, agentPrompt.modelName());
		} catch (StorageException | RuntimeException e) {
			// a cancelled review is propagated instead of being reported as a failed agent
			ReviewCanceledException.rethrowIfCanceled(e);
			LOGGER.warn("Review agent '{}' failed for merge request {}. The review continues without it.",
					agentPrompt.runName(), mergeRequestIdentifier, e);
			agentReporter.failed(e);
			return AgentOutcome.failed(agent, agentPrompt.runName());
		}
	}

	private static SharedReviewInput buildSharedInput(ReviewDataContext context) throws MergeRequestReviewException {
		try {
			return new SharedReviewInput(new ChangesProvider().provide(context),
					ChangesProvider.formatDiffsByFile(context.getMergeRequestDiff()), context.getSourceHeadRevision(),
					context.getSourceHeadCommit());
		} catch (ReviewContentException e) {
			throw new MergeRequestReviewException(e.getMessage(), e);
		}
	}

	private AiMergeRequestReviewEntry persistReview(MergeRequestIdentifier mergeRequestIdentifier,
			SharedReviewInput sharedInput, String triggeredBy, AiReviewResponse response, AgentOutcomes outcomes,
			List<AiReviewStepCost> stepCosts) throws StorageException {
		long endTimestamp = DateTimeUtils.millisNow();
		// Only successful agents get an attribution; failed runs are recorded by name in
		// failedAgentNames.
		List<AiMergeRequestReviewEntry.ReviewAgentAttribution> agentsRun = outcomes.successfulAgents().stream()
				.map(AiMergeRequestReviewEngine::toAttribution)
				.toList();
		AiMergeRequestReviewEntry entry = new AiMergeRequestReviewEntry(response, startTimestamp, endTimestamp,
				sharedInput.sourceHead(), triggeredBy, agentsRun, outcomes.failedAgentNames(), stepCosts);
		// Writes go through writeIndexLayer, while every read in this class goes through
		// readIndexLayer.
		writeIndexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(AiMergeRequestReviewIndex.class, null)
				.addReview(mergeRequestIdentifier, entry);
		return entry;
	}

	private static AiMergeRequestReviewEntry.ReviewAgentAttribution toAttribution(ReviewAgent agent) {
		String agentId = agent.getId();
		if (agentId == null) {
			// Persisting requires a stored id, so an agent that was never saved fails only here,
			// after all LLM work is done.
			throw new IllegalArgumentException("Cannot review with the unpersisted review agent '"
					+ agent.getName() + "'.");
		}
		return new AiMergeRequestReviewEntry.ReviewAgentAttribution(agentId, agent.getName());
	}

	/** The shared, agent-independent review input - computed once and handed to every agent unchanged. */
	private record SharedReviewInput(String diff, Map<String, String> diffsByFile, String sourceHead,
									 CommitDescriptor sourceHeadCommit) {
	}

	private record AgentRun(ReviewAgent agent, String runName, ReviewStepModels.ReviewStepModel stepModel) {
	}

	private record AgentPrompt(ReviewAgent agent, String runName, String userMessage,
							   ChatModel chatModel, String modelName, String interactionId) {
	}

	/**
	 * The outcome of one agent run - {@code response} and {@code modelName} are {@code null} if the agent broke.
	 * {@code modelName} is the model that ran the agent.
	 */
	private record AgentOutcome(ReviewAgent agent, String runName, @Nullable LlmAiReviewResponse response,
								@Nullable String modelName) {

		static AgentOutcome succeeded(ReviewAgent agent, String runName, LlmAiReviewResponse response,
									  String modelName) {
			return new AgentOutcome(agent, runName, response, modelName);
		}

		static AgentOutcome failed(ReviewAgent agent, String runName) {
			return new AgentOutcome(agent, runName, null, null);
		}
	}

	/**
	 * The agents' outcomes, split for the downstream steps: the findings to consolidate (per run), and the agents
	 * to record as attribution vs. the runs to record as failed. Per agent, a successful and a failed run is
	 * possible - multi-model runs fail independently - so the attribution keeps the agents themselves.
	 */
	private record AgentOutcomes(List<AgentReviewOutput> reviewOutputs, List<ReviewAgent> successfulAgents,
								 List<String> failedAgentNames, Map<String, String> agentNamesByRunName) {

		static AgentOutcomes from(List<AgentOutcome> outcomes) throws MergeRequestReviewException {
			// Sorting by run name gives a stable order no matter which agent finished first.
			List<AgentOutcome> ordered = outcomes.stream()
					.sorted(Comparator.comparing(AgentOutcome::runName))
					.toList();
			List<AgentReviewOutput> reviewOutputs = new ArrayList<>();
			List<ReviewAgent> successfulAgents = new ArrayList<>();
			List<String> failedAgentNames = new ArrayList<>();
			Map<String, String> agentNamesByRunName = new HashMap<>();
			for (AgentOutcome outcome : ordered) {
				// Every run, failed or not, is mapped to its agent name, which later lets
				// verification find the model.
				agentNamesByRunName.put(outcome.runName(), outcome.agent().getName());
				LlmAiReviewResponse response = outcome.response();
				if (response == null) {
					failedAgentNames.add(outcome.runName());
					continue;
				}
				reviewOutputs.add(new AgentReviewOutput(outcome.runName(), response));
				// When an agent has several successful runs, it is still attributed only once.
				if (!successfulAgents.contains(outcome.agent())) {
					successfulAgents.add(outcome.agent());
				}
			}
			// Partial failure is tolerated, but if no run succeeded the review fails and names
			// every failed run.
			if (reviewOutputs.isEmpty()) {
				throw new MergeRequestReviewException("Every review agent failed: "
						+ String.join(", ", failedAgentNames) + ". See the server log for the individual failures.");
			}
			return new AgentOutcomes(reviewOutputs, successfulAgents, failedAgentNames, agentNamesByRunName);
		}
	}

	private interface CodeReviewer {

		@UserMessage("{{userMessage}}")
		LlmAiReviewResponse review(@V("userMessage") String userMessage);
	}
}
