package com.melnevo.core.log.ai;

import java.io.Serial;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ShortLogEntryBase;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.log.LogCount;
import com.melnevo.core.log.LogEntryIdentifier;

/**
 * The short log of one interaction with an AI model. The log index keys it by the timestamp of its identifier; the
 * error count includes fatal messages.
 */
public class ShortAiLog extends ShortLogEntryBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The identifier of the log entry. */
	@JsonProperty("id")
	private final LogEntryIdentifier id;

	/** The number of messages per level. */
	@JsonProperty("logCount")
	private final LogCount logCount;

	/** Constructor. */
	public ShortAiLog(LogEntryIdentifier id, LogCount logCount, @Nullable IProjectId projectId) {
		super(id.timestamp(), logCount.error() + logCount.fatal(), logCount.warning(),
				projectId == null ? null : projectId.toString());
		this.id = id;
		this.logCount = logCount;
	}

	/** Returns the identifier of the log entry. */
	public LogEntryIdentifier getId() {
		return id;
	}

	/** Returns the number of messages per level. */
	public LogCount getLogCount() {
		return logCount;
	}
}
