/*
 * Exposes log counts and messages by reading the static state of the log appender, so every
 * instance sees the same recorded events.
 */
package org.solmerio.engine.index.run.worker;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Implementation of logger wrapper that uses {@link MelnevoLogAppender} for event log4j. */
public class RecordingLoggerWrapper implements IRecordingLoggerWrapper {

	/** C'tor. */
	public RecordingLoggerWrapper() {
		MelnevoLogAppender.init();
	}

	/** {@inheritDoc} */
	@Override
	public int getMessageCount(ELogLevel level) {
		// The appender counts by log4j level, so the engine level is converted first.
		return MelnevoLogAppender.getEventCount(level.getLog4JLevel());
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableList<LoggingEventTransport> getMessages() {
		// Callers get an unmodifiable view of the appender's event list.
		return CollectionUtils.asUnmodifiable(MelnevoLogAppender.getLogEventTransports());
	}

}
