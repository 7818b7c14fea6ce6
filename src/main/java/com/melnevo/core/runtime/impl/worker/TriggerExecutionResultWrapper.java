package com.melnevo.core.runtime.impl.worker;

import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.ETriggerExecutionResult;

/**
 * The result of executing an analysis step or trigger, together with the exception that ended the execution, if
 * any (e.g. for a requested reschedule, a canceled execution or a failure).
 */
public final class TriggerExecutionResultWrapper {

	/** The result. */
	private final ETriggerExecutionResult result;

	/** The exception that ended the execution, or null if it ended normally. */
	private final @Nullable Throwable exception;

	/** Creates the wrapper of an execution that ended normally with the given result. */
	public TriggerExecutionResultWrapper(ETriggerExecutionResult result) {
		this(result, null);
	}

	private TriggerExecutionResultWrapper(ETriggerExecutionResult result, @Nullable Throwable exception) {
		this.result = Objects.requireNonNull(result, "result");
		this.exception = exception;
	}

	/** Creates the wrapper of an execution that was ended by the given exception with the given result. */
	public static TriggerExecutionResultWrapper forException(ETriggerExecutionResult result, Throwable exception) {
		return new TriggerExecutionResultWrapper(result, Objects.requireNonNull(exception, "exception"));
	}

	/** Returns the result. */
	public ETriggerExecutionResult getResult() {
		return result;
	}

	/** Returns the exception that ended the execution, if any. */
	public Optional<Throwable> getException() {
		return Optional.ofNullable(exception);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof TriggerExecutionResultWrapper that && result == that.result
				&& Objects.equals(exception, that.exception);
	}

	@Override
	public int hashCode() {
		return Objects.hash(result, exception);
	}

	@Override
	public String toString() {
		if (exception == null) {
			return result.toString();
		}
		return result + " (" + exception + ")";
	}
}
