/*
 * Base value for an item sent to ServiceNow: a composite item ID, type id, message, an optional
 * due date already formatted as text, and string properties, all serialized by Jackson through the
 * annotated fields and constructor. ServiceNowExportItem extends it and relies on its equality
 * check and its due-date formatter.
 */
package com.melnevo.index.servicenow;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;

import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * A common base class for a vulnerability (export) item exported to ServiceNow.
 */
@IndexValueClass
public class ServiceNowItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * ServiceNowExportItem's constructor uses ID_PROPERTY so that its id parameter binds to the
	 * same JSON name as the id field here.
	 */
	static final String ID_PROPERTY = "id";
	static final String TYPE_ID_PROPERTY = "typeId";
	static final String MESSAGE_PROPERTY = "message";
	static final String DUE_DATE_PROPERTY = "dueDate";
	static final String PROPERTIES_PROPERTY = "properties";

	/**
	 * Renders due dates in UTC with the zone name at the end. ServiceNowExportItem.from formats
	 * every due date with this, so all due-date strings share one layout and zone.
	 */
	public static final DateTimeFormatter DUE_DATE_FORMATTER =
			DateTimeUtils.createDateTimeFormatter("yyyy-MM-dd HH:mm:ss z").withZone(ZoneId.of("UTC"));

	@JsonProperty
	private final ServiceNowVulnerabilityItemId id;

	@JsonProperty
	private final String typeId;

	@JsonProperty
	private final String message;

	/**
	 * Stored as formatted text rather than a timestamp; it is null when the item has no due date.
	 */
	@JsonProperty
	private final @Nullable String dueDate;

	@JsonProperty
	private final Map<String, String> properties;

	@JsonCreator
	public ServiceNowItem(@JsonProperty ServiceNowVulnerabilityItemId id,
						  @JsonProperty String typeId,
						  @JsonProperty String message,
						  @JsonProperty @Nullable String dueDate,
						  @JsonProperty Map<String, String> properties) {

		this.id = id;
		this.typeId = typeId;
		this.message = message;
		this.dueDate = dueDate;
		this.properties = properties;
	}

	public ServiceNowVulnerabilityItemId getId() {
		return id;
	}

	public @Nullable String getTypeId() {
		return typeId;
	}

	public @Nullable String getMessage() {
		return message;
	}

	public @Nullable String getDueDate() {
		return dueDate;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Compares runtime classes rather than using instanceof, so a plain ServiceNowItem never
		// equals a ServiceNowExportItem with the same base fields. The subclass's equals casts
		// safely only because of this check.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ServiceNowItem that = (ServiceNowItem) o;
		return Objects.equals(id, that.id) && Objects.equals(typeId, that.typeId) &&
				Objects.equals(message, that.message) && Objects.equals(dueDate, that.dueDate) &&
				Objects.equals(properties, that.properties);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, typeId, message, dueDate, properties);
	}
}
