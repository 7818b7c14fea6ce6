/*
 * Turns RTC work items into MelnevoIssue snapshots. retrieveUpdatedItems fetches changed items and
 * passes them to the base's retrieveIssueHistory, which calls createIssue back for each history
 * entry. The resulting issue/author pairs are packed into an update result. The strategy and
 * item-type set come from step parameters, and getItemTypes hands the set to the fetch.
 */
package com.melnevo.index.issues.rtc;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IWorkItemChangeSynchronizerStrategy;
import com.melnevo.index.issues.WorkItemChangeSynchronizerBase;
import com.melnevo.index.issues.rtc.client.model.RtcWorkItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Synchronizes changes in RTC issues. */
public class RtcIssueChangeSynchronizer extends RtcWorkItemChangeSynchronizerBase<MelnevoIssue> {

	/** @see IWorkItemChangeSynchronizerStrategy.Issues */
	@StepParameterObject
	private final IWorkItemChangeSynchronizerStrategy.Issues changeSynchronizerStrategy =
			new IWorkItemChangeSynchronizerStrategy.Issues();

	/** Certain types of work items to index. */
	@StepParameter(value = ITEM_TYPE_PARAMETER_NAME, optional = true)
	private final Set<String> itemTypes = new HashSet<>();

	@Override
	protected IWorkItemChangeSynchronizerStrategy<MelnevoIssue> getStrategy() {
		return changeSynchronizerStrategy;
	}

	/**
	 * Fetches from the later of the two cutoffs: lastScanTimestamp 1000 and
	 * onlyItemsChangedAfterTimestamp 5000 fetch items changed after 5000. History entries are
	 * still bounded by lastScanTimestamp or startTimestamp.
	 */
	@Override
	protected WorkItemChangeSynchronizerBase.WorkItemUpdateResult<MelnevoIssue> retrieveUpdatedItems(long lastScanTimestamp,
																		long startTimestamp,
																		long onlyItemsChangedAfterTimestamp)
			throws BugTrackerException, StorageException {
		// Only a failure of the main fetch aborts the call as a BugTrackerException; a failure
		// fetching one item's history is logged and skipped inside retrieveIssueHistory.
		try {
			List<RtcWorkItem> workItems =
					client.fetchModifiedWorkItems(new ArrayList<>(projects),
							Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp), customFields, getItemTypes(),
							additionalFieldFilter,
							Collections.emptyList());

			// No link types are requested for the history fetch.
			PairList<MelnevoIssue, String> issues =
					retrieveIssueHistory(workItems, lastScanTimestamp, startTimestamp, Collections.emptyList());
			return resultBuilder().addItemsWithAuthor(issues).build();
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Could not retrieve updated work items", e);
		}
	}

	@Override
	protected MelnevoIssue createIssue(RtcWorkItem workItem, String connectorId,
										 long overrideModificationTimestamp) {
		// Delegates to the static factory so the conversion is also usable without a synchronizer
		// instance.
		return createMelnevoIssue(workItem, connectorId, overrideModificationTimestamp);
	}

	/** Creates a {@link MelnevoIssue} instance from a {@link RtcWorkItem}. */
	public static MelnevoIssue createMelnevoIssue(RtcWorkItem workItem,
													  String connectorId, long overrideModificationTimestamp) {
		// Names and values come from the same pair list, so they stay index-aligned.
		List<String> additionalFieldNames = workItem.getAllCustomAttributes().getFirstList();
		List<String> additionalFieldValues = workItem.getAllCustomAttributes().getSecondList();
		long modificationTimestamp = workItem.getModificationTimestamp();
		// Only a positive value overrides. The base passes 0 for ordinary entries and
		// startTimestamp for the baseline snapshot; a baseline entry modified at 900 with
		// startTimestamp 1000 is stored as modified at 1000.
		if (overrideModificationTimestamp > 0) {
			modificationTimestamp = overrideModificationTimestamp;
		}
		// The first element is the state name, the second the state group; the issue counts as
		// closed only when the group equals "closed" exactly.
		Pair<String, String> state = workItem.getState();
		return new MelnevoIssue(
				new MelnevoIssueId(connectorId, Long.toString(workItem.getId())),
				workItem.getSummary(),
				workItem.getOwner(),
				workItem.getCreator(),
				workItem.getDescription(),
				workItem.getCreationTimestamp(),
				modificationTimestamp,
				state.getFirst(),
				CLOSED_STATE_GROUP.equals(state.getSecond()),
				workItem.getHref(),
				additionalFieldNames,
				additionalFieldValues,
				workItem.getParentId());
	}

	@Override
	protected Set<String> getItemTypes() {
		// Returns the set filled from the "item-type" step parameter; it stays empty if that
		// optional parameter is not given.
		return itemTypes;
	}
}
