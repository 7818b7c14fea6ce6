package com.melnevo.core.ai.utils;

import dev.langchain4j.exception.LangChain4jException;
import dev.langchain4j.model.ModelProvider;
import dev.langchain4j.model.chat.Capability;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.PartialResponse;
import dev.langchain4j.model.chat.response.PartialResponseContext;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;
import dev.langchain4j.model.chat.response.StreamingHandle;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A blocking {@link ChatModel} that delegates to a {@link StreamingChatModel} and waits until the streamed response
 * completed. If the response does not complete within the {@link #responseTimeout response timeout}, or waiting is
 * interrupted, the stream is cancelled via its streaming handle (if one was received).
 */
public class StreamingBackedChatModel implements ChatModel {

	/**
	 * Default upper bound for waiting on a full streamed response before the stream is cancelled.
	 */
	private static final Duration RESPONSE_TIMEOUT = Duration.ofMinutes(30);

	private final StreamingChatModel delegate;

	private final Duration responseTimeout;

	public StreamingBackedChatModel(StreamingChatModel delegate) {
		this(delegate, RESPONSE_TIMEOUT);
	}

	public StreamingBackedChatModel(StreamingChatModel delegate, Duration responseTimeout) {
		this.delegate = delegate;
		this.responseTimeout = responseTimeout;
	}

	@Override
	public ChatResponse doChat(ChatRequest chatRequest) {
		CompletableFuture<ChatResponse> futureResponse = new CompletableFuture<>();
		// the streaming handle is only available once a partial response arrived, so it is kept here to be able to
		// cancel the stream on timeout or interruption
		AtomicReference<StreamingHandle> streamingHandle = new AtomicReference<>();

		delegate.doChat(chatRequest, new StreamingChatResponseHandler() {

			@Override
			public void onPartialResponse(String partialResponse) {
				// only the Partial Response (with context) variant is used to gain access to the streaming handle
			}

			@Override
			public void onPartialResponse(PartialResponse partialResponse, PartialResponseContext context) {
				if (streamingHandle.get() == null) {
					// Only the first handle is kept; later partial responses carry the same
					// stream, and compareAndSet avoids overwriting it if callbacks race.
					streamingHandle.compareAndSet(null, context.streamingHandle());
				}
			}

			@Override
			public void onCompleteResponse(ChatResponse completeResponse) {
				futureResponse.complete(completeResponse);
			}

			@Override
			public void onError(Throwable error) {
				futureResponse.completeExceptionally(error);
			}
		});

		// If no partial response arrived before timeout, the handle is null and the stream cannot
		// be cancelled, only abandoned.
		return awaitResponse(futureResponse, streamingHandle);
	}

	private ChatResponse awaitResponse(CompletableFuture<ChatResponse> futureResponse,
									   AtomicReference<StreamingHandle> streamingHandle) {
		try {
			// Blocks the calling thread; completion arrives from the streaming callbacks, possibly
			// on another thread.
			return futureResponse.get(responseTimeout.toMillis(), TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			cancelStream(streamingHandle);
			throw new dev.langchain4j.exception.TimeoutException(
					"The streamed model response did not complete within " + responseTimeout + ".", e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that get() cleared so callers further up still see the
			// interruption.
			Thread.currentThread().interrupt();
			cancelStream(streamingHandle);
			throw new LangChain4jException("Interrupted while waiting for the streamed model response.", e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			// Runtime errors from the stream are rethrown unchanged to keep their type for
			// callers; checked causes are wrapped.
			if (cause instanceof RuntimeException runtimeException) {
				throw runtimeException;
			}
			throw new LangChain4jException(cause.getMessage(), cause);
		}
	}

	private static void cancelStream(AtomicReference<StreamingHandle> streamingHandle) {
		StreamingHandle handle = streamingHandle.get();
		if (handle != null) {
			handle.cancel();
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
		return delegate.supportedCapabilities();
	}
}
