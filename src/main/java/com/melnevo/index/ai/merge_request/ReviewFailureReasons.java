package com.melnevo.index.ai.merge_request;

import com.google.common.base.Throwables;

/** Describes why a review agent failed, in a form suitable for users. */
final class ReviewFailureReasons {

	private ReviewFailureReasons() {
		// static utility
	}

	/** Returns the message of the root cause of the failure, or its kind if it has no message. */
	static String describe(Throwable failure) {
		Throwable rootCause = Throwables.getRootCause(failure);
		if (rootCause instanceof java.util.concurrent.TimeoutException
				|| rootCause instanceof dev.langchain4j.exception.TimeoutException) {
			return "The AI model did not answer in time.";
		}
		String message = rootCause.getMessage();
		if (message == null || message.isBlank()) {
			return "Failed with " + rootCause.getClass().getSimpleName() + ".";
		}
		return "Failed: " + message.strip();
	}
}
