package org.solmerio.engine.core.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.core.config.Configurator;

/** Markers and loggers shared by the server. */
public final class LoggingUtils {

	/** Marks log entries describing interactions of users with the server. */
	public static final Marker INTERACTION = MarkerManager.getMarker("INTERACTION");

	/** Marks errors that are also shown as status of a connector. */
	public static final Marker ERROR_CONNECTOR_STATUS = MarkerManager.getMarker("ERROR_CONNECTOR_STATUS");

	/** Logger for messages on the operation of the server (start, shutdown). */
	public static final Logger OPERATIONS_LOGGER = LogManager.getLogger("com.melnevo.operations");

	private LoggingUtils() {
		// static utility
	}

	/**
	 * Initializes logging for command line tools: the Log4j configuration is used if one is found, otherwise
	 * messages of level INFO and above go to the console.
	 */
	public static void initLogger() {
		if (System.getProperty("log4j2.configurationFile") == null
				&& LoggingUtils.class.getResource("/log4j2.xml") == null) {
			Configurator.initialize(null, (String) null);
			Configurator.setRootLevel(org.apache.logging.log4j.Level.INFO);
		}
	}
}
