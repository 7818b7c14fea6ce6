/*
 * Maps a Jira issue JSON response onto public Jackson-bound fields and turns it into a
 * MelnevoIssue. Nested static classes mirror the JSON objects for issue fields, users, links and
 * the changelog. addAdditionalFields appends name/value pairs at matching positions of two
 * parallel lists, and it can modify the given Fields. createMelnevoIssue reads a Fields object and
 * those lists, so whether addAdditionalFields ran first on the same Fields changes what the issue
 * sees.
 */
package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * We map the JSON response of Jira onto POJO classes in this class.
 */
public class JiraJsonIssue implements Serializable {

	/**
	 * This is the additional-field name under which the part of the issue key before its first
	 * hyphen is stored.
	 */
	static final String PROJECT_KEY = "project";

	private static final long serialVersionUID = 1;

	/** Issue key */
	@JsonProperty("key")
	public String key;

	@JsonProperty("fields")
	public Fields fields;

	@JsonProperty("changelog")
	public ChangeLog changeLog;

	@SuppressWarnings("unused")
	public static class Fields {

		/** Short summary */
		@JsonProperty("summary")
		public String summary;
		@JsonProperty("assignee")
		public User assignee;
		@JsonProperty("reporter")
		public User reporter;
		@JsonProperty("description")
		public String description;
		@JsonProperty("created")
		public Date created;
		@JsonProperty("updated")
		public Date updated;
		@JsonProperty("issuetype")
		public IssueType issueType;
		@JsonProperty("issuelinks")
		public List<IssueLink> issueLinks;
		@JsonProperty("priority")
		public Priority priority;
		@JsonProperty("status")
		public Status status;
		@JsonProperty("resolution")
		public Resolution resolution;
		@JsonProperty("fixVersions")
		public List<FixVersion> fixVersions;
		@JsonProperty("components")
		public List<Component> components;
		@JsonProperty("labels")
		public List<String> labels;
		/** Name of the additional labels field. */
		public static final String LABELS_FIELD_NAME = "Labels";
	}

	/**
	 * Supplies the shared JSON "name" property, so getNameOrEmpty can read the name of any
	 * subclass.
	 */
	public abstract static class FieldWithName {
		@JsonProperty("name")
		public String name;
	}

	public static class Resolution extends FieldWithName {
		public static final String FIELD_NAME = "Resolution";

		/**
		 * This is the placeholder that addResolutionField stores for a missing resolution.
		 * createMelnevoIssue treats this name as not resolved.
		 */
		public static final String UNRESOLVED = "Unresolved";
	}

	public static class Priority extends FieldWithName {
		public static final String FIELD_NAME = "Priority";
		@JsonProperty("id")
		public String id;
	}

	public static class FixVersion extends FieldWithName {
		public static final String FIELD_NAME = "Fix Versions";
	}

	public static class Component extends FieldWithName {
		public static final String FIELD_NAME = "Components";
	}

	public static class IssueType extends FieldWithName {
		public static final String FIELD_NAME = "Type";
		@JsonProperty("description")
		public String description;
		@JsonProperty("id")
		public String id;
	}

	/**
	 * Only type.name and inwardIssue.key are read by getParentIdOrNull. The inward issue is a
	 * nested JiraJsonIssue of which only the key is used.
	 */
	public static class IssueLink extends FieldWithName {
		@JsonProperty("id")
		public String id;
		@JsonProperty("type")
		public IssueLinkType type;
		@JsonProperty("inwardIssue")
		public JiraJsonIssue inwardIssue;
	}

	public static class IssueLinkType extends FieldWithName {
		@JsonProperty("inward")
		public String inward;
	}

	@SuppressWarnings("unused")
	public static class User extends FieldWithName {
		@JsonProperty("displayName")
		public String displayName;
		@JsonProperty("active")
		public boolean active;
	}

	public static class Status extends FieldWithName {
		@JsonProperty("description")
		public String description;
	}

	public static class ChangeLog {
		@JsonProperty("histories")
		public HistoryEntry[] histories;
	}

	public static class HistoryEntry {
		@JsonProperty("created")
		public Date created;
		@JsonProperty("items")
		public HistoryChangeItem[] items;

		@Override
		public String toString() {
			return "HistoryEntry [created=" + created + ", items=" + Arrays.toString(items) + "]";
		}

		/**
		 * Appends the other entry's items after this entry's items, and created stays unchanged.
		 * For example, 2 items merged with 3 give 5, with the other entry's items at indexes 2 to
		 * 4. Both items arrays must be non-null.
		 */
		public void mergeIn(HistoryEntry history) {
			int oldItemsSize = items.length;
			items = Arrays.copyOf(items, oldItemsSize + history.items.length);
			System.arraycopy(history.items, 0, items, oldItemsSize, history.items.length);
		}
	}

	public static class HistoryChangeItem {
		@JsonProperty("field")
		public String field;
		@JsonProperty("fieldtype")
		public String fieldType;
		@JsonProperty("from")
		public String from;
		@JsonProperty("fromString")
		public String fromString;

		@Override
		public String toString() {
			return "HistoryChangeItem [field=" + field + ", fieldtype=" + fieldType + ", from=" + from + ", fromString="
					+ fromString + "]";
		}
	}

	/**
	 * Add additional fields that do not directly map to fields on a MelnevoIssue object.
	 */
	public static void addAdditionalFields(Fields jiraIssueFields, String key, List<String> customFieldNames,
			List<String> customFieldValues, List<String> additionalFieldNames, List<String> additionalFieldValues) {
		// Replacing null with an empty Fields lets the helpers read fields without null checks.
		// The new object is local, so the Unresolved placeholder put into it is not seen by the
		// caller.
		if (jiraIssueFields == null) {
			jiraIssueFields = new Fields();
		}
		// The call order fixes the positions of the pairs: project, type, priority, resolution,
		// fix versions, components, labels, then custom fields. Each helper adds to both lists or
		// to neither, which keeps names and values aligned.
		addProjectKey(key, additionalFieldNames, additionalFieldValues);

		addIssueTypeField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addPriorityField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addResolutionField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addFixVersionField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addComponentField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addLabelsField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addCustomFields(customFieldNames, customFieldValues, additionalFieldNames, additionalFieldValues);
	}

	/** Create MelnevoIssue from Jira issue information */
	public static MelnevoIssue createMelnevoIssue(String key, String connectorId, String url,
			Fields jiraIssueFields, List<String> additionalFieldNames, List<String> additionalFieldValues) {
		// With no fields, the issue gets empty texts, zero times, resolved false and no parent.
		if (jiraIssueFields == null) {
			jiraIssueFields = new Fields();
		}
		// The issue counts as resolved only when a resolution exists and its name is not
		// "Unresolved". For example, "Fixed" gives true, while a null resolution or the
		// placeholder gives false.
		return new MelnevoIssue(new MelnevoIssueId(connectorId, key),
				StringUtils.emptyIfNull(jiraIssueFields.summary), getUserNameOrEmpty(jiraIssueFields.assignee),
				getUserNameOrEmpty(jiraIssueFields.reporter), StringUtils.emptyIfNull(jiraIssueFields.description),
				getTimeOrZero(jiraIssueFields.created), getTimeOrZero(jiraIssueFields.updated),
				getNameOrEmpty(jiraIssueFields.status), jiraIssueFields.resolution != null
						&& !Resolution.UNRESOLVED.equals(jiraIssueFields.resolution.name),
				url, additionalFieldNames, additionalFieldValues,
				getParentIdOrNull(jiraIssueFields.issueLinks));
	}

	private static void addProjectKey(String key, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		additionalFieldNames.add(PROJECT_KEY);
		// "ABC-123" gives "ABC". A key without a hyphen is used whole, and a null key throws.
		additionalFieldValues.add(key.split("-")[0]);
	}

	private static void addCustomFields(List<String> customFieldNames, List<String> customFieldValues,
			List<String> additionalFieldNames, List<String> additionalFieldValues) {
		// Custom names and values are appended as given. They must have equal lengths, or the two
		// lists stop lining up.
		additionalFieldNames.addAll(customFieldNames);
		additionalFieldValues.addAll(customFieldValues);
	}

	private static void addLabelsField(Fields jiraIssueFields, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.labels)) {
			additionalFieldNames.add(Fields.LABELS_FIELD_NAME);
			// replaceAll trims the labels in place, so the caller's labels list is changed and
			// must be mutable. For example, [" ui", "backend "] is stored as ui and backend joined
			// with commas.
			jiraIssueFields.labels.replaceAll(String::trim);
			additionalFieldValues.add(StringUtils.concat(jiraIssueFields.labels, ","));
		}
	}

	private static void addComponentField(Fields jiraIssueFields, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.components)) {
			additionalFieldNames.add(Component.FIELD_NAME);
			// Each component name is trimmed before the names are joined with commas. A component
			// whose name is null throws.
			additionalFieldValues.add(
					StringUtils.concat(CollectionUtils.map(jiraIssueFields.components, component -> component.name
							.trim()), ","));
		}
	}

	private static void addFixVersionField(Fields jiraIssueFields, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.fixVersions)) {
			additionalFieldNames.add(FixVersion.FIELD_NAME);
			additionalFieldValues.add(
					StringUtils.concat(CollectionUtils.map(jiraIssueFields.fixVersions, fixVersion -> fixVersion.name
							.trim()), ","));
		}
	}

	/**
	 * A missing resolution is written into the fields as "Unresolved"; a later
	 * createMelnevoIssue call on the same fields therefore sees it as unresolved.
	 */
	private static void addResolutionField(Fields jiraIssueFields, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		if (jiraIssueFields.resolution == null) {
			jiraIssueFields.resolution = new Resolution();
			jiraIssueFields.resolution.name = Resolution.UNRESOLVED;
		}
		// Unlike the other optional fields, the Resolution pair is always appended.
		additionalFieldNames.add(Resolution.FIELD_NAME);
		additionalFieldValues.add(jiraIssueFields.resolution.name);
	}

	private static void addPriorityField(Fields jiraIssueFields, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		// A priority without a name still appends the pair, with a null value.
		if (jiraIssueFields.priority != null) {
			additionalFieldNames.add(Priority.FIELD_NAME);
			additionalFieldValues.add(jiraIssueFields.priority.name);
		}
	}

	private static void addIssueTypeField(Fields jiraIssueFields, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		if (jiraIssueFields.issueType != null) {
			additionalFieldNames.add(IssueType.FIELD_NAME);
			additionalFieldValues.add(jiraIssueFields.issueType.name);
		}
	}

	/**
	 * Returns the key of the inward issue of the first link whose type name is exactly "Parent". A
	 * Parent link with no inward issue is skipped. A link with a null type or type name throws.
	 */
	private static String getParentIdOrNull(List<IssueLink> issueLinks) {
		if (issueLinks == null) {
			return null;
		}

		for (IssueLink issueLink : issueLinks) {
			if (issueLink.type.name.equals("Parent") && issueLink.inwardIssue != null) {
				return issueLink.inwardIssue.key;
			}
		}

		return null;
	}

	private static String getUserNameOrEmpty(User user) {
		if (user == null) {
			return "";
		}

		// Uses the user name unless it is null or empty, then falls back to displayName, then to
		// "". For example, an empty name with a present displayName returns the displayName.
		return StringUtils.defaultIfNullOrEmpty(user.name, StringUtils.emptyIfNull(user.displayName));
	}

	private static String getNameOrEmpty(FieldWithName field) {
		if (field == null) {
			return "";
		}
		return StringUtils.emptyIfNull(field.name);
	}

	private static long getTimeOrZero(Date date) {
		// A missing date becomes 0 epoch milliseconds.
		if (date == null) {
			return 0;
		}

		return date.getTime();
	}
}
