package com.melnevo.core.runtime.impl.worker;

import org.apache.logging.log4j.core.LogEvent;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Interface describing a wrapper for providing the main function of the
 * RecordingLogger, which is to get the log messages and their count.
 */
public interface IRecordingLoggerWrapper {

	/** Returns the number of messages for the given level. */
	int getMessageCount(ELogLevel level);

	/** Returns all messages in the order in which they were logged. */
	UnmodifiableList<LoggingEventTransport> getMessages();

	/** Returns all messages in the order in which they were logged. */
	UnmodifiableList<LogEvent> getLog4jMessages();

}
