package com.melnevo.core.ai.utils;

import dev.langchain4j.model.ModelProvider;
import dev.langchain4j.model.chat.Capability;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A streaming chat model that reports additional capabilities (e.g. structured JSON output for providers where the
 * model supports it but the client does not declare it) and otherwise delegates. The delegate's listeners are this
 * model's listeners: {@link StreamingChatModel#chat(ChatRequest, StreamingChatResponseHandler)} notifies them once and
 * requests go to the delegate's {@link StreamingChatModel#doChat(ChatRequest, StreamingChatResponseHandler)}.
 */
public class CapabilityAddingStreamingChatModel implements StreamingChatModel {

	private final StreamingChatModel delegate;

	private final Set<Capability> additionalCapabilities;

	/** Constructor. */
	public CapabilityAddingStreamingChatModel(StreamingChatModel delegate, Set<Capability> additionalCapabilities) {
		this.delegate = delegate;
		this.additionalCapabilities = Set.copyOf(additionalCapabilities);
	}

	@Override
	public void doChat(ChatRequest chatRequest, StreamingChatResponseHandler handler) {
		delegate.doChat(chatRequest, handler);
	}

	@Override
	public ChatRequestParameters defaultRequestParameters() {
		return delegate.defaultRequestParameters();
	}

	@Override
	public List<ChatModelListener> listeners() {
		return delegate.listeners();
	}

	@Override
	public ModelProvider provider() {
		return delegate.provider();
	}

	@Override
	public Set<Capability> supportedCapabilities() {
		Set<Capability> capabilities = EnumSet.noneOf(Capability.class);
		capabilities.addAll(delegate.supportedCapabilities());
		capabilities.addAll(additionalCapabilities);
		return capabilities;
	}
}
