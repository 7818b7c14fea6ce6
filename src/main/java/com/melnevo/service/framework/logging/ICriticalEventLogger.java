package com.melnevo.service.framework.logging;

import java.util.UUID;

import org.solmerio.engine.index.shared.IProjectId;
import org.jspecify.annotations.Nullable;

/**
 * Interface designed to be implemented by exception logger frameworks. These log events that are more severe than
 * regular warnings or errors.
 */
public interface ICriticalEventLogger {

	/**
	 * Convenience overload for events that have no request to link them to.
	 */
	default void logCriticalEventMessage(IProjectId projectId, String message) {
		logCriticalEventMessage(projectId, message, null);
	}

	/**
	 * requestId may be null when the event does not belong to a request.
	 */
	void logCriticalEventMessage(IProjectId projectId, String message, @Nullable UUID requestId);
}
