package org.solmerio.engine.index.run.worker;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * An interface for logger wrappers that also offer access to the logging statements executed.
 */
public interface IRecordingLoggerWrapper {

	/**
	 * @return the number of logged messages for the given level
	 */
	public int getMessageCount(ELogLevel logLevel);

	/**
	 * @return an unmodifiable list of all logging events so far
	 */
	UnmodifiableList<LoggingEventTransport> getMessages();

}
