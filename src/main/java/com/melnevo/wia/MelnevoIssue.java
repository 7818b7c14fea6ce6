package com.melnevo.wia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Represents an issue that is imported by the Issue Reader Plugin (IRP). */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = MelnevoIssue.WORK_ITEM_TYPE_PROPERTY_NAME, visible = true)
@JsonSubTypes({ @JsonSubTypes.Type(value = MelnevoIssue.class, name = "ISSUE_ITEM"),
		@JsonSubTypes.Type(value = SpecItem.class, name = "SPEC_ITEM") })
@IndexValueClass(containedInBackup = true)
public class MelnevoIssue implements Serializable, Comparable<MelnevoIssue> {

	/** Version value for Java serialization. */
	private static final long serialVersionUID = 1L;

	protected static final String ID_PROPERTY_NAME = "id";

	protected static final String SUBJECT_PROPERTY_NAME = "subject";

	protected static final String ASSIGNEE_PROPERTY_NAME = "assignee";

	protected static final String AUTHOR_PROPERTY_NAME = "author";

	protected static final String DESCRIPTION_PROPERTY_NAME = "description";

	protected static final String CREATED_PROPERTY_NAME = "created";

	protected static final String UPDATED_PROPERTY_NAME = "updated";

	protected static final String URL_PROPERTY_NAME = "url";

	protected static final String STATUS_PROPERTY_NAME = "status";

	protected static final String CLOSED_PROPERTY_NAME = "closed";

	protected static final String PARENT_ID_PROPERTY_NAME = "parentId";

	public static final String WORK_ITEM_TYPE_PROPERTY_NAME = "workItemType";

	public static final String ADDITIONAL_FIELD_NAMES_PROPERTY_NAME = "additionalFieldNames";

	public static final String ADDITIONAL_FIELD_VALUES_PROPERTY_NAME = "additionalFieldValues";

	/**
	 * Separator value used internally for combining multiple field values into one
	 * String value for distributed key-value-indexing.
	 */
	public static final String VALUE_SEPARATOR = ",";

	/** The ID of the issue like ITS-225 */
	@JsonProperty(ID_PROPERTY_NAME)
	private final MelnevoIssueId id;

	/** Title/Subject/Name of the issue */
	@JsonProperty(SUBJECT_PROPERTY_NAME)
	private String subject;

	/** Person the issue is assigned to */
	@JsonProperty(ASSIGNEE_PROPERTY_NAME)
	private String assignee;

	/** Person who created the issue */
	@JsonProperty(AUTHOR_PROPERTY_NAME)
	private String author;

	/** Arbitrary description of this issue */
	@JsonProperty(DESCRIPTION_PROPERTY_NAME)
	private String description;

	/** UTC timestamp of when this issue was created */
	@JsonProperty(CREATED_PROPERTY_NAME)
	private final long created;

	/** UTC timestamp of when this issue was last modified */
	@JsonProperty(UPDATED_PROPERTY_NAME)
	private long updated;

	/** URL containing issue data.. */
	@JsonProperty(URL_PROPERTY_NAME)
	private final String url;

	/** Names of additional fields for this issue (system or custom) */
	@JsonProperty(ADDITIONAL_FIELD_NAMES_PROPERTY_NAME)
	private final ArrayList<String> additionalFieldNames;

	/** Values of additional fields for this issue */
	@JsonProperty(ADDITIONAL_FIELD_VALUES_PROPERTY_NAME)
	private final ArrayList<String> additionalFieldValues;

	/** This issue's status */
	@JsonProperty(STATUS_PROPERTY_NAME)
	private String status;

	/** true, if the issue is considered closed */
	@JsonProperty(CLOSED_PROPERTY_NAME)
	private boolean closed;

	/** The parent ID of the issue like ITS-123 */

	@JsonProperty(PARENT_ID_PROPERTY_NAME)
	private @Nullable MelnevoIssueId parentId;

	/** Constructor used for deep-cloning existing issues. */
	public MelnevoIssue(MelnevoIssue other) {
		this.id = other.id;
		this.subject = other.subject;
		this.assignee = other.assignee;
		this.author = other.author;
		this.description = other.description;
		this.created = other.created;
		this.updated = other.updated;
		this.status = other.status;
		this.closed = other.closed;
		this.url = other.url;
		// The lists are copied so that setCustomField on the clone never changes the original; the
		// ids are shared because MelnevoIssueId has only final fields.
		this.additionalFieldNames = new ArrayList<>(other.additionalFieldNames);
		this.additionalFieldValues = new ArrayList<>(other.additionalFieldValues);
		this.parentId = other.parentId;
	}

	/**
	 * Constructor employed by Jackson for JSON (de-)serialization. String values are
	 * trimmed, null strings become empty.
	 * @param id                    id of the created MelnevoIssue (not null)
	 * @param subject               of the created MelnevoIssue
	 * @param assignee              of the created MelnevoIssue
	 * @param author                of the created MelnevoIssue
	 * @param description           of the created MelnevoIssue
	 * @param created               timepoint
	 * @param updated               timepoint
	 * @param status                of the created MelnevoIssue
	 * @param closed                whether true or false
	 * @param url                   of the created MelnevoIssue
	 * @param additionalFieldNames  of the created MelnevoIssue
	 * @param additionalFieldValues of the created MelnevoIssue
	 * @param parentId              of the created MelnevoIssue
	 */
	@JsonCreator
	protected MelnevoIssue(@JsonProperty(value = ID_PROPERTY_NAME) MelnevoIssueId id,
			@JsonProperty(value = SUBJECT_PROPERTY_NAME) String subject,
			@JsonProperty(value = ASSIGNEE_PROPERTY_NAME) String assignee,
			@JsonProperty(value = AUTHOR_PROPERTY_NAME) String author,
			@JsonProperty(value = DESCRIPTION_PROPERTY_NAME) String description,
			@JsonProperty(value = CREATED_PROPERTY_NAME) long created,
			@JsonProperty(value = UPDATED_PROPERTY_NAME) long updated,
			@JsonProperty(value = STATUS_PROPERTY_NAME) String status,
			@JsonProperty(value = CLOSED_PROPERTY_NAME) boolean closed,
			@JsonProperty(value = URL_PROPERTY_NAME) String url,
			@JsonProperty(value = ADDITIONAL_FIELD_NAMES_PROPERTY_NAME) List<String> additionalFieldNames,
			@JsonProperty(value = ADDITIONAL_FIELD_VALUES_PROPERTY_NAME) List<String> additionalFieldValues,
			@JsonProperty(value = PARENT_ID_PROPERTY_NAME) @Nullable MelnevoIssueId parentId) {
		// Only null is rejected here; an empty ID cannot occur because MelnevoIssueId's own
		// constructors reject empty parts or null fields.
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

		// Lookup by index in getAdditionalFieldValue and the zipped map in equals rely on names
		// and values staying the same length; both lists also throw if null.
		CCSMAssert.isTrue(additionalFieldNames.size() == additionalFieldValues.size(),
				"Lists for names and values of additional fields must have same length");
		this.additionalFieldNames = new ArrayList<>(additionalFieldNames);
		// Values are trimmed but may stay null, unlike the scalar strings, so
		// getAdditionalFieldValue can return null for a present name. Names are copied untrimmed.
		this.additionalFieldValues = additionalFieldValues.stream().map(value -> value == null ? null : value.trim())
				.collect(Collectors.toCollection(ArrayList::new));
		this.parentId = parentId;
	}

	/**
	 * Constructor that derives the parent's {@link MelnevoIssueId} from the given
	 * external parent ID.
	 * @param id                    id of the created MelnevoIssue (not null)
	 * @param subject               of the created MelnevoIssue
	 * @param assignee              of the created MelnevoIssue
	 * @param author                of the created MelnevoIssue
	 * @param description           of the created MelnevoIssue
	 * @param created               timepoint
	 * @param updated               timepoint
	 * @param status                of the created MelnevoIssue
	 * @param closed                whether true or false
	 * @param url                   of the created MelnevoIssue
	 * @param additionalFieldNames  of the created MelnevoIssue
	 * @param additionalFieldValues of the created MelnevoIssue
	 * @param parentId              of the external melnevo issue Id
	 */
	public MelnevoIssue(MelnevoIssueId id, String subject, String assignee, String author, String description,
			long created, long updated, String status, boolean closed, String url, List<String> additionalFieldNames,
			List<String> additionalFieldValues, String parentId) {
		this(id, subject, assignee, author, description, created, updated, status, closed, url, additionalFieldNames,
				additionalFieldValues, calculateParentMelnevoId(id, parentId));
	}

	// Returns null when the parent is absent or empty, so an empty parent string from a connector
	// means "no parent", not an ID ending in the separator.
	@Nullable
	private static MelnevoIssueId calculateParentMelnevoId(MelnevoIssueId id, String parentId) {
		// assumes the parent has the same connector as the child
		if (id != null && parentId != null && !parentId.isEmpty()) {
			// The parent gets the child's connector ID, so a parent from another connector cannot
			// be expressed through this constructor.
			return id.withExternalId(parentId);
		}
		return null;
	}

	/**
	 * Creates a new non-closed issue with the given creation time and an empty
	 * subject and assignee.
	 */
	public MelnevoIssue(MelnevoIssueId id, long created) {
		this(id, created, null, null);
	}

	/**
	 * Create a new non-closed issue with updated and created times set to the given
	 * built-in Java timestamp.
	 */
	public MelnevoIssue(MelnevoIssueId id, long created, String assignee, String subject) {
		// The cast picks the JSON creator over the String-parent overload, which would otherwise
		// be ambiguous for a null literal.
		this(id, subject, assignee, null, null, created, created, null, false, null, Collections.emptyList(),
				Collections.emptyList(), (MelnevoIssueId) null);
	}

	/** @return this issue's ID, which allows to identify the issue uniquely */
	public MelnevoIssueId getId() {
		return id;
	}

	/** Return the type of the work item. This is used for serialization and deserialization */
	@JsonIgnore
	@JsonGetter(WORK_ITEM_TYPE_PROPERTY_NAME)
	public EWorkItemType getWorkItemType() {
		return EWorkItemType.ISSUE_ITEM;
	}

	/** Get a human-readable type name for log messages, telemetry, etc. Do not use for programmatic decisions! */
	public String getHumanReadableType() {
		return getWorkItemType().getHumanReadable();
	}

	/** @return the uniform path representing this issue */
	@JsonGetter("uniformPath")
	public UniformPath getUniformPath() {
		// Subclasses that override getWorkItemType get a different path type for the same ID, so
		// an issue and a spec item with equal IDs do not collide.
		return id.computeUniformPath(getWorkItemType());
	}

	/** @return the ID of the parent issue if it exists */
	public Optional<MelnevoIssueId> getParentId() {
		return Optional.ofNullable(parentId);
	}

	public void setParentId(@Nullable MelnevoIssueId parentId) {
		this.parentId = parentId;
	}

	/**
	 * Returns the ID of this {@link MelnevoIssue}.
	 * @see #getId()
	 */
	public String getIdAsString() {
		return getId().toString();
	}

	/** @return the issue's subject */
	public String getSubject() {
		return subject;
	}

	/** @return the person/system this issue is assigned to */
	public String getAssignee() {
		return assignee;
	}

	/** @return the author of the issue */
	public String getAuthor() {
		return author;
	}

	/** @return the text description of the issue */
	public String getDescription() {
		return description;
	}

	/** @return a UTC timestamp (in milliseconds since the epoch) when the issue was created */
	public long getCreated() {
		return created;
	}

	/** @return a UTC timestamp (in milliseconds since the epoch) when the issue was last updated */
	public long getUpdated() {
		return updated;
	}

	/** @return the issue's current status */
	public String getStatus() {
		return status;
	}

	/** @return true, if the issue is in a \"close\" state */
	public boolean isClosed() {
		return closed;
	}

	/** @return the issue's URL for accessing online */
	public String getUrl() {
		return url;
	}

	/** @return the names of additional (standard or custom) fields of the issue */
	public UnmodifiableList<String> getAdditionalFieldNames() {
		return CollectionUtils.asUnmodifiable(additionalFieldNames);
	}

	/** @return the values of additional (standard or custom) fields of the issue */
	public UnmodifiableList<String> getAdditionalFieldValues() {
		return CollectionUtils.asUnmodifiable(additionalFieldValues);
	}

	/**
	 * Returns value of an additional field specified by field name. or null if
	 * fieldName does not exist.
	 */
	public String getAdditionalFieldValue(String fieldName) {
		for (int i = 0; i < additionalFieldNames.size(); i++) {
			// Matches names ignoring case, whereas setCustomField matches exactly; setting "Prio"
			// after "prio" adds a second entry, and this lookup then returns the first one.
			if (fieldName.equalsIgnoreCase(additionalFieldNames.get(i))) {
				return additionalFieldValues.get(i);
			}
		}
		return null;
	}

	// Maps the serialized property names to string values for lookup by name; additional fields
	// are not reachable here and give an empty result like unknown names.
	public Optional<String> getStringValueByPropertyName(String propertyName) {
		switch (propertyName) {
			case ID_PROPERTY_NAME -> {
				return Optional.of(getIdAsString());
			}
			case SUBJECT_PROPERTY_NAME -> {
				return Optional.of(subject);
			}
			case ASSIGNEE_PROPERTY_NAME -> {
				return Optional.of(getAssignee());
			}
			case AUTHOR_PROPERTY_NAME -> {
				return Optional.of(getAuthor());
			}
			case DESCRIPTION_PROPERTY_NAME -> {
				return Optional.of(getDescription());
			}
			case CREATED_PROPERTY_NAME -> {
				return Optional.of(Long.toString(getCreated()));
			}
			case UPDATED_PROPERTY_NAME -> {
				return Optional.of(Long.toString(getUpdated()));
			}
			case URL_PROPERTY_NAME -> {
				return Optional.of(getUrl());
			}
			case STATUS_PROPERTY_NAME -> {
				return Optional.of(getStatus());
			}
			case CLOSED_PROPERTY_NAME -> {
				return Optional.of(Boolean.toString(isClosed()));
			}
			case PARENT_ID_PROPERTY_NAME -> {
				// Empty when there is no parent, so callers can tell a missing parent from an
				// empty value.
				return getParentId().map(MelnevoIssueId::toString);
			}
			default -> {
				return Optional.empty();
			}
		}
	}

	@Override
	public String toString() {
		return "Issue [id=" + id + ", subject=" + subject + ", assignee=" + assignee + ", author=" + author
				+ ", description=" + description + ", created=" + created + ", updated=" + updated + ", url=" + url
				+ ", additionalFieldNames=" + additionalFieldNames + ", additionalFieldValues=" + additionalFieldValues
				+ ", status=" + status + ", closed=" + closed + ", parentId=" + parentId + "]";
	}

	/** {@inheritDoc} Uses the issue ID for comparison */
	@Override
	public int compareTo(MelnevoIssue other) {
		// Orders only by ID while equals compares every field, so two issues can compare as 0 yet
		// be unequal; sorted sets would keep only one of them.
		return this.id.compareTo(other.id);
	}

	public void setSubject(String subject) {
		this.subject = StringUtils.emptyIfNull(subject).trim();
	}

	public void setAssignee(String assignee) {
		this.assignee = StringUtils.emptyIfNull(assignee).trim();
	}

	public void setAuthor(String author) {
		this.author = StringUtils.emptyIfNull(author).trim();
	}

	public void setDescription(String description) {
		this.description = StringUtils.emptyIfNull(description).trim();
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public void setStatus(String status) {
		this.status = StringUtils.emptyIfNull(status).trim();
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/**
	 * Adds generic field with given name and value. If name already exists, replaces
	 * value.
	 */
	public void setCustomField(String name, String value) {
		for (int i = 0; i < additionalFieldNames.size(); i++) {
			// Exact, case-sensitive match; see getAdditionalFieldValue for the mismatch this
			// allows.
			if (additionalFieldNames.get(i).equals(name)) {
				additionalFieldValues.set(i, value);
				return;
			}
		}

		additionalFieldNames.add(name);
		additionalFieldValues.add(value);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MelnevoIssue issue = (MelnevoIssue) o;
		// The work item type is compared too, but getClass already rules out a subclass mismatch
		// unless a subclass returns differing types per instance.
		return created == issue.created && updated == issue.updated && closed == issue.closed
				&& Objects.equals(id, issue.id) && getWorkItemType() == issue.getWorkItemType()
				&& Objects.equals(subject, issue.subject) && Objects.equals(assignee, issue.assignee)
				&& Objects.equals(author, issue.author) && Objects.equals(description, issue.description)
				&& Objects.equals(url, issue.url) && additionalFieldsEqual(issue)
				&& Objects.equals(status, issue.status) && Objects.equals(parentId, issue.parentId);
	}

	private boolean additionalFieldsEqual(MelnevoIssue issue) {
		// Compared as maps so field order does not matter: names [a,b] with values [1,2] equal
		// names [b,a] with values [2,1].
		return Objects.equals(buildAdditionalFieldsMap(), issue.buildAdditionalFieldsMap());
	}

	/**
	 * Creates a map from the additional fields names and the values of this work item
	 */
	protected Map<String, ?> buildAdditionalFieldsMap() {
		return CollectionUtils.zipAsMap(additionalFieldNames, additionalFieldValues);
	}

	@Override
	public int hashCode() {
		// Must hash the same fields as equals, including the order-independent field map, to keep
		// equal issues in the same hash bucket.
		return Objects.hash(id, getWorkItemType(), subject, assignee, author, description, created, updated, url,
				buildAdditionalFieldsMap(), status, closed, parentId);
	}

}
