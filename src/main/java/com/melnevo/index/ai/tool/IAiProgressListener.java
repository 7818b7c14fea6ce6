package com.melnevo.index.ai.tool;

import org.jspecify.annotations.NullMarked;

/**
 * Observes the agent's coarse-grained progress. Callers that need no progress feedback pass {@link #NO_OP}.
 */
@NullMarked
@FunctionalInterface
public interface IAiProgressListener {

	/** A listener that ignores every progress message. Prefer it to a {@code null} listener. */
	IAiProgressListener NO_OP = message -> {};

	/** Reports a complete, human-readable progress message. */
	void report(String message);
}
