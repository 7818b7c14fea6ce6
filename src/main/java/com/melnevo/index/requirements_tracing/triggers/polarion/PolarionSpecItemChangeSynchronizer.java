package com.melnevo.index.requirements_tracing.triggers.polarion;

import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IWorkItemChangeSynchronizerStrategy;
import com.melnevo.index.issues.WorkItemChangeSynchronizerBase;
import com.melnevo.index.requirements_tracing.tools.polarion.client.PolarionRestClient;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.SpecItem;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;

import tools.jackson.databind.JsonNode;

/**
 * Synchronizes the work items of a Polarion project as spec items. Each run imports the current state of the work
 * items updated since the last run, with the work items they link to ("parent" links give the parent).
 */
public class PolarionSpecItemChangeSynchronizer extends WorkItemChangeSynchronizerBase<SpecItem> {

	/** The name of the parameter with the work item types to import. */
	public static final String ITEM_TYPE_PARAMETER = "item-type";

	/** The link role that makes the linked work item the parent. */
	private static final String PARENT_LINK_ROLE = "parent";

	/** The day format of dates in Polarion's queries. */
	private static final DateTimeFormatter QUERY_DAY_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd")
			.withZone(ZoneOffset.UTC);

	@StepParameterObject
	private final IWorkItemChangeSynchronizerStrategy.SpecItems changeSynchronizerStrategy =
			new IWorkItemChangeSynchronizerStrategy.SpecItems();

	/** The IDs of the work item types to import (all types if empty). */
	@StepParameter(value = ITEM_TYPE_PARAMETER, optional = true)
	private List<String> itemTypes = new ArrayList<>();

	private PolarionRestClient client;

	@Override
	protected void init() {
		client = new PolarionRestClient(getUrl(), getPassword());
		addFieldTypeMapping("created", EKeyedObjectType.DATE);
		addFieldTypeMapping("updated", EKeyedObjectType.DATE);
	}

	@Override
	protected IWorkItemChangeSynchronizerStrategy<SpecItem> getStrategy() {
		return changeSynchronizerStrategy;
	}

	@Override
	protected WorkItemUpdateResult<SpecItem> retrieveUpdatedItems(long lastScanTimestamp, long startTimestamp,
			long onlyItemsChangedAfterTimestamp) throws BugTrackerException, StorageException {
		long since = Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp);
		// the query selects whole days; the exact time is checked below
		String query = "updated:[" + QUERY_DAY_FORMAT.format(Instant.ofEpochMilli(since)) + " TO 99991231]";
		if (!itemTypes.isEmpty()) {
			query += " AND type:(" + String.join(" ", itemTypes) + ")";
		}
		WorkItemUpdateResult.Builder<SpecItem> result = resultBuilder();
		try {
			for (String projectId : projects) {
				for (JsonNode workItem : client.fetchWorkItems(projectId, query)) {
					long updated = parseTimestamp(workItem.path("attributes").path("updated"));
					if (updated > since) {
						result.addItem(createSpecItem(projectId, workItem, Math.max(updated, startTimestamp)));
					}
				}
			}
		} catch (PolarionServerException | PolarionSessionException e) {
			throw new BugTrackerException("Could not retrieve updated work items from Polarion", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new BugTrackerException("Interrupted while retrieving work items from Polarion", e);
		}
		return result.build();
	}

	/** Creates the spec item of a work item resource, stored with the given modification time. */
	private SpecItem createSpecItem(String projectId, JsonNode workItem, long modificationTimestamp) {
		JsonNode attributes = workItem.path("attributes");
		JsonNode relationships = workItem.path("relationships");
		String id = attributes.path("id").asString();
		List<String> assignees = new ArrayList<>();
		relationships.path("assignee").path("data").forEach(user -> assignees.add(user.path("id").asString()));
		String parentId = null;
		Map<String, List<String>> linkedIdsByRole = new LinkedHashMap<>();
		for (JsonNode link : relationships.path("linkedWorkItems").path("data")) {
			// the ID of a link is "project/workItem/role/targetProject/targetWorkItem"
			String[] parts = link.path("id").asString().split("/");
			if (parts.length < 5) {
				continue;
			}
			if (PARENT_LINK_ROLE.equals(parts[2])) {
				parentId = parentId == null ? parts[4] : parentId;
			} else {
				linkedIdsByRole.computeIfAbsent(parts[2], role -> new ArrayList<>()).add(parts[4]);
			}
		}
		MelnevoIssue issue = new MelnevoIssue(new MelnevoIssueId(connectorId, id), attributes.path("title").asString(),
				assignees.isEmpty() ? null : assignees.getFirst(),
				relationships.path("author").path("data").path("id").asString(null),
				attributes.path("description").path("value").asString(""),
				parseTimestamp(attributes.path("created")), modificationTimestamp,
				attributes.path("status").asString(null), attributes.path("resolvedOn").isString(),
				getUrl() + "/#/project/" + projectId + "/workitem?id=" + id, List.of(), List.of(), parentId);
		String type = attributes.path("type").asString(null);
		return new SpecItem(issue, assignees.isEmpty() ? List.of() : assignees.subList(1, assignees.size()),
				List.of(), new ArrayList<>(linkedIdsByRole.keySet()), new ArrayList<>(linkedIdsByRole.values()), type,
				type == null ? null : WorkItemUtils.generateWorkItemNameAbbreviation(type));
	}

	/** Parses a timestamp of Polarion (ISO 8601); 0 if there is none. */
	private static long parseTimestamp(JsonNode value) {
		return value.isString() ? OffsetDateTime.parse(value.asString()).toInstant().toEpochMilli() : 0;
	}
}
