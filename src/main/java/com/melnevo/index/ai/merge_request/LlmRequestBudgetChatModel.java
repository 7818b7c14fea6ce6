package com.melnevo.index.ai.merge_request;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.NullMarked;

import com.melnevo.index.merge_request.MergeRequestIdentifier;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.model.ModelProvider;
import dev.langchain4j.model.chat.Capability;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.response.ChatResponse;

/**
 * Limits the number of requests an agent sends to its model. Once the budget is used up, every further request tells
 * the model to finish with its final answer now; after a slack of further requests, requests fail.
 */
@NullMarked
public class LlmRequestBudgetChatModel implements ChatModel {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ChatModel delegate;

	private final int maxRequests;

	private final int slackRequests;

	private final String forcedFinishInstruction;

	private final MergeRequestIdentifier mergeRequestIdentifier;

	private final AtomicInteger requests = new AtomicInteger();

	/**
	 * Constructor.
	 *
	 * @param maxRequests             the requests the agent may send freely
	 * @param slackRequests           the requests allowed beyond it to give the final answer
	 * @param forcedFinishInstruction the message appended to requests beyond the budget
	 */
	public LlmRequestBudgetChatModel(ChatModel delegate, int maxRequests, int slackRequests,
			String forcedFinishInstruction, MergeRequestIdentifier mergeRequestIdentifier) {
		this.delegate = delegate;
		this.maxRequests = maxRequests;
		this.slackRequests = slackRequests;
		this.forcedFinishInstruction = forcedFinishInstruction;
		this.mergeRequestIdentifier = mergeRequestIdentifier;
	}

	@Override
	public ChatResponse chat(ChatRequest chatRequest) {
		int request = requests.incrementAndGet();
		if (request <= maxRequests) {
			return delegate.chat(chatRequest);
		}
		if (request > maxRequests + slackRequests) {
			throw new LangChain4jException("The agent reviewing " + mergeRequestIdentifier + " exceeded its budget of "
					+ maxRequests + " LLM requests without giving a final answer.");
		}
		LOGGER.debug("LLM request budget used up for {}, forcing the agent to finish.", mergeRequestIdentifier);
		List<ChatMessage> messages = new ArrayList<>(chatRequest.messages());
		messages.add(UserMessage.from(forcedFinishInstruction));
		return delegate.chat(ChatRequest.builder().messages(messages).parameters(chatRequest.parameters()).build());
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
