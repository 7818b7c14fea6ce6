package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.stream.Stream;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The log of one interaction with another system (e.g. a request to an issue tracker) made during a service call. */
@ExportToTypeScript
public class ShortInteractionLog extends ShortLogEntryBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Name of the target property. */
	private static final String TARGET_PROPERTY_NAME = "target";

	/** Name of the message property. */
	private static final String MESSAGE_PROPERTY_NAME = "message";

	/** The service call during which the interaction happened. */
	@JsonProperty(TARGET_PROPERTY_NAME)
	private final String target;

	/** The logged interaction. */
	@JsonProperty(MESSAGE_PROPERTY_NAME)
	private final String message;

	/** Constructor. */
	@JsonCreator
	public ShortInteractionLog(@JsonProperty(TIMESTAMP_PROPERTY_NAME) long timestamp,
			@JsonProperty(TARGET_PROPERTY_NAME) String target, @JsonProperty(MESSAGE_PROPERTY_NAME) String message) {
		super(timestamp, 0, 0, null);
		this.target = target;
		this.message = message;
	}

	/** Returns the service call during which the interaction happened. */
	public String getTarget() {
		return target;
	}

	/** Returns the logged interaction. */
	public String getMessage() {
		return message;
	}

	/** {@inheritDoc} */
	@Override
	protected Stream<String> getFilterCriteria() {
		return Stream.concat(super.getFilterCriteria(), Stream.of(target, message));
	}

	/** {@inheritDoc} */
	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		builder.append(target).append(": ").append(message).append(" ");
	}
}
