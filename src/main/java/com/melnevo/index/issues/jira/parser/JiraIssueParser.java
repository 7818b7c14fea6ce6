package com.melnevo.index.issues.jira.parser;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.model.JiraJsonIssue;
import com.melnevo.wia.ExternalToolIssueCustomField;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.ListMapCollector;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;

/** Creates a Melnevo issue from a Jira issue and builds its history (i.e. changes over time) */
public class JiraIssueParser<T extends MelnevoIssue> {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String ISSUES_KEY = "issues";
	private static final String NAME_KEY = "name";
	private static final String DISPLAY_NAME_KEY = "displayName";
	private static final String VALUE_KEY = "value";

	private static final String DEV_STATUS_PREFIX = "{summaryBean=com.atlassian.jira.plugin.devstatus";
	private static final String NOT_SUPPORTED_VALUE = "Unsupported value";
	private static final String FIELDS_KEY = "fields";

	private static final String CUSTOM_FIELD_SPRINT_NAME = "Sprint";

	public static final List<String> FIELDS = Arrays.asList(
			"summary",
			"assignee",
			"reporter",
			"description",
			"created",
			"updated",
			"status",
			"resolution",
			"priority",
			"issuetype",
			"issuelinks",
			"components",
			"fixVersions",
			"labels"
	);
	private final String detailsUrl;
	private final String connectorId;
	private final List<ExternalToolIssueCustomField> customFields;
	private final Map<String, ExternalToolIssueCustomField> customJiraFieldsById;
	private final long startTimestamp;

	private final long lastScanTimestamp;
	private final long onlyItemsChangedAfterTimestamp;
	private final Map<String, String> issueTypeToAbbreviation;
	private final IJiraIssueCreator<T> issueCreator;
	private final FunctionWithException<List<MelnevoIssueId>, Set<MelnevoIssueId>, StorageException> filterToUnknownIssues;

	public JiraIssueParser(String url, String connectorId, List<ExternalToolIssueCustomField> customFields,
						   long startTimestamp, long lastScanTimestamp, long onlyItemsChangedAfterTimestamp,
						   Map<String, String> issueTypeToAbbreviation, IJiraIssueCreator<T> issueCreator, FunctionWithException<List<MelnevoIssueId>, Set<MelnevoIssueId>, StorageException> filterToUnknownIssues) {
		this.detailsUrl = url;
		this.connectorId = connectorId;
		this.customFields = customFields;
		this.startTimestamp = startTimestamp;
		this.lastScanTimestamp = lastScanTimestamp;
		this.onlyItemsChangedAfterTimestamp = onlyItemsChangedAfterTimestamp;
		this.issueTypeToAbbreviation = issueTypeToAbbreviation;
		this.issueCreator = issueCreator;
		this.filterToUnknownIssues = filterToUnknownIssues;
		// Collectors.toMap throws on duplicate ids, so configured custom fields must have unique
		// ids. Names may repeat; see parseCustomFields.
		this.customJiraFieldsById = customFields.stream().collect(
				Collectors.toMap(ExternalToolIssueCustomField::getId, x -> x));
	}

	/**
	 * Parses the given Jira issue JSON strings and creates the current version of this Jira issue and all historic
	 * versions of it from the ChangeLog element of the issue JSON. Each version of an issue in the issue history is
	 * constructed by applying all changes to the previous issue version. As the ChangeLog potentially contains changes
	 * that happened before the notBeforeTimestamp, we need to stop building the history versions after we reached a
	 * version of the given issue that is valid at this notBeforeTimestamp.
	 * <p>
	 * Issues whose current 'updated' date is older than the onlyItemsChangedAfterTimestamp are skipped.
	 */
	public PairList<Long, Pair<T, String>> parseIssues(List<String> issueJsons) throws BugTrackerException, StorageException {
		try {
			PairList<Long, Pair<T, String>> result = new PairList<>();
			// Create full-depth JsonNodes for getObject(), getName(), etc.
			List<JsonNode> parsedIssueJsons = CollectionUtils
					.mapWithException(issueJsons, JiraIssueParser::parseJson);
			// Create Deserialized objects for typesafe data access to known fields.
			List<JiraJsonIssue> jiraJsonIssues =
					CollectionUtils.mapWithException(issueJsons, json -> JsonUtils.deserializeFromJson(json, JiraJsonIssue.class));

			// Issue ids are collected for the whole batch, so unknown issues are determined with a
			// single call.
			List<MelnevoIssueId> includedIssueIds = CollectionUtils.map(jiraJsonIssues,
					issue -> new MelnevoIssueId(connectorId, issue.key()));
			Set<MelnevoIssueId> newIssues = filterToUnknownIssues.apply(includedIssueIds);

			// Both lists come from the same issueJsons list in the same order, so index i refers
			// to the same issue in each.
			for (int i = 0; i < parsedIssueJsons.size(); i++) {
				result.addAll(parseIssueWithHistory(parsedIssueJsons.get(i), jiraJsonIssues.get(i), newIssues));
			}
			return result;
		} catch (JsonSerializationException e) {
			throw new BugTrackerException("Failed to parse JSON: " + e.getMessage(), e);
		}
	}

	private PairList<Long, Pair<T, String>> parseIssueWithHistory(JsonNode jsonNode,
																  JiraJsonIssue jiraIssue, Set<MelnevoIssueId> newIssues) {

		String key = jiraIssue.key();

		PairList<String, String> customFields = parseCustomFields(getObject(jsonNode, FIELDS_KEY), key);

		T melnevoIssue = issueCreator.createIssue(jiraIssue, detailsUrl + key,
				customFields.getFirstList(), customFields.getSecondList(), issueTypeToAbbreviation);

		// The issue is still built first, because the filter compares against the parsed 'updated'
		// value.
		if (melnevoIssue.getUpdated() < onlyItemsChangedAfterTimestamp) {
			return PairList.emptyPairList();
		} else if (jiraIssue.changeLog() == null) {
			// If there is no ChangeLog element, there is no additional modify history to parse and we just return the
			// issue in the current version as is.
			return PairList.from(melnevoIssue.getUpdated(), new Pair<>(melnevoIssue, null));
		}

		boolean isNew = newIssues.contains(melnevoIssue.getId());
		// Issues already known only need changes made since the last scan. Unknown issues are
		// replayed back to the start timestamp.
		long notBeforeTimestamp = lastScanTimestamp;
		if (isNew) {
			notBeforeTimestamp = startTimestamp;
		}

		// The +1 keeps the change made exactly at the last scan or start time out of the replayed
		// range. That version is then handled as the boundary state, or it was already covered by
		// the previous scan.
		return processIssueHistory(melnevoIssue, jiraIssue.changeLog(), notBeforeTimestamp + 1, isNew);
	}

	/**
	 * Iterates over ChangeLog sorted from newest to oldest and applies all entries to create issues with the previous
	 * version.
	 *
	 * @param issue                       The current version of the issue. Used as basis for all calculations and may be
	 *                                    modified.
	 * @param changeLog                   The change log from the Jira API. Used for constructing old issue versions.
	 * @param addEntryAtBoundaryTimestamp If true, a version of the issue at exactly notBeforeTimestamp is added to
	 *                                    the result, otherwise that version of the issue will be skipped.
	 * @param notBeforeTimestamp          Issue history is only parsed until the issue is in a valid state at this
	 *                                    timestamp. This is typically {@link #lastScanTimestamp}, or
	 *                                    {@link #startTimestamp} if this is a new issue (not previously seen).
	 */
	private PairList<Long, Pair<T, String>> processIssueHistory(
			T issue,
			JiraJsonIssue.ChangeLog changeLog, long notBeforeTimestamp,
			boolean addEntryAtBoundaryTimestamp) {
		PairList<Long, Pair<T, String>> result = new PairList<>();
		// we iterate backwards in time, i.e. from the newest to the oldest change, reverting the changes of every Jira
		// change; we will thereby build previous versions of the issue
		HistoryReplayState<T> replayState = replayHistory(issue, changeLog, notBeforeTimestamp, result);
		T issueCopy = replayState.issue();
		JiraJsonIssue.HistoryEntry boundaryEntry = replayState.boundaryEntry();
		T previous = replayState.previousIssue();
		//checks if we are in the state with updatedDate = notBeforeTimestamp
		if (addEntryAtBoundaryTimestamp && boundaryEntry != null) {
			String author = boundaryEntry.authorName();

			// if the issue did not exist in the state directly before the boundary, it has been created at the boundary
			if (previous != null) {
				// apply the change which resulted in the state with updatedDate = notBeforeTimestamp
				issueCopy = applyHistoryEntry(issueCopy, boundaryEntry);
				author = determineBoundaryAuthor(replayState.entryBeforeBoundary(), issueCopy);
			}

			result.add(notBeforeTimestamp, new Pair<>(issueCopy, author));
			return result;
		}

		// ENH: make this more performant by copying mutable data structure only on changes, not always. This requires
		//  more fine-grained modifications, though.
		if (issueCopy.getCreated() >= notBeforeTimestamp &&
				(previous == null || previous.getUpdated() > issueCopy.getCreated())) {
			// this check ensures that the add above was not already done (for the case when the created timestamp is
			// exactly equal to the notBeforeTimestamp)
			// we also don't want to add the state directly before the boundary, as this is already covered by fetching
			// last scan timestamp items
			issueCopy.setUpdated(issueCopy.getCreated());
			result.add(issueCopy.getUpdated(), new Pair<>(issueCopy, StringUtils.nullIfEmpty(issueCopy.getAuthor())));
		}
		return result;
	}

	private @Nullable String determineBoundaryAuthor(JiraJsonIssue.@Nullable HistoryEntry entryBeforeBoundary,
													 T issue) {
		if (entryBeforeBoundary != null) {
			// the issue was modified before the boundary -> that change must happened before the boundary and has
			// caused the snapshot -> the author of the change processed before is the author of the snapshot
			return entryBeforeBoundary.authorName();
		}
		// the first modification happened after the boundary -> the snapshot was before the boundary
		// it is unclear who changed it, thus we fall back to the author of the issue
		return StringUtils.nullIfEmpty(issue.getAuthor());
	}

	/**
	 * Replays the change history newest to oldest and builds previous versions of the issue without applying changes
	 * for the state we are returning.
	 */
	private HistoryReplayState<T> replayHistory(T issue,
												JiraJsonIssue.ChangeLog changeLog, long notBeforeTimestamp,
												PairList<Long, Pair<T, String>> result) {
		T issueCopy = issue;
		//the previous non-equal state in the sense that the first change from the replay was applied to it
		T previousIssue = null;

		List<JiraJsonIssue.HistoryEntry> histories = sortAndMergeChangeLog(changeLog);

		//traverse from latest to earliest change
		for (int i = 0; i < histories.size(); i++) {
			JiraJsonIssue.HistoryEntry historyEntry = histories.get(i);
			//the timestamp of the date we want the issue-author pair when this condition is first true
			if (historyEntry.created().getTime() < notBeforeTimestamp) {
				// Entries are sorted newest first, so the following entry is the next older
				// change. It is null when the boundary entry is the oldest one.
				JiraJsonIssue.HistoryEntry entryBeforeBoundary = null;
				if (i + 1 < histories.size()) {
					entryBeforeBoundary = histories.get(i + 1);
				}
				return new HistoryReplayState<>(issueCopy, previousIssue, historyEntry, entryBeforeBoundary);
			}
			//sets the updatedDate to the date of the change
			issueCopy.setUpdated(historyEntry.created().getTime());
			result.add(issueCopy.getUpdated(), new Pair<>(issueCopy, historyEntry.authorName()));

			previousIssue = issueCopy;
			// applyHistoryEntry returns a clone. The version just added to the result keeps its
			// own state, while issueCopy moves one step further back in time.
			issueCopy = applyHistoryEntry(issueCopy, historyEntry);
		}

		return new HistoryReplayState<>(issueCopy, previousIssue, null, null);
	}

	private static List<JiraJsonIssue.HistoryEntry> sortAndMergeChangeLog(
			JiraJsonIssue.ChangeLog changeLog) {
		// sort decreasing by created, meaning newest to oldest
		List<JiraJsonIssue.HistoryEntry> histories = CollectionUtils.sort(
				CollectionUtils.emptyIfNull(changeLog.histories()),
				Comparator.comparing(JiraJsonIssue.HistoryEntry::created).reversed());
		List<JiraJsonIssue.HistoryEntry> result = new ArrayList<>();
		for (JiraJsonIssue.HistoryEntry history : histories) {
			JiraJsonIssue.HistoryEntry lastEntry = CollectionUtils.getLast(result);
			// Entries are sorted descending, so "not after" here means "same created time".
			// Entries with equal timestamps are merged into one. This ensures each timestamp is
			// emitted only once during replay.
			if (lastEntry != null && !lastEntry.created().after(history.created())) {
				JiraJsonIssue.HistoryEntry mergedEntry = lastEntry.mergeWith(history);
				result.set(result.size() - 1, mergedEntry);
			} else {
				result.add(history);
			}
		}
		return result;
	}

	/**
	 * Constructs the previous issue version by applying the changes for the given history entry. The resulting issue
	 * is the version of the issue right before this change was performed.
	 */
	private T applyHistoryEntry(T issue, JiraJsonIssue.HistoryEntry historyEntry) {
		// A deep copy is made, so versions already added to the result are never mutated by later
		// reverts.
		T result = Objects.requireNonNull(SerializationUtils.cloneBySerialization(issue));
		for (JiraJsonIssue.HistoryChangeItem item : historyEntry.items()) {
			// The "from" value is used because the replay walks backwards. The field is set to its
			// value from before the change.
			String value = item.fromString();
			// ENH: Maybe parse from/to properly?
			switch (item.field()) {
				case "summary":
					result.setSubject(value);
					break;
				case "assignee":
					result.setAssignee(value);
					break;
				case "reporter":
					result.setAuthor(value);
					break;
				case "status":
					result.setStatus(value);
					break;
				case "resolution":
					// A null "from" resolution means the issue had no resolution before this
					// change, so it was open.
					result.setClosed(value != null);
					break;
				default:
					//fieldtype custom is used before changelog
					if ("custom".equals(item.fieldType())) {
						applyCustomFieldEntry(result, item);
					}
					break;
			}
		}
		return result;
	}

	private void applyCustomFieldEntry(MelnevoIssue result, JiraJsonIssue.HistoryChangeItem item) {
		ExternalToolIssueCustomField customJiraField = customJiraFieldsById.get(item.field());
		//we can only extract name from customfield, so if its not here we can ignore it
		if (customJiraField != null) {
			result.setCustomField(customJiraField.getName(), item.fromString());
		}
	}

	private PairList<String, String> parseCustomFields(JsonNode jsonNode, String key) {
		PairList<String, String> customFieldValues = new PairList<>();

		// Fields are grouped by display name, because several Jira field ids can share one name.
		// Each name produces exactly one value.
		ListMap<String, ExternalToolIssueCustomField> namesToCustomFields =
				customFields.stream().collect(ListMapCollector.groupingBy(ExternalToolIssueCustomField::getName));

		for (Map.Entry<String, List<ExternalToolIssueCustomField>> customField : namesToCustomFields) {
			String fieldName = customField.getKey();
			String fieldValue = getValueForCustomField(jsonNode, customField.getKey(), customField.getValue(), key);
			customFieldValues.add(fieldName, fieldValue);
		}

		return customFieldValues;
	}

	/** Returns the value for a custom field with the given name in the Jira ticket. */
	private static String getValueForCustomField(JsonNode jsonNode, String fieldName, List<ExternalToolIssueCustomField> customFields, String issueKey) {
		LOGGER.traceEntry(
				"Parsing value of custom field. Issue ID: '{}', field name: '{}', field IDs: '{}', issue JSON: {}",
				issueKey, fieldName, CollectionUtils.map(customFields, ExternalToolIssueCustomField::getId), jsonNode);
		// Multiple 'customfield_' -fields can have the same display name
		// This includes 'default' fields created by the system automatically at the time when the Jira instance was created
		// and user-induced custom fields with the same name as a default field
		// --> We'll use the first non-empty value we can find
		String value = null;

		String usedId = null;
		for (ExternalToolIssueCustomField field : customFields) {
			String fieldId = field.getId();
			if (!jsonNode.has(fieldId)) {
				LOGGER.debug(
						"No custom field with id '{}' in issue '{}'. This is expected if the field does not exist for the project or the type of the issue. Continuing with other custom fields with the name '{}' but different ids.",
						fieldId, issueKey, fieldName);
				continue;
			}

			String newValue = parseExistingCustomFieldValue(jsonNode, fieldId, fieldName, field.isUserName());

			// The first field found wins, unless it was empty and a later field is non-empty. For
			// example, the values "", "A", "B" give "A".
			if (value == null) {
				value = newValue;
				usedId = fieldId;
			} else {
				LOGGER.info(
						"Found multiple custom fields with name '{}' in issue '{}'. Using the first non-empty one.",
						fieldName, issueKey);
				if (value.isEmpty() && !newValue.isEmpty()) {
					value = newValue;
					usedId = fieldId;
				}
			}
		}

		// A name with no matching field id in the issue yields "" rather than null, so the creator
		// always receives one value per name.
		if (value == null) {
			LOGGER.debug("No custom field with name '{}' in issue '{}'. Leaving field empty.", fieldName, issueKey);
			value = "";
		} else if (customFields.size() > 1) {
			LOGGER.debug(
					"Multiple custom fields with name '{}' in Jira instance. Selected custom field with id '{}' for issue '{}'.",
					fieldName, usedId, issueKey);
		}

		return LOGGER.traceExit("Value of custom field with name '" + fieldName + "' for issue '" + issueKey + "': '{}'", value);
	}

	private static String parseExistingCustomFieldValue(JsonNode jsonNode, String fieldId, String fieldName,
														boolean isUserName) {
		String result;
		if (isUserName) {
			result = getName(jsonNode, fieldId);
		} else {
			result = getStringOrEmpty(jsonNode, fieldId);
		}

		// Sprint values are post-processed by name, whether or not the field is a user field.
		if (fieldName.equals(CUSTOM_FIELD_SPRINT_NAME)) {
			result = JiraCustomSprintFieldParser.getSprintNamesOrEmpty(result);
		}

		return result;
	}

	/**
	 * Returns the JSON element with name {@code element} from {@code jsonElement} as a String. Returns an empty String
	 * if the JSON element does not exist.
	 */
	private static String getStringOrEmpty(JsonNode jsonNode, String element) {
		if (jsonNode != null && !jsonNode.isNull()) {
			return getStringOrEmpty(jsonNode.get(element));
		}
		return "";
	}

	/** Returns the given JSON element as a String. Returns an empty String if the argument is null. */
	// ENH: fromString should be readable json (first char per word upper case, no camel case)
	// ENH: extract all the parsing away from the ChangeLog parsing, such that we can reuse this there, too.
	@VisibleForTesting
	static String getStringOrEmpty(JsonNode jsonElement) {
		if (jsonElement != null && !jsonElement.isNull()) {
			if (jsonElement.isArray()) {
				// Array elements are joined after dropping empty ones. For example, ["a", null,
				// "b"] gives "a, b".
				return String.join(", ", listNonEmptyValues(jsonElement));
			} else if (jsonElement.isObject()) {
				// "name" takes precedence over "value" when an object has both.
				if (jsonElement.has(NAME_KEY)) {
					return getStringOrEmpty(jsonElement, NAME_KEY);
				} else if (jsonElement.has(VALUE_KEY)) {
					return getStringOrEmpty(jsonElement, VALUE_KEY);
				} else {
					// Unknown object types are returned as raw JSON; they can still be set as custom fields.
					return jsonElement.toString();
				}
			} else {
				// Scalars are unquoted from their JSON text. For example, "\"x\"" becomes x and 5
				// becomes 5.
				String result = StringUtils.removeDoubleQuotes(jsonElement.toString());
				// Values starting with this prefix are replaced with a fixed placeholder instead
				// of being stored raw.
				if (result.startsWith(DEV_STATUS_PREFIX)) {
					return NOT_SUPPORTED_VALUE;
				}
				return result;
			}
		}
		return "";
	}

	private static List<String> listNonEmptyValues(JsonNode jsonElement) {
		List<String> nonEmptyValues = new ArrayList<>();
		for (JsonNode child : jsonElement) {
			String childString = getStringOrEmpty(child);
			if (!StringUtils.isEmpty(childString)) {
				nonEmptyValues.add(childString);
			}
		}
		return nonEmptyValues;
	}

	/**
	 * Returns the JSON element with name {@code element} from {@code jsonNode} as a JsonNode. Returns null if the JSON
	 * element does not exist.
	 */
	private static JsonNode getObject(JsonNode jsonNode, String element) {
		JsonNode jsonElement = jsonNode.get(element);
		// An explicit JSON null is treated the same as a missing element, so callers only need to
		// check for null.
		if (jsonElement == null || jsonElement.isNull()) {
			return null;
		}
		return jsonNode.get(element);
	}

	/**
	 * Returns the value of the "name" element from the JSON element with name {@code element} from {@code jsonNode}.
	 * Falls back to the "displayName" element if there is no non-empty "name". Returns an empty String if neither
	 * exists.
	 */
	private static String getName(JsonNode jsonNode, String element) {
		String name = getStringOrEmpty(getObject(jsonNode, element), NAME_KEY);
		// An empty name falls back to "displayName". The result is "" if neither is present.
		if (name.isEmpty()) {
			name = getStringOrEmpty(getObject(jsonNode, element), DISPLAY_NAME_KEY);
		}
		return name;
	}

	/**
	 * Deserializes JSON to a generic json node
	 *
	 * @throws BugTrackerException if the json could not be parsed
	 */
	// ENH: remove this method again and figure out a way to parse using POJOs for every data structure
	public static JsonNode parseJson(@Language("JSON") String json) throws BugTrackerException {
		try {
			// A null deserialization result is turned into the same exception as a parse failure.
			// The message includes only the first 50 characters of the input.
			return Optional.ofNullable(JsonUtils.deserializeFromJson(json))
					.orElseThrow(() -> new BugTrackerException(
							"Could not deserialize json (truncated): " + StringUtils.truncateWithThreeDots(json, 50)));
		} catch (JsonSerializationException e) {
			throw new BugTrackerException(
					"Could not deserialize json (truncated): " + StringUtils.truncateWithThreeDots(json, 50), e);
		}
	}

	/**
	 * Splits {@code json} into the individual issues that it consists of, keyed by the issue key.
	 */
	public static PairList<String, String> splitJsonToIssues(@Language("JSON") String json)
			throws BugTrackerException {
		JsonNode jsonNode = parseJson(json);

		// The cast assumes "issues" is an array when present. A missing key returns an empty
		// result instead of failing.
		ArrayNode issuesArray = (ArrayNode) jsonNode.get(ISSUES_KEY);
		if (issuesArray == null) {
			LOGGER.warn("Encountered unexpected null value in {}: {}", ISSUES_KEY, StringUtils.truncateWithThreeDots(json, 50));
			return PairList.emptyPairList();
		}

		List<JsonNode> issuesJsonNodes = convertToJsonNodes(issuesArray);

		PairList<String, String> issueKeyToJson = new PairList<>();
		for (JsonNode issueNode : issuesJsonNodes) {
			JsonNode key = issueNode.get("key");
			// Issues without a "key" are skipped, because the result is keyed by issue key.
			if (key == null) {
				LOGGER.warn("Ignoring malformed Jira ticket JSON without key field: {}", StringUtils.truncateWithThreeDots(json, 50));
				continue;
			}
			String id = key.asString();
			issueKeyToJson.add(id, issueNode.toString());
		}

		LOGGER.debug("Found {} issues in issue JSON.", issueKeyToJson.size());
		return issueKeyToJson;
	}

	private static List<JsonNode> convertToJsonNodes(ArrayNode issuesArray) {
		List<JsonNode> issuesJsonNodes = new ArrayList<>();
		for (int i = 0; i < issuesArray.size(); i++) {
			JsonNode jiraIssue = issuesArray.get(i);
			// Non-object entries in the array are skipped with a warning and do not abort the
			// split.
			if (!jiraIssue.isObject()) {
				LOGGER.warn("Expected json object but found {}. Ignoring this issue.", jiraIssue);
				continue;
			}
			issuesJsonNodes.add(jiraIssue);
		}
		return issuesJsonNodes;
	}

	@FunctionalInterface
	public interface IJiraIssueCreator<T extends MelnevoIssue> {
		T createIssue(JiraJsonIssue jiraIssue, String url, List<String> customFieldNames, List<String> customFieldValues,
					  Map<String, String> issueTypeToAbbreviation);
	}

	/**
	 * Holds the state of {@link #replayHistory} needed by {@link #processIssueHistory}.
	 *
	 * @param issue             the oldest replayed version (valid at the boundary if a change was consumed)
	 * @param previousIssue     the issue before the oldest replayed change, or {@code null} if none happened
	 * @param boundaryEntry     the newest change before the boundary, or {@code null} if there is none
	 * @param entryBeforeBoundary the change that happened before {@code boundaryEntry}, or {@code null}
	 */
	private record HistoryReplayState<I extends MelnevoIssue>(
			I issue,
			@Nullable I previousIssue,
			JiraJsonIssue.@Nullable HistoryEntry boundaryEntry,
			JiraJsonIssue.@Nullable HistoryEntry entryBeforeBoundary) {
	}

}
