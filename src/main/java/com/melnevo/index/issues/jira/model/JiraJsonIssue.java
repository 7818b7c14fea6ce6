/*
 * Jackson model of a Jira issue (key, fields, rendered fields, changelog) plus static helpers that
 * turn its Fields into a MelnevoIssue. addAdditionalFields appends to a names list and a values
 * list in pairs, so the same index holds a field's name and its value; createMelnevoIssue takes
 * such lists along with the fields. Both helpers swap a null Fields for the no-arg Fields, whose
 * resolution is Unresolved. With that swap, missing parts yield empty strings, zero times and an
 * open issue. Most nested records expose their name through IFieldWithName so getNameOrEmpty can
 * read any of them.
 */
package com.melnevo.index.issues.jira.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

public record JiraJsonIssue(@JsonProperty String key, @JsonProperty Fields fields,
							@JsonProperty RenderedFields renderedFields,
							@JsonProperty("changelog") ChangeLog changeLog) implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Name under which addProjectKey stores the project part of the issue key.
	 */
	public static final String PROJECT_KEY = "project";

	/**
	 * Lets getNameOrEmpty read a name from any nested field record without knowing its type.
	 */
	private interface IFieldWithName {

		/** Returns the name of the field. May be null or ""(empty). */
		String getName();
	}

	/**
	 * The JSON names issuetype and issuelinks bind to camel-case components; every component may
	 * be null when Jira omits the field.
	 */
	public record Fields(@JsonProperty String summary, @JsonProperty User assignee, @JsonProperty User reporter,
						 @JsonProperty String description, @JsonProperty Date created, @JsonProperty Date updated,
						 @JsonProperty("issuetype") IssueType issueType,
						 @JsonProperty("issuelinks") ArrayList<IssueLink> issueLinks, @JsonProperty Priority priority,
						 @JsonProperty Status status, @JsonProperty Resolution resolution,
						 @JsonProperty ArrayList<FixVersion> fixVersions, @JsonProperty ArrayList<Component> components,
						 @JsonProperty ArrayList<String> labels) implements Serializable {

		private static final long serialVersionUID = 1L;

		public static final String LABELS_FIELD_NAME = "Labels";

		/**
		 * Fallback used when an issue carries no fields. Only resolution is set, to Unresolved, so
		 * isClosed reports false and addResolutionField writes Unresolved.
		 */
		public Fields() {
			this(null, null, null, null, null, null, null, null, null, null, new Resolution(Resolution.UNRESOLVED),
					null, null, null);
		}

	}

	/**
	 * Rendered form of the description, bound from the renderedFields object.
	 */
	public record RenderedFields(@JsonProperty String description) implements Serializable {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * name may be empty; getUserNameOrEmpty then falls back to displayName.
	 */
	public record User(@JsonProperty String name, @JsonProperty String displayName, @JsonProperty boolean active)
			implements IFieldWithName, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public String getName() {
			return name;
		}
	}

	public record IssueType(@JsonProperty String name, @JsonProperty String description, @JsonProperty String id)
			implements IFieldWithName, Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Label that addIssueTypeField pairs with the issue type name.
		 */
		public static final String FIELD_NAME = "Type";

		@Override
		public String getName() {
			return name;
		}
	}

	public record Status(@JsonProperty String name, @JsonProperty String description) implements IFieldWithName,
			Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public String getName() {
			return name;
		}
	}

	public record Priority(@JsonProperty String name, @JsonProperty String id) implements IFieldWithName, Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Label that addPriorityField pairs with the priority name.
		 */
		private static final String FIELD_NAME = "Priority";

		@Override
		public String getName() {
			return name;
		}
	}

	public record Resolution(@JsonProperty String name) implements IFieldWithName, Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Label that addResolutionField pairs with the resolution name.
		 */
		private static final String FIELD_NAME = "Resolution";

		/**
		 * Name that marks an open issue. isClosed treats every other name as closed, and
		 * addResolutionField writes it when resolution is null.
		 */
		public static final String UNRESOLVED = "Unresolved";

		@Override
		public String getName() {
			return name;
		}
	}

	public record Component(@JsonProperty String name) implements IFieldWithName, Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Label that addComponentField pairs with the joined component names.
		 */
		private static final String FIELD_NAME = "Components";

		@Override
		public String getName() {
			return name;
		}
	}

	public record FixVersion(@JsonProperty String name) implements IFieldWithName, Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Label that addFixVersionField pairs with the joined version names.
		 */
		private static final String FIELD_NAME = "Fix Versions";

		@Override
		public String getName() {
			return name;
		}
	}

	/**
	 * inwardIssue is a nested issue; getParentIdOrNull reads its key when the link type is named
	 * Parent.
	 */
	public record IssueLink(@JsonProperty String name, @JsonProperty String id, @JsonProperty IssueLinkType type,
							@JsonProperty JiraJsonIssue inwardIssue) implements IFieldWithName, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public String getName() {
			return name;
		}
	}

	public record IssueLinkType(@JsonProperty String name, @JsonProperty String inward) implements IFieldWithName,
			Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public String getName() {
			return name;
		}
	}

	/**
	 * Changelog histories, one entry per recorded change set.
	 */
	public record ChangeLog(@JsonProperty HistoryEntry[] histories) implements Serializable {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * One changelog entry: when it was made, by whom, and the field changes it holds.
	 */
	public record HistoryEntry(@JsonProperty Date created, @JsonProperty User author,
							   @JsonProperty HistoryChangeItem[] items) implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * {@link User#getName()} or {@link User#displayName} if {@link User#getName()} is empty
		 */
		public @Nullable String authorName() {
			// getUserNameOrEmpty returns "" for a null author or blank names, and nullIfEmpty
			// turns that into null.
			return StringUtils.nullIfEmpty(JiraJsonIssue.getUserNameOrEmpty(author));
		}

		@Override
		public String toString() {
			// Arrays.toString prints the items themselves rather than the array identity that the
			// default record toString would show.
			return "HistoryEntry[" + "created=" + created + ", items=" + Arrays.toString(items) + ", author=" + author + "]";
		}

		/**
		 * Returns a new entry with this entry's created date and author and its items followed by
		 * the other entry's items. Neither input array is changed. Example: 2 items merged with 3
		 * gives 5 items, and the other entry's date and author are dropped.
		 */
		public HistoryEntry mergeWith(HistoryEntry history) {
			int oldItemsSize = items.length;
			// copyOf pads with nulls up to the combined length; the arraycopy below fills those
			// slots.
			HistoryChangeItem[] mergedItems = Arrays.copyOf(items, oldItemsSize + history.items.length);
			System.arraycopy(history.items, 0, mergedItems, oldItemsSize, history.items.length);
			return new HistoryEntry(created, author, mergedItems);
		}
	}

	public record HistoryChangeItem(@JsonProperty String field, @JsonProperty("fieldtype") String fieldType,
									@JsonProperty String from, @JsonProperty String fromString)
			implements Serializable {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Null summary and description become "", null dates become 0, the closed flag comes from
	 * resolution, and the parent key comes from a Parent link. description is passed separately
	 * instead of being read from the fields.
	 */
	public static MelnevoIssue createMelnevoIssue(String key, String connectorId, String url,
													  Fields jiraIssueFields, String description,
													  List<String> additionalFieldNames,
													  List<String> additionalFieldValues) {
		// Reassigning the parameter lets every later read go through the empty Fields instead of
		// checking for null.
		if (jiraIssueFields == null) {
			jiraIssueFields = new Fields();
		}

		return new MelnevoIssue(new MelnevoIssueId(connectorId, key),
				StringUtils.emptyIfNull(jiraIssueFields.summary), getUserNameOrEmpty(jiraIssueFields.assignee),
				getUserNameOrEmpty(jiraIssueFields.reporter), StringUtils.emptyIfNull(description),
				getTimeOrZero(jiraIssueFields.created), getTimeOrZero(jiraIssueFields.updated),
				getNameOrEmpty(jiraIssueFields.status), isClosed(jiraIssueFields.resolution), url, additionalFieldNames,
				additionalFieldValues, getParentIdOrNull(jiraIssueFields.issueLinks));
	}

	/**
	 * Appends in a fixed order: project key, type, priority, resolution, fix versions, components,
	 * labels, then custom fields. Project key and resolution are always added; the others only
	 * when present. The two lists stay equal in length only if the custom lists match in size.
	 */
	public static void addAdditionalFields(Fields jiraIssueFields, String key, List<String> customFieldNames,
			List<String> customFieldValues, List<String> additionalFieldNames, List<String> additionalFieldValues) {
		if (jiraIssueFields == null) {
			jiraIssueFields = new Fields();
		}
		// key must be non-null, because addProjectKey splits it.
		addProjectKey(key, additionalFieldNames, additionalFieldValues);
		addIssueTypeField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addPriorityField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addResolutionField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addFixVersionField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addComponentField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addLabelsField(jiraIssueFields, additionalFieldNames, additionalFieldValues);
		addCustomFields(customFieldNames, customFieldValues, additionalFieldNames, additionalFieldValues);
	}

	/**
	 * Adds the project key field which is used as the Melnevo project name.
	 */
	private static void addProjectKey(String key, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		additionalFieldNames.add(JiraJsonIssue.PROJECT_KEY);
		// Keeps the part before the first hyphen, so "ABC-123" gives "ABC"; a key with no hyphen
		// is used whole.
		additionalFieldValues.add(key.split("-")[0]);
	}

	/**
	 * Adds custom fields to the given {@code List}s.
	 */
	private static void addCustomFields(List<String> customFieldNames, List<String> customFieldValues,
			List<String> additionalFieldNames, List<String> additionalFieldValues) {
		// Custom names and values are appended unchanged, so they must already line up index for
		// index.
		additionalFieldNames.addAll(customFieldNames);
		additionalFieldValues.addAll(customFieldValues);
	}

	/**
	 * Adds labels field to the given {@code List}s.
	 */
	private static void addLabelsField(Fields jiraIssueFields, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.labels)) {
			additionalFieldNames.add(Fields.LABELS_FIELD_NAME);
			// Trims the labels list in place, so the caller's Fields object is changed too.
			jiraIssueFields.labels.replaceAll(String::trim);
			// The trimmed labels are joined with commas into one value.
			additionalFieldValues.add(StringUtils.concat(jiraIssueFields.labels, ","));
		}
	}

	/**
	 * Adds component field to the given {@code List}s.
	 */
	private static void addComponentField(Fields jiraIssueFields, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.components)) {
			additionalFieldNames.add(Component.FIELD_NAME);
			// Each component name is trimmed before the names are joined with commas.
			additionalFieldValues
					.add(StringUtils.concat(CollectionUtils.map(jiraIssueFields.components, c -> c.name.trim()), ","));
		}
	}

	/**
	 * Adds fix version field to the given {@code List}s.
	 */
	private static void addFixVersionField(Fields jiraIssueFields, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		if (!CollectionUtils.isNullOrEmpty(jiraIssueFields.fixVersions)) {
			additionalFieldNames.add(FixVersion.FIELD_NAME);
			additionalFieldValues
					.add(StringUtils.concat(CollectionUtils.map(jiraIssueFields.fixVersions, f -> f.name.trim()), ","));
		}
	}

	/**
	 * Adds resolution field to the given {@code List}s.
	 */
	private static void addResolutionField(Fields jiraIssueFields, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		// Uses Unresolved when there is no resolution object; a present resolution's name is used
		// as is.
		String resolutionValue = Resolution.UNRESOLVED;
		if (jiraIssueFields.resolution != null) {
			resolutionValue = jiraIssueFields.resolution.name;
		}
		additionalFieldNames.add(Resolution.FIELD_NAME);
		additionalFieldValues.add(resolutionValue);
	}

	/**
	 * Adds priority field to the given {@code List}s.
	 */
	private static void addPriorityField(Fields jiraIssueFields, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		// Priority is added only when present, so it may be missing from the lists.
		if (jiraIssueFields.priority != null) {
			additionalFieldNames.add(Priority.FIELD_NAME);
			additionalFieldValues.add(jiraIssueFields.priority.name);
		}
	}

	/**
	 * Adds issue type field to the given {@code List}s.
	 */
	private static void addIssueTypeField(Fields jiraIssueFields, List<String> additionalFieldNames,
			List<String> additionalFieldValues) {
		// Issue type is added only when present.
		if (jiraIssueFields.issueType != null) {
			additionalFieldNames.add(IssueType.FIELD_NAME);
			additionalFieldValues.add(jiraIssueFields.issueType.name);
		}
	}

	/** Returns the Jira ID of the parent issue, or null if the given issue has no parent. */
	private static String getParentIdOrNull(List<IssueLink> issueLinks) {
		if (issueLinks == null) {
			return null;
		}

		for (IssueLink issueLink : issueLinks) {
			// The first link whose type is named Parent and that has an inward issue wins. Its
			// issue key, not its numeric id, is returned.
			if (issueLink.type().name().equals("Parent") && issueLink.inwardIssue() != null) {
				return issueLink.inwardIssue().key();
			}
		}
		return null;
	}

	/**
	 * Returns {@link User#getName()} or {@link User#displayName()} if that is {@code null} or "".
	 */
	private static String getUserNameOrEmpty(User user) {
		if (user == null) {
			return "";
		}
		return StringUtils.isEmptyOrElse(user.getName(), StringUtils.emptyIfNull(user.displayName()));
	}

	/**
	 * Returns {@link IFieldWithName#getName()} if that is not {@code null} or "", or the empty string otherwise.
	 */
	private static String getNameOrEmpty(IFieldWithName field) {
		if (field == null) {
			return "";
		}
		return StringUtils.emptyIfNull(field.getName());
	}

	/** Returns the time of the given date or 0 if the date is {@code null}. */
	private static long getTimeOrZero(Date date) {
		if (date == null) {
			return 0L;
		}
		// Milliseconds since the epoch.
		return date.getTime();
	}

	/** Returns whether the issue has been resolved or closed. */
	private static boolean isClosed(Resolution resolution) {
		// No resolution object counts as open.
		if (resolution == null) {
			return false;
		}

		// Any other name counts as closed, including a null name, because equals(null) is false.
		return !Resolution.UNRESOLVED.equals(resolution.name);
	}
}
