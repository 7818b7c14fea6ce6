package com.melnevo.index.ai.tool;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.exception.ToolExecutionException;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.tool.ToolErrorContext;
import dev.langchain4j.service.tool.ToolErrorHandlerResult;

import org.jspecify.annotations.NullMarked;

/**
 * Applies the agent's tool error-handling strategy to an {@link AiServices} builder (see {@link #applyTo}).
 */
@NullMarked
public final class AgentToolErrors {

	private AgentToolErrors() {
	}

	/**
	 * Wires all tool error-handling strategies into the builder. With this strategy invalid tool arguments and every
	 * {@link IllegalArgumentException} thrown by a tool are answered with a textual, consistently phrased tool result
	 * instead of aborting the whole service call. Hallucinated tool names get a terse "does not exist" answer.
	 *
	 * @param <T> the AI service interface type
	 * @return the same builder, configured (for chaining)
	 */
	public static <T> AiServices<T> applyTo(AiServices<T> aiServices) {
		return aiServices
				.toolArgumentsErrorHandler(AgentToolErrors::answerWithInvalidArguments)
				.toolExecutionErrorHandler(AgentToolErrors::handleToolExecutionError)
				.hallucinatedToolNameStrategy(AgentToolErrors::answerWithUnknownToolName);
	}

	/**
	 * Answers the model with a textual error for tool arguments that are invalid.
	 */
	private static ToolErrorHandlerResult answerWithInvalidArguments(
					   Throwable rawError,
					   ToolErrorContext errorContext
	) {
		// The message names the tool and passes on the raw exception message so the model can see
		// which argument to correct.
		return ToolErrorHandlerResult.text("Tool execution of " + errorContext.toolExecutionRequest().name() + " failed due to invalid arguments: " + rawError.getMessage());
	}

	/**
	 * A tool threw during execution (e.g. repository index exceptions, {@link IllegalArgumentException}s).
	 */
	static ToolErrorHandlerResult handleToolExecutionError(
						   Throwable rawError,
						   ToolErrorContext errorContext
	) {

		// Only IllegalArgumentException is turned into a tool answer; the model can react to it by
		// retrying with other arguments, while any other failure aborts the service call.
		if (rawError instanceof IllegalArgumentException) {
			// Illegal arguments are not rethrown but reported back
			// to the LLM as its own fault.
			return answerWithInvalidArguments(rawError, errorContext);
		}

		// Rethrowing ends the service call instead of returning a tool result, so internal errors
		// are never handed to the model as text.
		// The exception only keeps a message or a cause, so the message travels in a wrapping cause
		// that keeps the raw error (and with it e.g. a cancellation) in the causal chain.
		throw new ToolExecutionException(new IllegalStateException(
				"Critical internal error during tool execution of " + errorContext.toolExecutionRequest().name(),
				rawError));
	}

	/**
	 * A model called a tool that is not in its toolbox; we surface a terse error.
	 */
	static ToolExecutionResultMessage answerWithUnknownToolName(ToolExecutionRequest request) {
		return ToolExecutionResultMessage.builder()
				.id(request.id())
				.toolName(request.name())
				.isError(true)
				.text("Invalid tool name. This tool does not exist!")
				.build();
	}
}
