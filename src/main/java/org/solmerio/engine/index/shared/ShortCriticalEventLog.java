package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.stream.Stream;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The short log of a critical event (e.g. a requested rollback) that occurred during a service call. */
@ExportToTypeScript
public class ShortCriticalEventLog extends ShortServiceLog {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Name of the event message property. */
	private static final String EVENT_MESSAGE_PROPERTY_NAME = "eventMessage";

	/** The message describing the event. */
	@JsonProperty(EVENT_MESSAGE_PROPERTY_NAME)
	private final String eventMessage;

	/** Constructor. */
	@JsonCreator
	public ShortCriticalEventLog(@JsonProperty(TIMESTAMP_PROPERTY_NAME) long timestamp,
			@JsonProperty(SERVICE_PROPERTY_NAME) String service,
			@JsonProperty(HTTP_METHOD_PROPERTY_NAME) String httpMethod, @JsonProperty(USER_PROPERTY_NAME) String user,
			@JsonProperty(PARAMETERS_PROPERTY_NAME) String parameters,
			@JsonProperty(PROJECT_NAME_PROPERTY_NAME) String projectName,
			@JsonProperty(EVENT_MESSAGE_PROPERTY_NAME) String eventMessage) {
		super(timestamp, service, httpMethod, user, parameters, 0, 0, projectName);
		this.eventMessage = eventMessage;
	}

	/** Returns the message describing the event. */
	public String getEventMessage() {
		return eventMessage;
	}

	/** {@inheritDoc} */
	@Override
	protected Stream<String> getFilterCriteria() {
		return Stream.concat(super.getFilterCriteria(), Stream.of(eventMessage));
	}

	/** {@inheritDoc} */
	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		builder.append(eventMessage).append(" ");
	}
}
