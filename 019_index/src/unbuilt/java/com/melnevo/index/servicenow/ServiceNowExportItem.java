package com.melnevo.index.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Represents a single item in a service now export.
 *
 * @param fullQualifiedId The full qualified id of the specific vulnerability
 * @param typeId          The associated type id
 * @param message         A short human-readable message
 * @param description     A plaintext description
 * @param severity        A rating for the severity
 * @param dueDate         A human-readable representation of the due date (can be {@code null})
 * @param properties      Additional properties, which may differ between vulnerability providers
 * @param link            A link to Melnevo, where this specific vulnerability is shown
 */
@IndexValueClass
public record ServiceNowExportItem(
	@JsonProperty("id")
	ServiceNowVulnerabilityItemId fullQualifiedId,
	@JsonProperty("typeId")
	String typeId,
	@JsonProperty("message")
	String message,
	@JsonProperty("description")
	String description,
	@JsonProperty("severity")
	String severity,
	@JsonProperty("dueDate")
	@Nullable String dueDate,
	@JsonProperty("properties")
	Map<String, String> properties,
	@JsonProperty("link")
	String link
) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Due dates will be exported with this formatter */
	public static final DateTimeFormatter DUE_DATE_FORMATTER = DateTimeUtils.createDateTimeFormatter("yyyy-MM-dd HH:mm:ss z").withZone(ZoneId.of("UTC"));

	/** Creates an item from the given vulnerability data */
	public static ServiceNowExportItem from(
		PublicProjectId projectId,
		String id,
		String typeId,
		String message,
		String description,
		String severity,
		@Nullable Long dueDate,
		Map<String, String> properties,
		String link
	) {
		// Stays null when no due date is given, and the item's dueDate is then null.
		String formattedDueDate = null;
		if (dueDate != null) {
			formattedDueDate = DateTimeUtils.formatTimestamp(dueDate, DUE_DATE_FORMATTER);
		}
		return new ServiceNowExportItem(
			new ServiceNowVulnerabilityItemId(projectId, id),
			typeId,
			message,
			description,
			severity,
			formattedDueDate,
			properties,
			link
		);
	}

	@Override
	@JsonProperty("id")
	public ServiceNowVulnerabilityItemId fullQualifiedId() {
		return fullQualifiedId;
	}

	@Override
	@JsonProperty("typeId")
	public String typeId() {
		return typeId;
	}

	@Override
	@JsonProperty("message")
	public String message() {
		return message;
	}

	@Override
	@JsonProperty("description")
	public String description() {
		return description;
	}

	@Override
	@JsonProperty("severity")
	public String severity() {
		return severity;
	}

	@Override
	@JsonProperty("dueDate")
	public @Nullable String dueDate() {
		return dueDate;
	}

	@Override
	@JsonProperty("properties")
	public Map<String, String> properties() {
		return properties;
	}

	@Override
	@JsonProperty("link")
	public String link() {
		return link;
	}
}
