package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A model class representing a generic Melnevo issue. It is serializable so it can
 * be shared across the client-server boundary.
 */
@ExportToTypeScript
public class MelnevoIssue implements Serializable, Comparable<MelnevoIssue> {

	/** Serial Version UID */
	private static final long serialVersionUID = 1L;

	/** The issue's ID */
	@JsonProperty("id")
	private final String id;

	/** The issue's subject */
	@JsonProperty("subject")
	private String subject;

	/** The issue's assignee (name of the user) */
	@JsonProperty("assignee")
	private String assignee;

	/** The issue's author/reporter (name of the user) */
	@JsonProperty("author")
	private String author;

	/** The issue's description */
	@JsonProperty("description")
	private String description;

	/** Creation time of the issue as UNIX timestamp */
	@JsonProperty("created")
	private final long created;

	/** Update time of the issue as UNIX timestamp */
	@JsonProperty("updated")
	private long updated;

	/** The URL to the issue's web page */
	@JsonProperty("url")
	private final String url;

	/**
	 * The names of the fields whose values are additionally stored. The names with index
	 * <em>i</em> is the name of the field corresponding to the value with index
	 * <em>i</em> in {@link #additionalFieldValues}.
	 */
	@JsonProperty("additionalFieldNames")
	private final ArrayList<String> additionalFieldNames;

	/**
	 * The values of the additional fields of the issue as String. The value with index
	 * <em>i</em> corresponds to the field name with index <em>i</em> in
	 * {@link #additionalFieldNames}.
	 */
	@JsonProperty("additionalFieldValues")
	private final ArrayList<String> additionalFieldValues;

	/** The status */
	@JsonProperty("status")
	private String status;

	/** {@code true} if the issue has been closed, {@code false} otherwise. */
	@JsonProperty("closed")
	private boolean closed;

	/** The issue's parent ID */
	@JsonProperty("parentId")
	private final String parentId;

	/** Copy constructor. The additional field lists are copied into new lists. */
	public MelnevoIssue(MelnevoIssue source) {
		// Strings are shared with the source. The additional field lists are copied, so
		// setCustomField on the copy leaves the source unchanged.
		this.id = source.id;
		this.subject = source.subject;
		this.assignee = source.assignee;
		this.author = source.author;
		this.description = source.description;
		this.created = source.created;
		this.updated = source.updated;
		this.status = source.status;
		this.closed = source.closed;
		this.url = source.url;
		this.additionalFieldNames = new ArrayList<>(source.additionalFieldNames);
		this.additionalFieldValues = new ArrayList<>(source.additionalFieldValues);
		this.parentId = source.parentId;
	}

	/** Constructor used for JSON de-serialization. */
	@JsonCreator
	public MelnevoIssue(@JsonProperty("id") String id, @JsonProperty("subject") String subject,
			@JsonProperty("assignee") String assignee, @JsonProperty("author") String author,
			@JsonProperty("description") String description, @JsonProperty("created") long created,
			@JsonProperty("updated") long updated, @JsonProperty("status") String status,
			@JsonProperty("closed") boolean closed, @JsonProperty("url") String url,
			@JsonProperty("additionalFieldNames") List<String> additionalFieldNames,
			@JsonProperty("additionalFieldValues") List<String> additionalFieldValues,
			@JsonProperty("parentId") String parentId) {

		// The ID must be non-empty. compareTo and equality both depend on it.
		CCSMAssert.isFalse(StringUtils.isEmpty(id), "An issue's ID must not be null or the empty string");
		this.id = id;
		// Null strings become "", so an issue built here has no null string fields until a setter
		// stores one.
		this.subject = StringUtils.emptyIfNull(subject);
		this.assignee = StringUtils.emptyIfNull(assignee);
		this.author = StringUtils.emptyIfNull(author);
		this.description = StringUtils.emptyIfNull(description);
		this.created = created;
		this.updated = updated;
		this.status = StringUtils.emptyIfNull(status);
		this.closed = closed;
		this.url = StringUtils.emptyIfNull(url);
		// Names and values are parallel lists matched by index. A size mismatch would misalign
		// getAdditionalFieldValue and setCustomField. A null list fails on the size() call.
		CCSMAssert.isTrue(additionalFieldNames.size() == additionalFieldValues.size(),
				"Lists for names and values of additional fields must have same length");
		// Clone the parameters into new lists to protect them from external changes
		this.additionalFieldNames = new ArrayList<>(additionalFieldNames);
		this.additionalFieldValues = new ArrayList<>(additionalFieldValues);
		this.parentId = StringUtils.emptyIfNull(parentId);
	}

	/** Creates a new issue with the given creation and update times. */
	public MelnevoIssue(String id, long created, long updated, String url, List<String> additionalFieldNames,
			List<String> additionalFieldValues, String parentId) {
		// Unlike the JSON constructor, this one leaves subject, assignee, author, description and
		// status null and closed false. It also stores url as given.
		CCSMAssert.isFalse(StringUtils.isEmpty(id), "An issue's ID must not be null or the empty string");
		this.id = id;
		this.created = created;
		this.updated = updated;
		this.url = url;
		// Defensive programming: clone (mutable) parameters, such that removing elements
		// from them does not affect this object
		this.additionalFieldNames = new ArrayList<>(additionalFieldNames);
		this.additionalFieldValues = new ArrayList<>(additionalFieldValues);
		this.parentId = StringUtils.emptyIfNull(parentId);
	}

	/**
	 * Creates an issue with the given ID and a creation time. The issue's update time
	 * will be the creation time. The other values will be empty.
	 */
	public MelnevoIssue(String id, long created) {
		CCSMAssert.isFalse(StringUtils.isEmpty(id), "An issue's ID must not be null or the empty string");
		this.id = id;
		this.created = created;
		this.subject = "";
		this.assignee = "";
		this.author = "";
		this.description = "";
		// A new issue counts as not yet updated, so its update time equals its creation time.
		this.updated = created;
		this.status = "";
		this.url = "";
		this.additionalFieldNames = new ArrayList<String>();
		this.additionalFieldValues = new ArrayList<String>();
		this.parentId = "";
	}

	/** Returns the issue's ID */
	public String getId() {
		return this.id;
	}

	/** Returns the issue's subject */
	public String getSubject() {
		return this.subject;
	}

	/** Returns the name of the person the issue is currently assigned to */
	public String getAssignee() {
		return this.assignee;
	}

	/** Returns the author's name (person who opened the ticket) */
	public String getAuthor() {
		return this.author;
	}

	/** Returns the issue's description */
	public String getDescription() {
		return this.description;
	}

	/** Returns the creation time of the issue */
	public long getCreated() {
		return this.created;
	}

	/** Returns the update time of the issue */
	public long getUpdated() {
		return this.updated;
	}

	/** Returns the issue's status */
	public String getStatus() {
		return this.status;
	}

	/** Returns true if the issue was closed, false otherwise */
	public boolean isClosed() {
		return closed;
	}

	/** Returns the URL to the issue's web page */
	public String getUrl() {
		return this.url;
	}

	/** Returns the names of additional stored field names. Unmodifiable. */
	public UnmodifiableList<String> getAdditionalFieldNames() {
		return CollectionUtils.asUnmodifiable(additionalFieldNames);
	}

	/** Returns the values of the additional stored fields. Unmodifiable. */
	public UnmodifiableList<String> getAdditionalFieldValues() {
		return CollectionUtils.asUnmodifiable(additionalFieldValues);
	}

	/** Returns the value of an additionally stored field. */
	public String getAdditionalFieldValue(String fieldName) {
		// The search is linear and the first matching name wins.
		for (int i = 0; i < additionalFieldNames.size(); i++) {
			if (fieldName.contentEquals(additionalFieldNames.get(i))) {
				return additionalFieldValues.get(i);
			}
		}
		// Returned when no additional field has the given name.
		return null;
	}

	/** Return the string corresponding to this issue (for debugging purposes) */
	@Override
	public String toString() {
		return "Issue [" + "id=" + id + ", subject=" + subject + ", assignee=" + assignee + ", author=" + author
				+ ", description=" + description + ", created=" + created + ", updated=" + updated + ", url=" + url
				+ ", additionalFieldNames=" + additionalFieldNames + ", additionalFieldValues=" + additionalFieldValues
				+ ", status=" + status + ", closed=" + closed + ", parentId=" + parentId + "]";
	}

	/** All issues are sorted in an ascending manner based on their ID */
	@Override
	public int compareTo(MelnevoIssue otherIssue) {
		// The ordering uses only the ID and is lexicographic, e.g. "10" sorts before "9". Issues
		// that share an ID compare as 0 even when other fields differ.
		return this.id.compareTo(otherIssue.id);
	}

	/** Sets the subject for the issue. */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/** Sets the assignee's name (person who is working on/reponsible for the ticket). */
	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	/** Sets the author's name (person who opened the ticket). */
	public void setAuthor(String author) {
		this.author = author;
	}

	/** Sets the description for the issue. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Sets the update time as UNIX timestamp. */
	public void setUpdated(long updated) {
		this.updated = updated;
	}

	/** Sets the status for the issue. */
	public void setStatus(String status) {
		this.status = status;
	}

	/** Sets whether the issue is closed. */
	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/** Sets or adds an additional field of the current issue */
	public void setCustomField(String name, String value) {
		for (int i = 0; i < additionalFieldNames.size(); i++) {
			// An existing name has its value replaced at the same index. The lists keep their
			// length.
			if (additionalFieldNames.get(i).equals(name)) {
				additionalFieldValues.set(i, value);
				return;
			}
		}
		// if we got here, we have a new field
		additionalFieldNames.add(name);
		additionalFieldValues.add(value);
	}

	/** Returns the ID of this issue's parent */
	public String getParentId() {
		return this.parentId;
	}

	/** Standard equality of issues */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}

		if (object == null || getClass() != object.getClass()) {
			return false;
		}
		MelnevoIssue validIssue = (MelnevoIssue) object;
		// All fields are compared, including the mutable ones. Changing an issue through a setter
		// therefore changes its equality and its hash code.
		return created == validIssue.created && updated == validIssue.updated && closed == validIssue.closed
				&& Objects.equals(id, validIssue.id) && Objects.equals(subject, validIssue.subject)
				&& Objects.equals(assignee, validIssue.assignee) && Objects.equals(author, validIssue.author)
				&& Objects.equals(description, validIssue.description) && Objects.equals(url, validIssue.url)
				&& Objects.equals(additionalFieldNames, validIssue.additionalFieldNames)
				&& Objects.equals(additionalFieldValues, validIssue.additionalFieldValues)
				&& Objects.equals(status, validIssue.status) && Objects.equals(parentId, validIssue.parentId);
	}

	/** Standard hash code for this issue */
	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal issues always produce equal hashes. Keep both
		// methods in sync.
		return Objects.hash(id, subject, assignee, author, description, created, updated, url, additionalFieldNames,
				additionalFieldValues, status, closed, parentId);
	}

}
