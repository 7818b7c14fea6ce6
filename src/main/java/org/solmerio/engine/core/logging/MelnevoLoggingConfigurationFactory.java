package org.solmerio.engine.core.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;

/** Information on the Log4j configuration of the server. */
public final class MelnevoLoggingConfigurationFactory {

	/** Name of the appender the configuration must define to support custom logs. */
	public static final String CUSTOM_LOGS_APPENDER_NAME = "CustomLogs";

	private MelnevoLoggingConfigurationFactory() {
		// static utility
	}

	/** Whether the active Log4j configuration defines the appender that custom logs are written to. */
	public static boolean configurationSupportsCustomLogs() {
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		return context.getConfiguration().getAppender(CUSTOM_LOGS_APPENDER_NAME) != null;
	}
}
