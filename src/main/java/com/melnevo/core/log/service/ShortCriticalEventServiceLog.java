package com.melnevo.core.log.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A logged critical event regarding a service.
 */
@IndexValueClass
public class ShortCriticalEventServiceLog extends ShortServiceLog {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Property name for field. */
	private static final String EVENT_MESSAGE_PROPERTY_NAME = "eventMessage";

	/** Property name for field. */
	private static final String ROLLBACK_ID_PROPERTY_NAME = "rollbackId";

	/** The event message. */
	@JsonProperty(EVENT_MESSAGE_PROPERTY_NAME)
	private final String eventMessage;

	/**
	 * The id of revisionScheduler that corresponds to the time when this successful
	 * request rolled back after an error on analysis happened.
	 */
	@JsonProperty(ROLLBACK_ID_PROPERTY_NAME)
	private final @Nullable UUID rollbackId;

	/** Constructor. */
	public ShortCriticalEventServiceLog(ShortServiceLog criticalService, String eventMessage,
			InternalProjectId projectId, @Nullable UUID rollbackId) {
		// The copied log keeps the original id, target, method, user, parameters and counts; only
		// the project is replaced.
		super(criticalService.getId(), criticalService.getTarget(), criticalService.httpMethod,
				criticalService.username, criticalService.parameters, criticalService.getLogCount(),
				projectId);
		// Timestamps in the message are rewritten as dates once at construction, so filtering and
		// output see the formatted text.
		this.eventMessage = formatTimestampsAsDates(eventMessage);
		this.rollbackId = rollbackId;
	}

	/**
	 * Gets the event message.
	 *
	 * @return the event message
	 */
	public String getEventMessage() {
		return eventMessage;
	}

	/** Returns relevant string values for substring filtering */
	@Override
	protected Stream<String> getFilterCriteria() {
		return Stream.concat(super.getFilterCriteria(),
				Stream.of(eventMessage, Optional.ofNullable(rollbackId).map(UUID::toString).orElse("")));
	}

	/** Append given field to the builder */
	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		// A missing rollback id is printed as "null" inside the parentheses.
		builder.append(eventMessage).append(" (").append(rollbackId).append(") ");
	}

}
