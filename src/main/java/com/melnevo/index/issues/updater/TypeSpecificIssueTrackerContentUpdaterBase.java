package com.melnevo.index.issues.updater;

import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.wia.MelnevoIssueTypeInfo;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.SpecItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of the content updaters that only process spec items of the configured types (all if none are
 * configured). Deleted items are filtered by their type in the previous revision.
 */
public abstract class TypeSpecificIssueTrackerContentUpdaterBase extends IssueTrackerContentUpdaterBase {

	/** The types (or type abbreviations) of the spec items to process; all if empty. */
	@StepParameter(value = "includedTypes", optional = true)
	private Set<String> includedTypes = new HashSet<>();

	/** The spec items before the changes being processed. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	protected SpecItemIndex previousIssueIndex;

	@Override
	protected void handleWorkItemUpdates(List<SpecItem> updatedItems, List<MelnevoIssueId> deletedItemIds)
			throws StorageException {
		List<SpecItem> includedUpdates = updatedItems.stream().filter(this::isIncluded).toList();
		List<MelnevoIssueId> includedDeletions = new ArrayList<>();
		for (MelnevoIssueId id : deletedItemIds) {
			SpecItem previous = previousIssueIndex.getIssue(id);
			if (previous != null && isIncluded(previous)) {
				includedDeletions.add(id);
			}
		}
		if (!includedUpdates.isEmpty() || !includedDeletions.isEmpty()) {
			handleTypeFilteredWorkItemUpdates(includedUpdates, includedDeletions);
		}
	}

	/** Whether the spec item's type or type abbreviation is among the included types (or none are configured). */
	private boolean isIncluded(SpecItem item) {
		if (includedTypes.isEmpty()) {
			return true;
		}
		MelnevoIssueTypeInfo typeInfo = item.getTypeInfo();
		return contains(typeInfo.getType()) || contains(typeInfo.getTypeAbbreviation());
	}

	private boolean contains(@Nullable String type) {
		return type != null && includedTypes.contains(type);
	}

	/** Processes the updated and deleted spec items of the included types. */
	protected abstract void handleTypeFilteredWorkItemUpdates(List<SpecItem> updatedItems,
			List<MelnevoIssueId> deletedItemIds) throws StorageException;
}
