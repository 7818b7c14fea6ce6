/*
 * Holds one tracker item as deserialized from Codebeamer JSON and converts it into the indexing
 * model. A caller hands over the item's field map through setFields, which first strips fields
 * already covered by dedicated properties. toSpecItem then builds a MelnevoIssue from the
 * remaining non-null fields and the item's own properties, adds the relations found in the given
 * associations, and resolves the type name and abbreviation. toManualTestCase can then wrap that
 * SpecItem, reading test steps from the deserialized customFields list and dropping the
 * step-related entries from the field map.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.codebeamer.client.model.field_values.AbstractFieldValue;
import com.melnevo.index.issues.codebeamer.client.model.field_values.TableFieldValue;
import com.melnevo.index.issues.codebeamer.client.model.references.AbstractReference;
import com.melnevo.index.issues.codebeamer.client.model.references.CommentReference;
import com.melnevo.index.issues.codebeamer.client.model.references.TrackerItemReference;
import com.melnevo.index.issues.codebeamer.client.model.references.TrackerReference;
import com.melnevo.index.issues.codebeamer.client.model.references.UserReference;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;
import com.melnevo.wia.ManualTestCase;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * A tracker item of the Codebeamer API. Includes output
 * computations to transform Codebeamer {@link TrackerItem}s into
 * {@link SpecItem}s.
 */
public class TrackerItem {

	@JsonProperty
	int accruedMillis;

	@JsonProperty
	List<AbstractReference> areas;

	@JsonProperty
	String assignedAt;

	@JsonProperty
	List<AbstractReference> assignedTo;

	@JsonProperty
	List<AbstractReference> categories;

	@JsonProperty
	List<TrackerItemReference> children;

	@JsonProperty
	String closedAt;

	@JsonProperty
	List<CommentReference> comments;

	@JsonProperty
	String createdAt;

	@JsonProperty
	UserReference createdBy;

	@JsonProperty
	List<AbstractFieldValue> customFields;

	@JsonProperty
	String description;

	@JsonProperty
	EDescriptionFormat descriptionFormat;

	@JsonProperty
	String endDate;

	@JsonProperty
	String estimatedMillis;

	@JsonProperty
	AbstractReference formality;

	@JsonProperty
	int id;

	@JsonProperty
	String modifiedAt;

	@JsonProperty
	UserReference modifiedBy;

	@JsonProperty
	String name;

	@JsonProperty
	int ordinal;

	@JsonProperty
	List<AbstractReference> owners;

	@JsonProperty
	TrackerItemReference parent;

	@JsonProperty
	List<TrackerItemReference> platforms;

	@JsonProperty
	AbstractReference priority;

	@JsonProperty
	AbstractReference releaseMethod;

	@JsonProperty
	List<AbstractReference> resolutions;

	@JsonProperty
	List<AbstractReference> severities;

	@JsonProperty
	int spentMillis;

	@JsonProperty
	String startDate;

	@JsonProperty
	AbstractReference status;

	@JsonProperty
	int storyPoints;

	@JsonProperty
	List<AbstractReference> subjects;

	@JsonProperty
	List<Label> tags;

	@JsonProperty
	List<AbstractReference> teams;

	@JsonProperty
	TrackerReference tracker;

	@JsonProperty
	String typeName;

	@JsonProperty
	int version;

	@JsonProperty
	List<AbstractReference> versions;

	/**
	 * Field values of this item by field name, as given to {@link #setFields(Map)}.
	 */
	private Map<String, AbstractFieldValue> fields;

	{
		// Starts empty so toMelnevoIssue works before setFields is called; setFields replaces it
		// with the caller's map instance rather than copying it.
		fields = new HashMap<>();
	}

	public String getTypeName() {
		return typeName;
	}

	/**
	 * Creates a {@link TrackerItemReference} from the given {@link TrackerItem}.
	 */
	public static TrackerItemReference toTrackerItemReference(TrackerItem trackerItem) {
		// The reference is built from the numeric ID alone.
		return new TrackerItemReference(trackerItem.id);
	}

	private MelnevoIssue toMelnevoIssue(String connectorId, String codebeamerInstanceUrl, long startTimestamp, ZoneId zone) {
		// Drops entries whose value object or string value is null, then splits the remaining
		// pairs into parallel name and value lists, so index i of one list matches index i of the
		// other.
		PairList<String, AbstractFieldValue> customFields = PairList.fromMap(fields).filter((key, value) -> value != null && value.getValue() != null);
		// The issue ID pairs the connector ID with the decimal item ID, e.g. connector "cb" and id
		// 42 give ("cb", "42"). The updated time is clamped to startTimestamp: a modifiedAt of
		// 1000 ms with startTimestamp 5000 yields 5000.
		return new MelnevoIssue(new MelnevoIssueId(connectorId, Integer.toString(id)), name, getAssignee(),
				getAuthor(), description, getCreatedAt(zone), Math.max(getUpdatedAt(zone), startTimestamp), getStatus(),
				isClosed(), getIssueUrl(codebeamerInstanceUrl), customFields.getFirstList(), customFields.getSecondList().stream().map(AbstractFieldValue::getValue).toList(), getParentId());
	}

	/**
	 * Transforms this item into a {@link SpecItem}.
	 *
	 * @param connectorId           used together with this item's ID as the issue ID
	 * @param codebeamerInstanceUrl of codebeamer to resolve links to items
	 * @param startTimestamp        minimum value for {@link TrackerItem}'s updated time
	 */
	public SpecItem toSpecItem(String connectorId, String codebeamerInstanceUrl, List<Association> associations,
							   Map<String, String> typeAbbreviations, Map<String, String> typeNameMapping, long startTimestamp,
							   ZoneId timezone) {
		// Relations are grouped by lower-cased name; the stream below flattens that map into
		// parallel lists of names and related-ID lists for the SpecItem constructor.
		ListMap<String, String> relationNameToRelatedItems = getRelationNamesToRelatedItems(associations);
		PairList<String, List<String>> pairList = relationNameToRelatedItems.entrySet().stream()
				.collect(PairList.toPairList(Map.Entry::getKey, Map.Entry::getValue));
		String resolvedTypeName = resolveTypename(typeNameMapping);
		// An explicit abbreviation for the resolved type wins; otherwise one is generated from the
		// type name. getOrDefault evaluates its argument first, so the generated value is computed
		// even when a mapping exists.
		String typeAbbreviation = typeAbbreviations.getOrDefault(resolvedTypeName, WorkItemUtils.generateWorkItemNameAbbreviation(resolvedTypeName));

		return new SpecItem(toMelnevoIssue(connectorId, codebeamerInstanceUrl, startTimestamp, timezone), getAdditionalAssignees(),
				getAdditionalParents(), pairList.getFirstList(), pairList.getSecondList(), resolvedTypeName, typeAbbreviation);
	}

	/**
	 * Returns a mapping from the lower-cased relation name to the IDs of the items related to this one
	 */
	private ListMap<String, String> getRelationNamesToRelatedItems(List<Association> associations) {
		ListMap<String, String> relationNamesToRelatedItems = new ListMap<>();
		for (Association association : associations) {
			int relatedId;
			// Whichever end of the association is not this item is recorded. If neither end is
			// this item, the to end is recorded.
			if (association.to().getId() == id) {
				relatedId = association.from().getId();
			} else {
				relatedId = association.to().getId();
			}
			// Prefers the association type's name and falls back to its type value when the name
			// is null, e.g. name null and type "Depends" give "depends". Lower-casing merges names
			// that differ only in case into one key.
			String relationName = Optional.ofNullable(association.type().getName())
					.orElse(association.type().getType()).toLowerCase();
			relationNamesToRelatedItems.add(relationName, String.valueOf(relatedId));
		}
		return relationNamesToRelatedItems;
	}

	private String resolveTypename(Map<String, String> typeNameMapping) {
		// The mapping is looked up by tracker name, not by item type. If a tracker named "Risks"
		// maps to "Hazard", every item in it gets "Hazard", while items in unmapped trackers keep
		// their own typeName.
		return typeNameMapping.getOrDefault(tracker.getName(), typeName);
	}

	/**
	 * No additional parents are reported for Codebeamer items
	 */
	private List<String> getAdditionalParents() {
		return Collections.emptyList();
	}

	private List<String> getAdditionalAssignees() {
		// The first assignee is reported by getAssignee, so only entries from index 1 onward count
		// as additional; with assignees A, B and C this returns [B, C].
		if (assignedTo != null && assignedTo.size() >= 2) {
			return assignedTo.subList(1, assignedTo.size()).stream().map(AbstractReference::getName).toList();
		}
		return Collections.emptyList();
	}

	private String getIssueUrl(String codebeamerInstanceUrl) {
		// A slash is added only when missing, so "base" and "base/" both give "base/issue/42" for
		// ID 42.
		return StringUtils.ensureEndsWith(codebeamerInstanceUrl, "/") + "issue/" + id;
	}

	private boolean isClosed() {
		// Closed state comes only from the status name equalling "Closed" exactly and
		// case-sensitively; closedAt is not consulted.
		return "Closed".equals(getStatus());
	}

	private String getStatus() {
		return status.getName();
	}

	private String getParentId() {
		if (parent == null) {
			// Items without a parent pass null on as the parent ID.
			return null;
		}
		return String.valueOf(parent.getId());
	}

	private String getAssignee() {
		if (assignedTo == null || assignedTo.isEmpty()) {
			// An absent or empty assignee list yields an empty string rather than null.
			return "";
		}
		return assignedTo.get(0).getName();
	}

	private String getAuthor() {
		return createdBy.getName();
	}

	private static long getTimestamp(String timestamp, ZoneId zone) {
		// The text must be an ISO local date-time without offset; it is interpreted in the given
		// zone before conversion to epoch milliseconds. Text carrying an offset or zone suffix
		// makes LocalDateTime.parse throw.
		return LocalDateTime.parse(timestamp).atZone(zone).toInstant().toEpochMilli();
	}

	private long getCreatedAt(ZoneId zone) {
		return getTimestamp(createdAt, zone);
	}

	private long getUpdatedAt(ZoneId zone) {
		return getTimestamp(modifiedAt, zone);
	}

	public Map<String, AbstractFieldValue> getFields() {
		// Returns the live map, so a caller's changes affect what toSpecItem and toManualTestCase
		// later read.
		return fields;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Overwrites the description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public EDescriptionFormat getDescriptionFormat() {
		return this.descriptionFormat;
	}

	public TrackerReference getTracker() {
		return tracker;
	}

	/**
	 * Sets {@link TrackerItem#fields} to all relevant fields and removes the redundant ones. Mutates the
	 * given fields map!
	 */
	public void setFields(Map<String, AbstractFieldValue> fields) {
		// Removal happens on the caller's map before it is stored, and that same instance becomes
		// this item's field map.
		removeRedundantFields(fields);
		this.fields = fields;
	}

	/**
	 * Removes the fields whose information is already available elsewhere.
	 */
	private static void removeRedundantFields(Map<String, AbstractFieldValue> fields) {
		// The names cover properties already mapped to dedicated issue attributes, plus the test
		// step columns Action, Critical and Expected result. Removing a name that is absent has no
		// effect.
		String[] fieldNames = {"Parent", "Priority", "Summary", "Status", "Type", "Assigned to", "Story Points",
				"Release", "Planned Effort", "Spent Effort", "Description Format", "Children", "Description", "ID",
				"Tracker",
				"Resolution", "Assigned at", "Accrued Effort", "Submitted by", "Submitted at", "Modified by",
				"Modified at",
				"Action", "Critical", "Expected result"};
		for (String fieldName : fieldNames) {
			fields.remove(fieldName);
		}
	}

	/**
	 * In case the tracker item represents a manual test case, we can extract an abstraction including its test steps
	 * from codebeamer.
	 */
	public ManualTestCase toManualTestCase(SpecItem specItem) {
		// Searches the deserialized customFields list, not the field map, for the exact name "Test
		// Steps"; only the first match is used.
		Optional<AbstractFieldValue> optionalTestSteps = customFields.stream().filter(customField -> customField.getName().equals("Test Steps")).findFirst();

		List<ManualTestCase.TestStep> testSteps;
		if (optionalTestSteps.isEmpty()) {
			testSteps = Collections.emptyList();
		} else {
			// Removes the step table from customFields and drops its entry and column entries from
			// the field map, so later reads of this item no longer see them. A second call finds
			// no table and yields no steps.
			customFields.remove(optionalTestSteps.get());
			fields.remove("Test Steps");
			fields.remove("Action");
			fields.remove("Expected result");
			fields.remove("Critical");
			// The field must have deserialized as a TableFieldValue; any other subtype throws
			// ClassCastException here.
			testSteps = getTestSteps((TableFieldValue) optionalTestSteps.get());
		}

		return new ManualTestCase(specItem, testSteps);
	}

	private static List<ManualTestCase.TestStep> getTestSteps(TableFieldValue testSteps) {
		List<List<AbstractFieldValue>> tableRows = testSteps.getListOfTableRows();
		if (tableRows == null || tableRows.isEmpty()) {
			return Collections.emptyList();
		}
		// Rows that are null or empty map to null and are filtered out, so the step list can be
		// shorter than the table.
		return tableRows.stream().map(TrackerItem::createTestStep).filter(Objects::nonNull).toList();
	}

	private static ManualTestCase.@Nullable TestStep createTestStep(List<AbstractFieldValue> testStep) {
		if (testStep == null || testStep.isEmpty()) {
			return null;
		}
		// Column 0 is the action and column 1 the expected result; further columns are ignored,
		// and a one-column row gets an empty expected result.
		String action = testStep.get(0).getValue();
		String expectedResult;
		if (testStep.size() == 1) {
			expectedResult = "";
		} else {
			expectedResult = testStep.get(1).getValue();
		}
		return new ManualTestCase.TestStep(action, expectedResult);
	}

    /**
     * Returns the code beamer item id.
     */
    public int getId() {
        return id;
    }
}
