package com.melnevo.index.ai.tool;

import java.util.Set;

import org.jspecify.annotations.NullMarked;
import org.solmerio.lib.commons.string.StringUtils;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.model.ModelProvider;
import dev.langchain4j.model.chat.Capability;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.response.ChatResponse;

/**
 * Reports the activity of an agent to an {@link IAgentActivityListener}: that the model thinks before every request,
 * the thoughts the model returns, and the tool calls it decides on.
 */
@NullMarked
public class AgentActivityChatModel implements ChatModel {

	private final ChatModel delegate;

	private final IAgentActivityListener listener;

	/** Constructor. */
	public AgentActivityChatModel(ChatModel delegate, IAgentActivityListener listener) {
		this.delegate = delegate;
		this.listener = listener;
	}

	@Override
	public ChatResponse chat(ChatRequest chatRequest) {
		listener.thinking();
		ChatResponse response = delegate.chat(chatRequest);
		AiMessage message = response.aiMessage();
		if (message != null) {
			if (!StringUtils.isEmpty(message.thinking())) {
				listener.thought(message.thinking());
			} else if (message.hasToolExecutionRequests() && !StringUtils.isEmpty(message.text())) {
				// text accompanying tool calls is the model's reasoning about them
				listener.thought(message.text());
			}
			if (message.hasToolExecutionRequests()) {
				listener.usingTools(ToolActivityDescriber.describeEach(message.toolExecutionRequests()));
			}
		}
		return response;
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
