/*
 * Imports changed RTC work items as spec items, together with their links to other work items.
 * retrieveUpdatedItems turns the configured link role names into link types and fetches the
 * modified work items. It then records each fetched item's numeric ID under its item ID in
 * idsByItemId, and only after that builds the result from the items' history. createIssue uses
 * that map to turn an item's links into numeric IDs grouped by readable role name, and attaches
 * the type abbreviation from itemTypes.
 */
package com.melnevo.index.requirements_tracing.triggers.rtc;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IWorkItemChangeSynchronizerStrategy;
import com.melnevo.index.issues.rtc.RtcIssueChangeSynchronizer;
import com.melnevo.index.issues.rtc.RtcWorkItemChangeSynchronizerBase;
import com.melnevo.index.issues.rtc.client.model.RtcAuditableLink;
import com.melnevo.index.issues.rtc.client.model.RtcWorkItem;
import com.melnevo.index.requirements_tracing.tools.rtc.model.ERtcWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.SpecItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes the work items of RTC as spec items, with their links to other work items.
 */
public class RtcSpecItemChangeSynchronizer extends RtcWorkItemChangeSynchronizerBase<SpecItem> {

	@StepParameterObject
	private final IWorkItemChangeSynchronizerStrategy.SpecItems changeSynchronizerStrategy =
			new IWorkItemChangeSynchronizerStrategy.SpecItems();

	/** The work item types to import, each with the abbreviation shown in the UI (all types if empty). */
	@StepParameter(value = ITEM_TYPE_PARAMETER_NAME, optional = true)
	private PairList<String, String> itemTypes = new PairList<>();

	/** The names of the link roles to import (see {@link ERtcWorkItemLinkRole}). */
	@StepParameter(value = "work-item-links", optional = true)
	private List<String> workItemLinks = new ArrayList<>();

	/** The numeric IDs of the work items seen in the current run, by their item IDs, to resolve links. */
	private final Map<String, String> idsByItemId = new HashMap<>();

	@Override
	protected IWorkItemChangeSynchronizerStrategy<SpecItem> getStrategy() {
		return changeSynchronizerStrategy;
	}

	@Override
	protected WorkItemUpdateResult<SpecItem> retrieveUpdatedItems(long lastScanTimestamp, long startTimestamp,
			long onlyItemsChangedAfterTimestamp) throws BugTrackerException, StorageException {
		// Names that match no link role are skipped without a message, so an empty or unknown
		// workItemLinks setting fetches the items without links.
		List<String> linkTypes = new ArrayList<>();
		for (String link : workItemLinks) {
			ERtcWorkItemLinkRole role = ERtcWorkItemLinkRole.getTypeForReadableLinkRole(link);
			if (role != null) {
				linkTypes.add(role.getLinkType());
			}
		}
		try {
			// The fetch starts at the later of the two timestamps: with a last scan at 1000 and a
			// cut-off at 5000, 5000 is passed.
			List<RtcWorkItem> workItems = client.fetchModifiedWorkItems(new ArrayList<>(projects),
					Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp), customFields, getItemTypes(),
					additionalFieldFilter, linkTypes);
			// Must run before retrieveIssueHistory so that links between fetched items can be
			// resolved. Entries are never removed, so the map keeps IDs from earlier calls on this
			// instance.
			workItems.forEach(item -> idsByItemId.put(item.getItemId(), item.getIdAsString()));
			return resultBuilder()
					.addItemsWithAuthor(retrieveIssueHistory(workItems, lastScanTimestamp, startTimestamp, linkTypes))
					.build();
		} catch (ServiceCallException e) {
			// Failures of the RTC service reach the caller only as BugTrackerException.
			throw new BugTrackerException("Could not retrieve updated work items", e);
		}
	}

	@Override
	protected SpecItem createIssue(RtcWorkItem workItem, String connectorId, long overrideModificationTimestamp) {
		MelnevoIssue issue = RtcIssueChangeSynchronizer.createMelnevoIssue(workItem, connectorId,
				overrideModificationTimestamp);
		ListMap<String, String> linkedIdsByRole = new ListMap<>();
		for (RtcAuditableLink link : workItem.getLinks()) {
			ERtcWorkItemLinkRole role = ERtcWorkItemLinkRole.getTypeForLinkType(link.getName());
			// A link may point either way. If this item is the link's target, the other end is the
			// source, otherwise the target.
			String linkedItemId = workItem.getItemId().equals(link.getTargetItemId()) ? link.getSourceItemId()
					: link.getTargetItemId();
			// A link is kept only if its type maps to a role and its other end is in idsByItemId.
			String linkedId = linkedItemId == null ? null : idsByItemId.get(linkedItemId);
			if (role != null && linkedId != null) {
				linkedIdsByRole.add(role.getReadableLinkRole(), linkedId);
			}
		}
		// roles and linkedIds are parallel lists: linkedIds.get(i) holds the numeric IDs linked
		// under roles.get(i).
		List<String> roles = new ArrayList<>(linkedIdsByRole.getKeys());
		List<List<String>> linkedIds = new ArrayList<>();
		roles.forEach(role -> linkedIds.add(linkedIdsByRole.getCollection(role)));
		String type = workItem.getType();
		// Uses the configured abbreviation when the type is listed in itemTypes, otherwise a
		// generated one. An item without a type gets no abbreviation.
		String abbreviation = type == null ? null
				: itemTypes.toMap().getOrDefault(type, WorkItemUtils.generateWorkItemNameAbbreviation(type));
		return new SpecItem(issue, List.of(), List.of(), roles, linkedIds, type, abbreviation);
	}

	@Override
	protected Set<String> getItemTypes() {
		// Takes the type names, the first element of each pair; duplicate names collapse into one
		// entry.
		return new HashSet<>(itemTypes.getFirstList());
	}
}
