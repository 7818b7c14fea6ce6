/*
 * Mirrors spec items of the included types into a binary element index. The base class first
 * filters updates and deletions by type, then calls this step. Each updated item is stored as JSON
 * bytes under its uniform path string. Deleted items are removed by the paths found for them in
 * the previous revision's spec item index.
 */
package com.melnevo.index.issues.updater;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.SpecItem;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the changed spec items as JSON in the {@link BinaryElementIndex} under their uniform paths, so the checks of
 * the spec item analysis can read them, and removes deleted ones.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class BinaryElementIndexUpdater extends TypeSpecificIssueTrackerContentUpdaterBase {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private BinaryElementIndex binaryElementIndex;

	@Override
	protected void handleTypeFilteredWorkItemUpdates(List<SpecItem> updatedItems, List<MelnevoIssueId> deletedItemIds)
			throws StorageException {
		PairList<String, byte[]> contents = new PairList<>();
		for (SpecItem item : updatedItems) {
			contents.add(item.getUniformPath().toString(), JsonUtils.serializeToJSONByteArray(item));
		}
		// An empty batch is not written, as happens when a commit only deletes items.
		if (!contents.isEmpty()) {
			binaryElementIndex.setValues(contents);
		}
		List<String> deletedPaths = new ArrayList<>();
		for (MelnevoIssueId id : deletedItemIds) {
			// Deleted items are gone from the current state, so their uniform path comes from the
			// previous revision; the base class passes only IDs it already found there.
			SpecItem previous = previousIssueIndex.getIssue(id);
			if (previous != null) {
				deletedPaths.add(previous.getUniformPath().toString());
			}
		}
		// Called even when no paths were collected, unlike the write above.
		binaryElementIndex.removeValues(deletedPaths);
	}
}
