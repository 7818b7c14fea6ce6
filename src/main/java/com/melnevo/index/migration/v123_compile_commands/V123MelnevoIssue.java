package com.melnevo.index.migration.v123_compile_commands;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

public class V123MelnevoIssue implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The ID of this issue.
	 */
	private V123MelnevoIssueId id;

	/**
	 * The subject of this issue.
	 */
	private String subject;

	/**
	 * The user this issue is assigned to.
	 */
	private String assignee;

	/**
	 * The author of this issue.
	 */
	private String author;

	/**
	 * The issue description.
	 */
	private String description;

	/**
	 * Timestamp of when this issue was created in the system (millisecond precision).
	 */
	private long created;

	/**
	 * Timestamp of when this issue was last updated in the system (millisecond precision).
	 */
	private long updated;

	/**
	 * Link to this issue.
	 */
	private String url;

	/**
	 * {@link ArrayList} of names of additional fields. This list always has the same length as {@link
	 * #additionalFieldValues} and their elements are the names corresponding to the values.
	 */
	private ArrayList<String> additionalFieldNames;

	/**
	 * {@link ArrayList} of values of additional fields. This list always has the same length as {@link
	 * #additionalFieldNames} and their elements are the values corresponding to the names.
	 */
	private ArrayList<String> additionalFieldValues;

	/**
	 * The current status of this issue.
	 */
	private String status;

	/**
	 * Whether this issue has been closed or not.
	 */
	private boolean closed;

	/**
	 * The ID of this issue's parent issue.
	 */
	private V123MelnevoIssueId parentId;

	/**
	 * Copy constructor.
	 */
	public V123MelnevoIssue(V123MelnevoIssue issue) {
		this.id = issue.id;
		this.subject = issue.subject;
		this.assignee = issue.assignee;
		this.author = issue.author;
		this.description = issue.description;
		this.created = issue.created;
		this.updated = issue.updated;
		this.status = issue.status;
		this.closed = issue.closed;
		this.url = issue.url;
		// Copies the lists so the copy and the source can change additional fields independently;
		// the ID objects are shared.
		this.additionalFieldNames = new ArrayList<>(issue.additionalFieldNames);
		this.additionalFieldValues = new ArrayList<>(issue.additionalFieldValues);
		this.parentId = issue.parentId;
	}

	/**
	 * Constructor. Trims the string parameters and additional field values. Null strings are set to
	 * <code>&quot;&quot;</code>.
	 */
	@JsonCreator
	protected V123MelnevoIssue(@JsonProperty V123MelnevoIssueId id, @JsonProperty String subject,
			@JsonProperty String assignee, @JsonProperty String author, @JsonProperty String description,
			@JsonProperty long created, @JsonProperty long updated, @JsonProperty String status,
			@JsonProperty boolean closed, @JsonProperty String url,
			@JsonProperty List<String> additionalFieldNames,
			@JsonProperty List<String> additionalFieldValues,
			@JsonProperty @Nullable V123MelnevoIssueId parentId) {
		// Only null is rejected here, despite the message mentioning the empty string.
		CCSMAssert.isNotNull(id, "An issue's ID must not be null or the empty string");
		this.id = id;
		this.subject = StringUtils.emptyIfNull(subject).trim();
		this.assignee = StringUtils.emptyIfNull(assignee).trim();
		this.author = StringUtils.emptyIfNull(author).trim();
		this.description = StringUtils.emptyIfNull(description).trim();
		this.created = created;
		this.updated = updated;
		this.status = StringUtils.emptyIfNull(status).trim();
		this.closed = closed;
		this.url = StringUtils.emptyIfNull(url).trim();
		// Names and values are parallel lists; unequal lengths would break the pairing by index.
		// Either list being null throws on size().
		CCSMAssert.isTrue(additionalFieldNames.size() == additionalFieldValues.size(),
				"Lists for names and values of additional fields must have same length");
		this.additionalFieldNames = new ArrayList<>(additionalFieldNames);
		// Unlike the main string fields, null values stay null rather than becoming empty; only
		// non-null values are trimmed.
		this.additionalFieldValues = additionalFieldValues.stream()
				.map(value -> value == null ? null : value.trim())
				.collect(Collectors.toCollection(ArrayList::new));
		this.parentId = parentId;

	}

	/** Returns the {@link V123MelnevoIssueId} of this issue. */
	public V123MelnevoIssueId getId() {
		return id;
	}

	/**
	 * Constructor. Trims the string parameters and additional field values. Null strings are set to
	 * <code>&quot;&quot;</code>.
	 */
	public V123MelnevoIssue(V123MelnevoIssueId id, String subject, String assignee, String author,
			String description, long created, long updated, String status, boolean closed, String url,
			List<String> additionalFieldNames,
			List<String> additionalFieldValues,
			String parentId) {

		// Derives the parent ID from the plain parent string, reusing this issue's connector ID.
		this(id, subject, assignee, author, description, created, updated, status, closed, url, additionalFieldNames,
				additionalFieldValues, calculateParentMelnevoId(id, parentId));
	}

	/**
	 * The parentMelnevoId is calculated from the parentId by swapping the external ID of the entire issueId with the
	 * value of the parentId field, since the connector ID and external ID are coupled.
	 */
	@SuppressWarnings({"PMD.ConfusingTernary", "SimplifyConditionalExpression"})
	private static V123MelnevoIssueId calculateParentMelnevoId(V123MelnevoIssueId id, String parentId) {
		// A null ID, or a null or empty parent string, gives no parent. Example: ID "jira|A-2"
		// with parent "A-1" gives "jira|A-1".
		return id == null ? null : (parentId == null || parentId.isEmpty()) ? null : id.withExternalId(parentId);
	}

	/**
	 * A unique ID for the issue, made of the connector ID and the external ID.
	 */
	public static class V123MelnevoIssueId implements Serializable {

		/**
		 * Separator between connector ID and external ID in the internal ID.
		 */
		public static final String SEPARATOR = "|";
		private static final long serialVersionUID = 1L;
		private String             internalId;
		private String             connectorId;
		private String             externalId;

		/**
		 * Constructor.
		 */
		public V123MelnevoIssueId(String connectorId, String externalId) {
			this.connectorId = connectorId;
			this.externalId = externalId;
			this.internalId = computeInternalId(connectorId, externalId);
		}

		/**
		 * Returns a copy of this ID with a different external ID. Other properties remain the same.
		 */
		public V123MelnevoIssueId withExternalId(String externalId) {
			return new V123MelnevoIssueId(connectorId, externalId);
		}

		/**
		 * Computes a unique internal ID for the combination of connector ID and external ID of an issue.
		 */
		public static String computeInternalId(String connectorId, String externalId) {
			// The connector ID may not contain the separator, so the first "|" in an internal ID
			// always ends the connector ID; the external ID may contain further separators.
			// Example: "jira" and "A-1" give "jira|A-1".
			CCSMAssert.isFalse(connectorId.contains(SEPARATOR),
					() -> String.format("Connector ID \"%s\" must not contain \"%s\"", connectorId, SEPARATOR));
			return connectorId + SEPARATOR + externalId;
		}

	}

}
