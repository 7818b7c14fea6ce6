package com.melnevo.core.log;

import java.util.UUID;

import org.apache.logging.log4j.message.Message;
import org.jspecify.annotations.Nullable;

/**
 * A log message about a rollback, carrying the id of the rollback so log entries can be related to it.
 *
 * @param message    the message text
 * @param rollbackId the id of the rollback, if known
 */
public record RollbackLogMessage(String message, @Nullable UUID rollbackId) implements Message {

	@Override
	public String getFormattedMessage() {
		if (rollbackId == null) {
			return message;
		}
		return message + " (rollback " + rollbackId + ")";
	}

	@Override
	public Object[] getParameters() {
		return new Object[] { message, rollbackId };
	}

	@Override
	public @Nullable Throwable getThrowable() {
		return null;
	}
}
