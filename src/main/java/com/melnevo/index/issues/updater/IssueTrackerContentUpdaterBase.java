package com.melnevo.index.issues.updater;

import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.trigger.ContentUpdaterAnalysisStep;
import com.melnevo.core.analysis.trigger.IConnectorSpecificAnalysisStep;
import com.melnevo.index.requirements_tracing.index.SpecItemChangesIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemRepositoryIndex;
import com.melnevo.index.requirements_tracing.index.WorkItemChange;
import com.melnevo.index.requirements_tracing.index.WorkItemDeletion;
import com.melnevo.index.requirements_tracing.index.WorkItemUpdate;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for connector-specific steps that process the {@link SpecItem} changes recorded in the
 * {@link SpecItemRepositoryIndex}, split into updated items and deleted item IDs.
 */
public abstract class IssueTrackerContentUpdaterBase extends ContentUpdaterAnalysisStep
		implements IConnectorSpecificAnalysisStep {

	@IndexAccess.Dynamic(EIndexAccessMode.READ_ONLY)
	private SpecItemRepositoryIndex specItemRepositoryIndex;

	/** Delta of the {@link SpecItemChangesIndex}. */
	@DeltaSource.Dynamic(SpecItemChangesIndex.class)
	@SuppressWarnings("unused") // will be provided by TS Core base step
	private KeyDelta changeDelta;

	/** The name of the parameter */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	/** The ID of the connector */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	private String connectorId;

	/**
	 * Value of the connector-id step parameter.
	 */
	public String getConnectorIdentifier() {
		return connectorId;
	}

	/**
	 * Reads the changes recorded at the scheduling commit's timestamp and hands them to the
	 * subclass split into updates and deletions.
	 */
	@Override
	public void execute() throws Exception {
		List<WorkItemChange<SpecItem>> changes = specItemRepositoryIndex
				.getChanges(getSchedulingCommit().getTimestamp());
		// An empty change list ends the step without calling the subclass, so subclasses never see
		// two empty lists.
		if (changes.isEmpty()) {
			// When no work item changes are registered since the last update, do not trigger the step.
			return;
		}

		handleWorkItemChanges(changes);
	}

	/**
	 * Splits the changes before delegating, so subclasses receive updated items and deleted IDs as
	 * separate lists.
	 */
	private void handleWorkItemChanges(List<WorkItemChange<SpecItem>> changes) throws StorageException {
		GroupedWorkItemChanges<SpecItem> groupedWorkItemChanges = groupChangesIntoUpdatesAndDeletions(changes);

		handleWorkItemUpdates(groupedWorkItemChanges.updatedItems(), groupedWorkItemChanges.deletedItemIds());
	}

	/** Groups a list of {@link WorkItemChange}s into updated items and deleted item IDs. */
	public static <T extends MelnevoIssue> GroupedWorkItemChanges<T> groupChangesIntoUpdatesAndDeletions(
			List<WorkItemChange<T>> changes) {
		List<T> updatedItems = new ArrayList<>();
		List<MelnevoIssueId> deletedItemIds = new ArrayList<>();

		// Order within each list follows the order of the input changes; updates and deletions of
		// the same item end up in different lists, so their relative order is lost.
		for (WorkItemChange<T> change : changes) {
			// The switch has no default branch, so every change must be an update or a deletion.
			switch (change) {
				case WorkItemUpdate<T> update -> updatedItems.add(update.getUpdatedItem());
				case WorkItemDeletion<T> deletion -> deletedItemIds.add(deletion.getWorkItemId());
			}
		}

		return new GroupedWorkItemChanges<>(updatedItems, deletedItemIds);
	}

	/**
	 * Either list may be empty, but execute never calls this with both empty.
	 */
	protected abstract void handleWorkItemUpdates(List<SpecItem> updatedItems, List<MelnevoIssueId> deletedItemIds)
			throws StorageException;

	/**
	 * Result of grouping: the updated items and the IDs of the deleted items.
	 */
	public record GroupedWorkItemChanges<T extends MelnevoIssue>(List<T> updatedItems,
																   List<MelnevoIssueId> deletedItemIds) {
	}
}
