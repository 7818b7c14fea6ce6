package org.solmerio.lib.commons.error;

import java.util.Arrays;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for exceptions. */
public final class ExceptionUtils {

	/** Number of stack frames kept by {@link #trimStackOverFlowTrace(StackOverflowError)}. */
	private static final int STACK_OVERFLOW_FRAMES_KEPT = 50;

	private ExceptionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the stack trace of the throwable as printed. */
	public static String getStacktraceAsString(Throwable throwable) {
		return StringUtils.obtainStackTrace(throwable);
	}

	/**
	 * Returns the message of the throwable, or if it has none, of the first of its causes that has one (empty
	 * if none has).
	 */
	public static Optional<String> getFirstNonNullCauseMessage(@Nullable Throwable throwable) {
		Throwable current = throwable;
		while (current != null) {
			if (current.getMessage() != null) {
				return Optional.of(current.getMessage());
			}
			if (current.getCause() == current) {
				break;
			}
			current = current.getCause();
		}
		return Optional.empty();
	}

	/**
	 * Cuts the (very long, repetitive) stack trace of a stack overflow to its first frames, so logging it
	 * does not flood the log.
	 */
	public static void trimStackOverFlowTrace(StackOverflowError error) {
		StackTraceElement[] trace = error.getStackTrace();
		if (trace.length > STACK_OVERFLOW_FRAMES_KEPT) {
			error.setStackTrace(Arrays.copyOf(trace, STACK_OVERFLOW_FRAMES_KEPT));
		}
	}
}
