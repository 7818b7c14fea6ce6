package com.melnevo.index.issues.rtc.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

/**
 * Model of one RTC work item; every nested attribute may be absent, so the getters map a missing
 * value to null.
 */
public class RtcWorkItem {

	/**
	 * This is the pattern of the Timestamp: '2020-10-09T07:54:25.166+0000' there are always 3 digits of milliseconds
	 * and the time zone offset is given as hours and minutes.
	 */
	public static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter
			.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSxxxx");

	/**
	 * This is the name of the {@value #TYPE_FIELD_NAME}-field in RTC.
	 */
	public static final String TYPE_FIELD_NAME = "Type";

	/** Contains the request url for this work item */
	@XmlAttribute
	@JsonProperty
	private String href;

	/** The id as returned by RTC i.e. "Work item 1" */
	@JsonProperty
	private long id;

	@JsonProperty
	private String summary;

	@JsonProperty
	private String description;

	/** The unique id by which the work item is referred to: i.e. "2170..." */
	@VisibleForTesting
	@JsonProperty
	private String itemId;

	@JsonProperty
	private RtcWorkItemState state;

	@JsonProperty
	private RtcUser creator;

	@JsonProperty
	private RtcUser owner;

	@JsonProperty
	private RtcUser modifiedBy;

	/** In the format: `2020-10-07T14:57:54.799+0000` */
	@JsonProperty
	private String creationDate;

	/** In the format: `2020-10-07T14:58:47.466+0000` */
	@JsonProperty
	private String modified;

	@JsonProperty
	private RtcNamedAttribute projectArea;

	@JsonProperty
	private RtcNamedAttribute teamArea;

	@JsonProperty
	private RtcNamedAttribute severity;

	@JsonProperty
	private RtcNamedAttribute priority;

	@JsonProperty
	private RtcNamedAttribute type;

	@JsonProperty
	private String tags;

	@JsonProperty
	private RtcIdAttribute parent;

	/**
	 * Null until the first addCustomField call or until deserialisation fills it.
	 */
	@JsonProperty
	private PairList<String, String> customFields;

	@JacksonXmlElementWrapper(useWrapping = false)
	@JsonProperty
	private List<RtcAuditableLink> auditableLinks;

	/** For deserialisation */
	public RtcWorkItem() {
	}

	/** Generate a `RtcWorkItem` object with all public visible fields set. */
	@VisibleForTesting
	public RtcWorkItem(long id, String itemId, RtcNamedAttribute type, String href, String summary,
					   String description, RtcWorkItemState state, RtcUser creator, RtcUser owner, RtcUser modifiedBy,
					   String creationDate, String modified, RtcNamedAttribute severity, RtcNamedAttribute priority,
					   String tags, @Nullable RtcIdAttribute parent) {
		this.id = id;
		this.itemId = itemId;
		this.type = type;
		this.href = href;
		this.summary = summary;
		this.description = description;
		this.state = state;
		this.creator = creator;
		this.owner = owner;
		this.modifiedBy = modifiedBy;
		this.creationDate = creationDate;
		this.modified = modified;
		this.severity = severity;
		this.priority = priority;
		this.tags = tags;
		this.parent = parent;
	}

	/**
	 * @return returns all custom attributes from this work item. These are all custom fields of this work item.
	 * Additionally fields like 'Tags', 'Priority', 'Severity', 'Type' or 'teamArea' will be included.
	 */
	public PairList<String, String> getAllCustomAttributes() {
		// Custom fields come first, then the built-in attributes, so a custom field named
		// "Severity" appears alongside the built-in entry and is not replaced.
		PairList<String, String> customAttributes = new PairList<>();
		if (customFields != null) {
			customAttributes.addAll(customFields);
		}
		addAttributeIfNotNull(customAttributes, "Severity", severity);
		addAttributeIfNotNull(customAttributes, "Priority", priority);
		addAttributeIfNotNull(customAttributes, TYPE_FIELD_NAME, type);
		addAttributeIfNotNull(customAttributes, "teamArea", teamArea);
		// Unlike the named attributes, Tags is always added, even when tags is null.
		customAttributes.add("Tags", tags);
		return customAttributes;
	}

	private static void addAttributeIfNotNull(PairList<String, String> attributes, String name,
											  RtcNamedAttribute attributeToAdd) {
		if (attributeToAdd != null) {
			attributes.add(name, attributeToAdd.name);
		}
	}

	public String getDescription() {
		return description;
	}

	public long getId() {
		return id;
	}

	public String getSummary() {
		return summary;
	}

	public String getIdAsString() {
		return String.valueOf(id);
	}

	public String getItemId() {
		return itemId;
	}

	public String getHref() {
		return href;
	}

	public String getOwner() {
		// An owner named "unassigned" in any case is reported as null, just like a missing owner.
		if (owner == null || owner.isUnassigned()) {
			return null;
		}
		return owner.name;
	}

	public String getCreator() {
		if (creator == null || creator.isUnassigned()) {
			return null;
		}
		return creator.name;
	}

	public @Nullable String getModifiedBy() {
		if (modifiedBy == null || modifiedBy.isUnassigned()) {
			return null;
		}

		return modifiedBy.name;
	}

	/**
	 * Return the status and state group of this work item in order (statusName, statusGroup).
	 *
	 * @return the status and state group of this work item in order (statusName, statusGroup). If no status
	 * exists, both values are null.
	 */
	public Pair<@Nullable String, @Nullable String> getState() {
		if (this.state == null) {
			return new Pair<>(null, null);
		}
		return new Pair<>(state.name, state.group);
	}

	public @Nullable String getType() {
		if (type == null) {
			return null;
		}
		return type.name;
	}

	public @Nullable String getParentId() {
		if (parent == null) {
			return null;
		}
		return parent.id;
	}

	/**
	 * @return the work item's Jazz links to other items in the repository
	 */
	public List<RtcAuditableLink> getLinks() {
		if (auditableLinks == null) {
			return Collections.emptyList();
		}
		// The copy keeps callers from changing the internal list; List.copyOf throws if any
		// element is null.
		return List.copyOf(auditableLinks);
	}

	private static long parseJazzDateTimeString(String dateTimeString) {
		// Throws DateTimeParseException unless the input has exactly three millisecond digits and
		// an offset such as +0000, e.g. "2020-10-07T14:57:54.799+0000" gives epoch millis
		// 1602082674799.
		ZonedDateTime dateTime = ZonedDateTime.parse(dateTimeString, TIMESTAMP_FORMATTER);

		return dateTime.toInstant().toEpochMilli();
	}

	public long getCreationTimestamp() {
		// Throws on a null creation date, because parse does not accept null.
		return parseJazzDateTimeString(this.creationDate);
	}

	public long getModificationTimestamp() {
		return parseJazzDateTimeString(this.modified);
	}

	public void addCustomField(String name, String value) {
		if (customFields == null) {
			customFields = new PairList<>();
		}
		customFields.add(name, value);
	}

	@VisibleForTesting
	public @Nullable PairList<String, String> getCustomFields() {
		if (customFields == null) {
			return null;
		}
		// Returns a copy, so changes made by callers don't affect this work item.
		return new PairList<>(customFields);
	}

	@VisibleForTesting
	public @Nullable String getTeamAreaName() {
		if (teamArea == null) {
			return null;
		}
		return teamArea.name;
	}

	@VisibleForTesting
	public @Nullable String getProjectAreaName() {
		if (projectArea == null) {
			return null;
		}
		return projectArea.name;
	}

	@VisibleForTesting
	public @Nullable String getSeverity() {
		if (severity == null) {
			return null;
		}
		return severity.name;
	}

	@VisibleForTesting
	public @Nullable String getPriority() {
		if (priority == null) {
			return null;
		}
		return priority.name;
	}

	/**
	 * This adds <code>link</code> to the internal list of links.
	 */
	@VisibleForTesting
	public void addLink(RtcAuditableLink link) {
		if (auditableLinks == null) {
			auditableLinks = new ArrayList<>();
		}
		auditableLinks.add(link);
	}
}
