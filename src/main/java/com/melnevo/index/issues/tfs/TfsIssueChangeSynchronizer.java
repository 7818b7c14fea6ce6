/*
 * Turns each version of an Azure DevOps / TFS work item into a MelnevoIssue built from fixed
 * System fields and the configured custom fields. The base class chooses which versions to import,
 * and it passes its boundary time as the override only for the baseline version of a new work
 * item.
 */
package com.melnevo.index.issues.tfs;

import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.core.tfs.TfsWorkItemUtils;
import com.melnevo.index.issues.IWorkItemChangeSynchronizerStrategy;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes the work items of Azure DevOps / TFS as issues.
 */
public class TfsIssueChangeSynchronizer extends TfsWorkItemChangeSynchronizerBase<MelnevoIssue> {

	@StepParameterObject
	private final IWorkItemChangeSynchronizerStrategy.Issues changeSynchronizerStrategy =
			new IWorkItemChangeSynchronizerStrategy.Issues();

	@Override
	protected IWorkItemChangeSynchronizerStrategy<MelnevoIssue> getStrategy() {
		return changeSynchronizerStrategy;
	}

	@Override
	protected MelnevoIssue createIssue(TfsWorkItem workItem, long overrideModificationTimestamp) {
		// A positive override wins: with an override of 1700, updated is 1700 whatever
		// System.ChangedDate says. With 0, ChangedDate is used, and a missing ChangedDate gives 0.
		long updated = overrideModificationTimestamp > 0 ? overrideModificationTimestamp
				: getTimestamp(workItem, "System.ChangedDate");
		String state = workItem.getFieldAsString("System.State");
		String project = workItem.getFieldAsString("System.TeamProject");
		PairList<String, String> customFieldValues = getCustomFieldValues(workItem);
		// The issue counts as closed only if its state is in the closed-state list. The parent ID
		// stays null unless relations were loaded through include-links.
		return new MelnevoIssue(new MelnevoIssueId(connectorId, workItem.getId()),
				workItem.getFieldAsString("System.Title"), getIdentityName(workItem, "System.AssignedTo"),
				getIdentityName(workItem, "System.CreatedBy"), workItem.getFieldAsString("System.Description"),
				getTimestamp(workItem, "System.CreatedDate"), updated, state, closedStates.contains(state),
				TfsWorkItemUtils.createWorkItemLink(getUrl(), workItem.getId(), project),
				customFieldValues.getFirstList(), customFieldValues.getSecondList(), getParentId(workItem));
	}
}
