/*
 * Vulnerability item sent to ServiceNow: the base ServiceNowItem fields plus description,
 * severity, link, optional CVE info, remediation status and exclusion state. Jackson builds it
 * through the annotated constructor, while from() assembles it from an export project ID, item
 * type, raw id and ExternalProperties. from() derives the composite item ID, the formatted due
 * date and the remediation status. Equality and hashing extend the base class, so two items match
 * only when every field matches.
 */
package com.melnevo.index.servicenow;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.properties.ExternalProperties;

import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Represents a vulnerability item that will be exported to ServiceNow.
 */
@IndexValueClass
public final class ServiceNowExportItem extends ServiceNowItem {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final String description;

	@JsonProperty
	private final String severity;

	@JsonProperty
	private final String link;

	@JsonProperty
	private final @Nullable ERemediationStatus remediationStatus;

	@JsonProperty
	private final @Nullable ServiceNowCveInfo cveInfo;

	@JsonProperty
	private final @Nullable String exclusionState;

	/**
	 * The id parameter is bound to the base class's "id" JSON name through ID_PROPERTY, so an
	 * export item serializes its id under the same key as a plain ServiceNowItem.
	 */
	@JsonCreator
	public ServiceNowExportItem(@JsonProperty(ID_PROPERTY) ServiceNowVulnerabilityItemId fullyQualifiedId,
								@JsonProperty String typeId,
								@JsonProperty String message,
								@JsonProperty @Nullable String dueDate,
								@JsonProperty Map<String, String> properties,
								@JsonProperty String description,
								@JsonProperty String severity,
								@JsonProperty String link,
								@JsonProperty @Nullable ServiceNowCveInfo cveInfo,
								@JsonProperty @Nullable ERemediationStatus remediationStatus,
								@JsonProperty @Nullable String exclusionState) {
		super(fullyQualifiedId, typeId, message, dueDate, properties);
		this.description = description;
		this.severity = severity;
		this.link = link;
		this.cveInfo = cveInfo;
		this.remediationStatus = remediationStatus;
		this.exclusionState = exclusionState;
	}

	public static ServiceNowExportItem from(PublicProjectId serviceNowExportProjectId, EServiceNowItemType itemType, String id,
											String typeId, String message, String description,
											String severity, ExternalProperties externalProperties,
											String link, @Nullable ServiceNowCveInfo cveInfo, @Nullable String exclusionState) {
		// With no due date, both formattedDueDate and remediationStatus stay null, so the item
		// carries neither. With one, the same timestamp feeds the UTC text ("yyyy-MM-dd HH:mm:ss
		// z") and ERemediationStatus.deduceFromDueDate, so the two always describe the same date.
		Long dueDate = externalProperties.dueDate();
		String formattedDueDate = null;
		ERemediationStatus remediationStatus = null;

		if (dueDate != null) {
			formattedDueDate = DateTimeUtils.formatTimestamp(dueDate, ServiceNowItem.DUE_DATE_FORMATTER);
			remediationStatus = ERemediationStatus.deduceFromDueDate(dueDate);
		}

		// The arguments follow the constructor's order: cveInfo comes before remediationStatus,
		// which is the reverse of the field declarations.
		return new ServiceNowExportItem(
				new ServiceNowVulnerabilityItemId(serviceNowExportProjectId, itemType, id),
				typeId,
				message,
				formattedDueDate,
				externalProperties.genericProperties(),
				description,
				severity,
				link,
				cveInfo,
				remediationStatus,
				exclusionState
		);
	}

	public String getDescription() {
		return description;
	}

	public String getSeverity() {
		return severity;
	}

	public String getLink() {
		return link;
	}

	public @Nullable ServiceNowCveInfo getCveInfo() {
		return cveInfo;
	}

	public @Nullable ERemediationStatus getRemediationStatus() {
		return remediationStatus;
	}

	public @Nullable String getExclusionState() {
		return exclusionState;
	}

	/** Returns the exclusion state, or an empty string if none is set. */
	public String getHumanReadableExclusionState() {
		return exclusionState != null ? exclusionState : "";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// super.equals returns false for null and for any object whose runtime class differs, so
		// once it passes, the cast below cannot fail.
		if (!super.equals(o)) {
			return false;
		}
		ServiceNowExportItem that = (ServiceNowExportItem) o;
		// remediationStatus is an enum constant or null, so == is enough there.
		return Objects.equals(description, that.description) && Objects.equals(severity, that.severity) &&
				Objects.equals(link, that.link) && remediationStatus == that.remediationStatus &&
				Objects.equals(cveInfo, that.cveInfo) && Objects.equals(exclusionState, that.exclusionState);
	}

	@Override
	public int hashCode() {
		// Mixes in super.hashCode because equals also compares the base fields; objects that are
		// equal therefore hash alike.
		return Objects.hash(super.hashCode(), description, severity, link, remediationStatus, cveInfo, exclusionState);
	}
}
