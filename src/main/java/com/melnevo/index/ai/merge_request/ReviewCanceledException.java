package com.melnevo.index.ai.merge_request;

import java.io.Serial;

import com.google.common.base.Throwables;

/**
 * Thrown if an AI review was canceled while it ran. It is unchecked, so that it passes through the model and tool
 * calls of the review.
 */
public class ReviewCanceledException extends RuntimeException {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ReviewCanceledException() {
		super("The review was canceled.");
	}

	/** Rethrows the cancellation if the given exception was caused by one, e.g. wrapped by a model call. */
	public static void rethrowIfCanceled(Throwable exception) {
		for (Throwable cause : Throwables.getCausalChain(exception)) {
			if (cause instanceof ReviewCanceledException canceled) {
				throw canceled;
			}
		}
	}
}
