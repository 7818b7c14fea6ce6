package com.melnevo.core.log.interaction;

import org.apache.logging.log4j.message.Message;
import org.jspecify.annotations.Nullable;

/**
 * A log message about an interaction with an external system (e.g. a comment posted to a merge request), naming the
 * called URI and the affected item.
 *
 * @param message   the message text
 * @param targetUri the URI of the external system
 * @param targetId  the id of the affected item (e.g. issue or merge request), if any
 */
public record InteractionLogMessage(String message, @Nullable String targetUri, @Nullable String targetId)
		implements Message {

	@Override
	public String getFormattedMessage() {
		return message + " [" + targetUri + (targetId == null ? "" : ", " + targetId) + "]";
	}

	@Override
	public Object[] getParameters() {
		return new Object[] { message, targetUri, targetId };
	}

	@Override
	public @Nullable Throwable getThrowable() {
		return null;
	}
}
