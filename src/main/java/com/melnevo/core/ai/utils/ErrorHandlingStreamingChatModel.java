/*
 * Wraps a streaming chat model so that LangChain4j exceptions from the delegate go through an
 * error-mapping function and the exception it returns is used in their place. doChat covers both
 * ways a failure arrives: an exception thrown synchronously by the delegate's doChat is caught and
 * rethrown mapped, and an error reported later is mapped by the ErrorHandlingHandler wrapped
 * around the caller's handler. That handler forwards every other event unchanged. The remaining
 * model methods return the delegate's values.
 */
package com.melnevo.core.ai.utils;

import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.model.ModelProvider;
import dev.langchain4j.model.chat.Capability;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.CompleteToolCall;
import dev.langchain4j.model.chat.response.PartialResponse;
import dev.langchain4j.model.chat.response.PartialResponseContext;
import dev.langchain4j.model.chat.response.PartialThinking;
import dev.langchain4j.model.chat.response.PartialThinkingContext;
import dev.langchain4j.model.chat.response.PartialToolCall;
import dev.langchain4j.model.chat.response.PartialToolCallContext;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * A streaming chat model that passes the errors of the delegate (thrown or reported to the handler) through an error
 * handler, e.g. to replace provider errors by clearer messages. The delegate's listeners are this model's listeners:
 * {@link StreamingChatModel#chat(ChatRequest, StreamingChatResponseHandler)} notifies them once and requests go to the
 * delegate's {@link StreamingChatModel#doChat(ChatRequest, StreamingChatResponseHandler)}.
 */
public class ErrorHandlingStreamingChatModel implements StreamingChatModel {

	private final StreamingChatModel delegate;

	/**
	 * Applied on both the thrown path and the reported path, so callers see the same mapped
	 * exception whichever way the delegate fails.
	 */
	private final Function<LangChain4jException, ? extends RuntimeException> errorHandler;

	/** Constructor. */
	public ErrorHandlingStreamingChatModel(StreamingChatModel delegate,
			Function<LangChain4jException, ? extends RuntimeException> errorHandler) {
		this.delegate = delegate;
		this.errorHandler = errorHandler;
	}

	@Override
	public void doChat(ChatRequest chatRequest, StreamingChatResponseHandler handler) {
		try {
			// The caller's handler is wrapped here so that errors the delegate reports
			// asynchronously through onError are mapped like thrown ones.
			delegate.doChat(chatRequest, new ErrorHandlingHandler(handler));
		} catch (LangChain4jException e) {
			// Only LangChain4jException is caught, so any other runtime exception from the
			// delegate propagates as it was thrown.
			throw errorHandler.apply(e);
		}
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
		// Capabilities are passed through unchanged.
		return delegate.supportedCapabilities();
	}

	/** Forwards all events, mapping errors. */
	private final class ErrorHandlingHandler implements StreamingChatResponseHandler {

		/**
		 * The caller's handler, which receives every event after forwarding.
		 */
		private final StreamingChatResponseHandler handler;

		private ErrorHandlingHandler(StreamingChatResponseHandler handler) {
			this.handler = handler;
		}

		@Override
		public void onPartialResponse(String partialResponse) {
			// Each overload is forwarded to the same overload, so the caller's handler sees
			// whichever variant the delegate calls.
			handler.onPartialResponse(partialResponse);
		}

		@Override
		public void onPartialResponse(PartialResponse partialResponse, PartialResponseContext context) {
			handler.onPartialResponse(partialResponse, context);
		}

		@Override
		public void onPartialThinking(PartialThinking partialThinking) {
			handler.onPartialThinking(partialThinking);
		}

		@Override
		public void onPartialThinking(PartialThinking partialThinking, PartialThinkingContext context) {
			handler.onPartialThinking(partialThinking, context);
		}

		@Override
		public void onPartialToolCall(PartialToolCall partialToolCall) {
			handler.onPartialToolCall(partialToolCall);
		}

		@Override
		public void onPartialToolCall(PartialToolCall partialToolCall, PartialToolCallContext context) {
			handler.onPartialToolCall(partialToolCall, context);
		}

		@Override
		public void onCompleteToolCall(CompleteToolCall completeToolCall) {
			handler.onCompleteToolCall(completeToolCall);
		}

		@Override
		public void onCompleteResponse(ChatResponse completeResponse) {
			handler.onCompleteResponse(completeResponse);
		}

		@Override
		public void onError(Throwable error) {
			// Throwables that are not LangChain4j exceptions, such as other runtime exceptions or
			// errors, are forwarded unchanged.
			if (error instanceof LangChain4jException langChain4jException) {
				// The handler receives the mapped exception instead of the original one.
				handler.onError(errorHandler.apply(langChain4jException));
			} else {
				handler.onError(error);
			}
		}
	}
}
