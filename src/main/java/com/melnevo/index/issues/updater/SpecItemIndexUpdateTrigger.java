/*
 * Applies the spec item changes of the scheduling commit to two indexes. The current-state index
 * gets the updated items set and the deleted IDs removed. The history index gets each updated item
 * stored with the commit's timestamp, and the deleted IDs passed with that same timestamp. No type
 * filter is applied here, so every item the base class passes is handled.
 */
package com.melnevo.index.issues.updater;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.SpecItem;

import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Applies the spec item changes of a commit of a requirements management connector's branch to the
 * {@link SpecItemIndex} (the state at the commit) and the {@link SpecItemHistoryIndex} (the history).
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class SpecItemIndexUpdateTrigger extends IssueTrackerContentUpdaterBase {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemIndex specItemIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemHistoryIndex specItemHistoryIndex;

	@Override
	protected void handleWorkItemUpdates(List<SpecItem> updatedItems, List<MelnevoIssueId> deletedItemIds)
			throws StorageException {
		// Read once, so all history entries written by this call share one point in time.
		long timestamp = getSchedulingCommit().getTimestamp();
		// The current-state index is updated without empty checks, unlike the history index below.
		specItemIndex.setIssues(updatedItems);
		specItemIndex.removeIssues(deletedItemIds);
		// Pairs each updated item with the commit time, e.g. three updates give three pairs with
		// the same timestamp.
		PairList<Long, SpecItem> history = new PairList<>();
		updatedItems.forEach(item -> history.add(timestamp, item));
		if (!history.isEmpty()) {
			specItemHistoryIndex.store(history);
		}
		// Deletions go to the history index only when there are any, together with the commit
		// timestamp.
		if (!deletedItemIds.isEmpty()) {
			specItemHistoryIndex.remove(deletedItemIds, timestamp);
		}
	}
}
