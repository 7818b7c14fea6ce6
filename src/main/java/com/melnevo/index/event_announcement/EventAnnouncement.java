package com.melnevo.index.event_announcement;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * Data class for an announcement of an event.
 *
 * @param eventId              The ID of the event. Every event should have a different eventId.
 * @param startIsoLocalDateTime The timestamp when the event starts, must correspond to the given timezone.
 * @param endIsoLocalDateTime   The timestamp when the event ends, must correspond to the given timezone.
 * @param timezone             The timezone of the event.
 * @param headline             The headline of the event announcement.
 * @param description          The description/details text of the event announcement.
 * @param learnMoreUrl         The URL to which the 'learn more' link should point.
 */
@IndexValueClass(containedInBackup = true)
public record EventAnnouncement(
		@Parameter(description = "The ID of the event") @JsonProperty String eventId,
		@Parameter(description = "The timestamp when the event starts") @JsonProperty String startIsoLocalDateTime,
		@Parameter(description = "The timestamp when the event ends") @JsonProperty String endIsoLocalDateTime,
		@Parameter(description = "The timezone of the event") @JsonProperty String timezone,
		@Parameter(description = "The headline of the event announcement") @JsonProperty String headline,
		@Parameter(description = "The description/details text of the event announcement") @JsonProperty String description,
		@Parameter(description = "The URL to which the 'learn more' link should point") @JsonProperty String learnMoreUrl
) implements Serializable, Comparable<EventAnnouncement> {

	/**
	 * Changing the record components requires bumping this, since instances are serialized and
	 * included in backups.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Explicit creator so Jackson builds the record through its canonical constructor.
	 */
	@JsonCreator
	public EventAnnouncement {
	}

	public ZonedDateTime getStartTime() {
		// The stored string has no offset; it is read as local time in the given zone. Invalid
		// text or zone IDs throw at this call, not at construction.
		return LocalDateTime.parse(startIsoLocalDateTime).atZone(ZoneId.of(timezone));
	}

	public ZonedDateTime getEndTime() {
		return LocalDateTime.parse(endIsoLocalDateTime).atZone(ZoneId.of(timezone));
	}

	@Override
	public int compareTo(@NonNull EventAnnouncement o) {
		// Announcements sort by start instant only, so two different events that start together
		// compare as equal.
		return this.getStartTime().compareTo(o.getStartTime());
	}
}
