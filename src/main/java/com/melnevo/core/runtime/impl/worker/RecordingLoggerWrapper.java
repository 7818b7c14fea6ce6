/*
 * Serves recorded log messages and per-level counts by delegating to static methods of
 * MelnevoLogAppender, so every instance reads the same shared appender state. The constructor
 * calls the appender's init before any query is made.
 */
package com.melnevo.core.runtime.impl.worker;

import org.apache.logging.log4j.core.LogEvent;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Implementation of {@link IRecordingLoggerWrapper} based on the {@link MelnevoLogAppender}. */
public class RecordingLoggerWrapper implements IRecordingLoggerWrapper {

	/** Creates the RecordingLogger wrapper. */
	public RecordingLoggerWrapper() {
		MelnevoLogAppender.init();
	}

	@Override
	public int getMessageCount(ELogLevel level) {
		// The engine's level is translated to its Log4j level, because the appender counts events
		// by Log4j level.
		return MelnevoLogAppender.getEventCount(level.getLog4JLevel());
	}

	@Override
	public UnmodifiableList<LoggingEventTransport> getMessages() {
		// Only this list needs wrapping; the Log4j event list already comes back as an
		// UnmodifiableList.
		return CollectionUtils.asUnmodifiable(MelnevoLogAppender.getLogEventTransports());
	}

	@Override
	public UnmodifiableList<LogEvent> getLog4jMessages() {
		return MelnevoLogAppender.getLogEvents();
	}

}
