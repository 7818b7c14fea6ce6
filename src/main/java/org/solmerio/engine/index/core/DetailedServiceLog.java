package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A log entry for service errors that are not worker-specific.
 */
@ExportToTypeScript
public class DetailedServiceLog extends DetailedLogEntryBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The full constructor. */
	@JsonCreator
	public DetailedServiceLog(@JsonProperty("timestamp") long timestamp,
			@JsonProperty(LOGGING_EVENTS_PROPERTY_NAME) Collection<LoggingEventTransport> loggingEvents) {

		// Adds no fields. It is told apart in JSON only by its type name from the base class's
		// subtype list.
		super(timestamp, loggingEvents);
	}

}
