package com.melnevo.index.issues.rtc;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.melnevo.commons.service.XmlSerializationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains methods to parse RTC work item(s).
 */
public class RtcWorkItemParser {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The root JSON node of a single work item. */
	private static final String WORK_ITEM_KEY = "workItem";
	/** The href of the work item or the query. */
	private static final String HREF_KEY = "href";
	/**
	 * The root JSON node of the difference list between two revisions of the same
	 * work item.
	 */
	private static final String ITEM_HISTORY_KEY = "itemHistory";

	/**
	 * Reader for work items that accepts empty strings as null objects and single
	 * values as arrays.
	 */
	private static final ObjectReader JSON_READER;

	static {
		// Converting XML to JSON gives a single child element as a plain object rather than a
		// one-element array, so ACCEPT_SINGLE_VALUE_AS_ARRAY lets list fields bind either way;
		// empty elements come out as empty strings, which become null objects.
		JSON_READER = JsonUtils.getObjectMapper().readerFor(WorkItem.class)
				.with(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)
				.with(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
	}

	/**
	 * Parses a {@link WorkItem.PaginatedList} from a XML string into a JSON list.
	 */
	public static WorkItem.PaginatedList parseWorkItemList(String xml, PairList<String, Boolean> customFields)
			throws IOException, JsonSerializationException {
		JsonNode workItemListResult = XmlSerializationUtils.parseXmlToJsonNode(xml);

		// The work items sit directly under the list root, one "workItem" child per item, or a
		// single object when only one item matched.
		List<WorkItem> workItems = parseWorkItemsFromWrapperNode(workItemListResult, customFields, WORK_ITEM_KEY);

		JsonNode hrefNode = workItemListResult.get(HREF_KEY);
		// A missing or non-textual href gives an empty string rather than null.
		String href = "";
		if (hrefNode != null && hrefNode.isTextual()) {
			href = hrefNode.asText();
		}

		return new WorkItem.PaginatedList(href, workItems);
	}

	/**
	 * Parses a list of {@link WorkItem}s from the historical information about the
	 * work item in an XML string.
	 */
	public static List<WorkItem> parseWorkItemHistory(String xml, PairList<String, Boolean> customFields)
			throws IOException, JsonSerializationException {
		// Empty or null input yields an empty list without parsing.
		if (StringUtils.isEmpty(xml)) {
			return Collections.emptyList();
		}

		JsonNode workItemHistoryResult = XmlSerializationUtils.parseXmlToJsonNode(xml);

		JsonNode workItemNode = workItemHistoryResult.get(WORK_ITEM_KEY);
		if (workItemNode == null) {
			return Collections.emptyList();
		}

		// In history responses the revisions are the "itemHistory" children of the single
		// "workItem" node, not the root itself.
		return parseWorkItemsFromWrapperNode(workItemNode, customFields, ITEM_HISTORY_KEY);
	}

	/** Extract one or more {@link WorkItem}s from the given {@link JsonNode}. */
	private static List<WorkItem> parseWorkItemsFromWrapperNode(JsonNode workItemWrapperNode,
																PairList<String, Boolean> customFields, String workItemNodesName) throws JsonSerializationException {
		List<JsonNode> workItemJsonNodes = extractSingleWorkItemNodes(workItemWrapperNode, workItemNodesName);

		return CollectionUtils.mapWithException(workItemJsonNodes,
				workItemJsonNode -> parseWorkItem(workItemJsonNode, customFields));
	}

	/**
	 * Extract the work item nodes from the provided {@link JsonNode}. The name of
	 * the extracted node must be the provided one. This handles the case that the
	 * work item node is an array.
	 */
	private static List<JsonNode> extractSingleWorkItemNodes(JsonNode workItemWrapperNode, String workItemNodesName) {
		// A missing child means no items; this is not an error.
		JsonNode workItemsNode = workItemWrapperNode.get(workItemNodesName);
		if (workItemsNode == null) {
			return Collections.emptyList();
		}

		// Several XML elements with the same name turn into an array, while a single one stays an
		// object. Both shapes are handled here.
		if (workItemsNode.isArray()) {
			List<JsonNode> jsonNodes = new ArrayList<>();
			for (int i = 0; i < workItemsNode.size(); i++) {
				JsonNode workItemNode = workItemsNode.get(i);
				// Non-object entries, such as text left over from an empty element, are logged and
				// dropped so that one malformed entry does not stop the rest from being parsed.
				if (checkWorkItemNodeIsObject(workItemNode)) {
					jsonNodes.add(workItemNode);
				}
			}
			return jsonNodes;
		}
		if (checkWorkItemNodeIsObject(workItemsNode)) {
			return List.of(workItemsNode);
		}
		return Collections.emptyList();
	}

	/** Returns true if the work item node is an object. False otherwise. */
	private static boolean checkWorkItemNodeIsObject(JsonNode workItemNode) {
		if (!workItemNode.isObject()) {
			LOGGER.warn("Expected json object but found " + workItemNode + ". Ignoring this work item.");
			return false;
		}
		return true;
	}

	/** Parses a {@link WorkItem} from the given {@code workItemNode}. */
	private static WorkItem parseWorkItem(JsonNode workItemNode, PairList<String, Boolean> customFields)
			throws JsonSerializationException {

		WorkItem workItem;
		try {
			// The reader is bound to WorkItem, so custom fields that are not modelled there are
			// extracted afterwards from the raw node.
			workItem = JSON_READER.readValue(workItemNode);
		} catch (IOException e) {
			throw new JsonSerializationException("Input was invalid JSON.", e);
		}

		// all objects carrying a 'displayName', i.e. the extensions that hold the
		// values of user defined custom fields
		List<JsonNode> allExtensionsNodes = workItemNode.findParents("displayName");

		// Each pair is a field name plus a flag. True means a user-defined field looked up through
		// its extension's displayName; false means a direct child of the work item node. A field
		// is always added, with "" when it is absent, so every item carries the same custom field
		// keys.
		for (Pair<String, Boolean> customField : customFields) {
			String value;
			if (customField.getSecond()) {
				value = getUserDefinedCustomFieldValue(allExtensionsNodes, workItem.id, customField.getFirst());
			} else {
				value = getStandardCustomFieldValue(workItemNode, workItem.id, customField.getFirst());
			}
			workItem.addCustomField(StringUtils.capitalize(customField.getFirst()), value);
		}
		return workItem;
	}

	/** Gets the value for a user defined custom field from RTC. */
	private static String getUserDefinedCustomFieldValue(List<JsonNode> allExtensionsNodes, long workItemId,
														 String customFieldName) {
		JsonNode extension = findExtensionNodeForDisplayName(allExtensionsNodes, customFieldName);
		if (extension == null) {
			LOGGER.warn("Work item '" + workItemId + "' has no custom field '" + customFieldName
					+ "'. Skipping this custom field.");
			return "";
		}

		// Only scalar values are used. An object or array under displayValue is treated as having
		// no value.
		JsonNode displayValue = extension.get("displayValue");
		if (displayValue == null || !displayValue.isValueNode()) {
			LOGGER.warn("Custom field '" + customFieldName + "' has no value in work item '" + workItemId
					+ "'. Skipping this custom field.");
			return "";
		} else {
			return displayValue.asText();
		}
	}

	/**
	 * Finds the extension node whose {@code displayName} equals the given custom
	 * field name, or returns null if there is none.
	 */
	private static JsonNode findExtensionNodeForDisplayName(List<JsonNode> allExtensionsNodes, String customFieldName) {
		// The first extension with a matching displayName wins, so duplicate display names resolve
		// to whichever node findParents returned first.
		if (allExtensionsNodes == null) {
			return null;
		}

		for (JsonNode extension : allExtensionsNodes) {
			JsonNode displayName = extension.get("displayName");
			// Every node here came from findParents("displayName"), so displayName is never null;
			// non-scalar names are skipped.
			if (!displayName.isValueNode() || !displayName.asText().equals(customFieldName)) {
				continue;
			}
			return extension;
		}
		return null;
	}

	/** Gets the value for the given standard custom field from RTC. */
	private static String getStandardCustomFieldValue(JsonNode workItemNode, long workItemId, String customFieldName) {
		JsonNode customFieldNode = workItemNode.get(customFieldName);
		if (customFieldNode == null) {
			LOGGER.warn("Work item '" + workItemId + "' has no custom field '" + customFieldName
					+ "'. Skipping this custom field.");
			return "";
		}

		// A scalar field is used as is. An object-valued field, such as a referenced item, is
		// represented by its "name" child.
		if (customFieldNode.isValueNode()) {
			return customFieldNode.asText();
		} else {
			JsonNode valueNode = customFieldNode.get("name");
			if (valueNode == null || !valueNode.isValueNode()) {
				LOGGER.warn("Custom field '" + customFieldName + "' has no 'name' value field in work item '"
						+ workItemId + "'. Skipping this custom field.");
				return "";
			} else {
				return valueNode.asText();
			}
		}
	}

}
