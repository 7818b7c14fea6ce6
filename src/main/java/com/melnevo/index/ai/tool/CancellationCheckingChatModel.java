package com.melnevo.index.ai.tool;

import java.util.Set;

import org.jspecify.annotations.NullMarked;

import dev.langchain4j.model.ModelProvider;
import dev.langchain4j.model.chat.Capability;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.response.ChatResponse;

/**
 * Runs a cancellation check before every request to the model, so that a canceled job stops issuing requests. The
 * check throws (an unchecked exception) to cancel.
 */
@NullMarked
public class CancellationCheckingChatModel implements ChatModel {

	private final ChatModel delegate;

	private final Runnable cancellationCheck;

	/** Constructor. */
	public CancellationCheckingChatModel(ChatModel delegate, Runnable cancellationCheck) {
		this.delegate = delegate;
		this.cancellationCheck = cancellationCheck;
	}

	@Override
	public ChatResponse chat(ChatRequest chatRequest) {
		cancellationCheck.run();
		return delegate.chat(chatRequest);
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
