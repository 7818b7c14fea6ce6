package com.melnevo.index.ai.merge_request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.date.DateTimeUtils;

import com.melnevo.core.ai.AiModelResolutionException;
import com.melnevo.core.ai.ChatModelParameters;
import com.melnevo.core.ai.EAiTask;
import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.ai.IAiModelSession;
import com.melnevo.core.ai.utils.StreamingBackedChatModel;
import com.melnevo.core.authenticate.openid.OidcStepUpAuthenticationRequiredException;

import dev.langchain4j.model.ModelProvider;
import dev.langchain4j.model.chat.Capability;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.response.ChatResponse;

/**
 * Resolves the chat models of the steps of a merge request review (the agents' reviews, the verification and the
 * consolidation) for the review's request parameters, and collects the costs of all resolved models.
 */
@NullMarked
class ReviewStepModels {

	private final IAiModelProvider aiModelProvider;

	private final ChatModelParameters parameters;

	private final UnaryOperator<ChatModel> chatModelDecorator;

	/** All models resolved so far, for the costs. */
	private final List<ReviewStepModel> resolvedModels = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Constructor.
	 *
	 * @param parameters         the parameters of the review (user, project); task and task details are set per step
	 * @param chatModelDecorator wraps every resolved chat model
	 */
	ReviewStepModels(IAiModelProvider aiModelProvider, ChatModelParameters parameters,
			UnaryOperator<ChatModel> chatModelDecorator) {
		this.aiModelProvider = aiModelProvider;
		this.parameters = parameters;
		this.chatModelDecorator = chatModelDecorator;
	}

	/**
	 * Returns the models the routing selects for the task of the given agent.
	 *
	 * @throws MergeRequestReviewException if no model is selected or it cannot be created
	 */
	List<ReviewStepModel> requireAll(EAiTask task, String agentName)
			throws MergeRequestReviewException, OidcStepUpAuthenticationRequiredException {
		Optional<ReviewStepModel> model = find(task, agentName);
		if (model.isEmpty()) {
			throw new MergeRequestReviewException(
					"No AI model is configured for the task " + task + " of the review agent '" + agentName + "'.");
		}
		return List.of(model.get());
	}

	/**
	 * Returns the model the routing selects for the task (and the given agent, if any), or empty if it selects none.
	 *
	 * @throws MergeRequestReviewException if the selected model cannot be created
	 */
	Optional<ReviewStepModel> find(EAiTask task, @Nullable String agentName)
			throws MergeRequestReviewException, OidcStepUpAuthenticationRequiredException {
		ChatModelParameters stepParameters = ChatModelParameters.builder(task)
				.setUser(parameters.getUser(), parameters.getGroupIds()).setProject(parameters.getProject())
				.setTaskDetails(agentName).setUserIpAddress(parameters.getUserIpAddress())
				.setRateLimitHandling(parameters.getRateLimitHandling()).build();
		Optional<IAiModelSession<StreamingChatModel>> session;
		try {
			session = aiModelProvider.getStreamingChatModel(stepParameters);
		} catch (AiModelResolutionException e) {
			throw new MergeRequestReviewException(e.getMessage(), e);
		}
		if (session.isEmpty()) {
			return Optional.empty();
		}
		StepTimer timer = new StepTimer(new StreamingBackedChatModel(session.get().getModel()));
		ReviewStepModel model = new ReviewStepModel(task, agentName, chatModelDecorator.apply(timer), session.get(),
				timer);
		resolvedModels.add(model);
		return Optional.of(model);
	}

	/** Returns the costs of the models resolved so far. */
	List<AiReviewStepCost> stepCosts() {
		synchronized (resolvedModels) {
			return resolvedModels.stream()
					.map(model -> new AiReviewStepCost(model.task(), model.agentName(), model.session().getModelName(),
							model.session().getInteractionId(), model.session().getTokenUsage(),
							model.session().getCost(), model.timer().startTimestamp, model.timer().endTimestamp))
					.toList();
		}
	}

	/**
	 * A resolved model of a review step.
	 *
	 * @param task      the task of the step
	 * @param agentName the agent the step runs for, if any
	 * @param chatModel the (decorated) model
	 * @param session   the session of the model, with its name, interaction and usage
	 * @param timer     the wall-clock span of the step's requests
	 */
	record ReviewStepModel(EAiTask task, @Nullable String agentName, ChatModel chatModel,
			IAiModelSession<StreamingChatModel> session, StepTimer timer) {
	}

	/** Records the wall-clock span of a step: from the start of its first request to the end of its last. */
	static final class StepTimer implements ChatModel {

		private final ChatModel delegate;

		private volatile @Nullable Long startTimestamp;

		private volatile @Nullable Long endTimestamp;

		private StepTimer(ChatModel delegate) {
			this.delegate = delegate;
		}

		@Override
		public ChatResponse chat(ChatRequest chatRequest) {
			synchronized (this) {
				if (startTimestamp == null) {
					startTimestamp = DateTimeUtils.millisNow();
				}
			}
			try {
				return delegate.chat(chatRequest);
			} finally {
				endTimestamp = DateTimeUtils.millisNow();
			}
		}

		@Override
		public ChatRequestParameters defaultRequestParameters() {
			return delegate.defaultRequestParameters();
		}

		@Override
		public Set<Capability> supportedCapabilities() {
			return delegate.supportedCapabilities();
		}

		@Override
		public ModelProvider provider() {
			return delegate.provider();
		}
	}
}
