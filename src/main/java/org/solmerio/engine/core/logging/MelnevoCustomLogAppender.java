package org.solmerio.engine.core.logging;

import java.io.Serializable;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Custom logs that administrators configure: which loggers log at which level, optionally filtered by a regex. */
public final class MelnevoCustomLogAppender {

	private MelnevoCustomLogAppender() {
		// holder of the settings
	}

	/**
	 * The settings of a custom logger.
	 *
	 * @param id
	 *            the id of the logger.
	 * @param name
	 *            the name of the logger (the logged class or package).
	 * @param level
	 *            the level from which messages are logged.
	 * @param regexFilter
	 *            a regular expression messages must match, or {@code null}.
	 */
	public record LoggerSettings(UUID id, String name, ELogLevel level, @Nullable String regexFilter)
			implements Serializable {
	}
}
