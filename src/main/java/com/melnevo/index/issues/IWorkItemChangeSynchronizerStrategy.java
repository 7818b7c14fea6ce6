/*
 * Applies commits of work item changes, keyed by timestamp, to the indexes of one connector
 * through one of two strategies. Issues consumes the commits in batches of about 100,000 changes.
 * For each batch it writes the current item states and removals to the issue index and the
 * per-timestamp history to the history index, and finally records the newest timestamp. SpecItems
 * drops commits older than the last stored change or the configured initial timestamp, stores the
 * rest in the repository index, and returns an action that schedules the spec item change
 * retriever. The shared default methods compare given ids against getAllKnownIds.
 */
package com.melnevo.index.issues;


import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.index.issues.updater.IssueTrackerContentUpdaterBase;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemRepositoryIndex;
import com.melnevo.index.requirements_tracing.index.WorkItemChange;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.TestOnly;

/** The base interface for the handling of work item changes. */
public sealed interface IWorkItemChangeSynchronizerStrategy<T extends MelnevoIssue>
		permits IWorkItemChangeSynchronizerStrategy.Issues, IWorkItemChangeSynchronizerStrategy.SpecItems {

	/** Remove all ids that we already know */
	default Set<MelnevoIssueId> filterToUnknown(Collection<MelnevoIssueId> ids) throws StorageException {
		// Duplicates in ids collapse into the result set. Example: ids {A, B} with known ids {B,
		// C} gives {A}. Unlike getContainedIds, this loads all known ids even for empty input.
		return CollectionUtils.differenceSet(ids, getAllKnownIds());
	}

	/** Keeps only the IDs that we already store in our indexes. */
	default Set<MelnevoIssueId> getContainedIds(Collection<MelnevoIssueId> ids) throws StorageException {
		// Returns early so that an empty request does not load every known id from storage.
		if (ids.isEmpty()) {
			return Collections.emptySet();
		}
		return CollectionUtils.intersectionSet(ids, getAllKnownIds());
	}

	/** Gets a set of all Ids that are known to this strategy. */
	Set<MelnevoIssueId> getAllKnownIds() throws StorageException;

	/** The last timestamp where we received changes to update */
	OptionalLong getLastChange() throws StorageException;

	/** Adds the fields types of the stored objects in this strategy to the given map */
	void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypeMappings);

	/** Updates the content of this strategy with the changes from the updater. */
	Collection<IPostTriggerAction.IChangeSynchronizerPostTriggerAction> updateWorkItemIndex(
			NavigableMap<Long, SupplierWithException<List<WorkItemChange<T>>, StorageException>> changesPerCommit)
			throws StorageException;

	/** A handler for storing and deleting issues. */
	final class Issues implements IWorkItemChangeSynchronizerStrategy<MelnevoIssue> {

		private static final Logger LOGGER = LogManager.getLogger();

		@StepParameter("connector-id")
		private String connectorId;

		@IndexAccess(EIndexAccessMode.READ_WRITE)
		private IssueIndex issueIndex;

		@IndexAccess(EIndexAccessMode.READ_WRITE)
		private IssueHistoryIndex issueHistoryIndex;

		public Issues() {
		}

		@TestOnly
		public Issues(String connectorId, IssueIndex issueIndex, IssueHistoryIndex issueHistoryIndex) {
			this.connectorId = connectorId;
			this.issueIndex = issueIndex;
			this.issueHistoryIndex = issueHistoryIndex;
		}

		@Override
		public void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypeMapping) {
			issueHistoryIndex.getDescriber().addFieldTypeMappings(fieldTypeMapping);
		}

		@Override
		public Set<MelnevoIssueId> getAllKnownIds() throws StorageException {
			// The keys are copied into a new HashSet, so the caller can change the result without
			// touching the index.
			return new HashSet<>(issueIndex.getAllKeysForConnector(connectorId));
		}

		@Override
		public OptionalLong getLastChange() throws StorageException {
			return issueIndex.getLastChange(connectorId);
		}

		@Override
		public Collection<IPostTriggerAction.IChangeSynchronizerPostTriggerAction> updateWorkItemIndex(
				NavigableMap<Long, SupplierWithException<List<WorkItemChange<MelnevoIssue>>, StorageException>> changesPerCommit)
				throws StorageException {
			// A NavigableMap iterates its entries in ascending timestamp order. The iterator is
			// shared with fillWithNextChangeBatch, so each loop pass resumes at the first commit
			// the previous batch left unread.
			Iterator<Map.Entry<Long, SupplierWithException<List<WorkItemChange<MelnevoIssue>>, StorageException>>> itemUpdatesIterator = changesPerCommit.entrySet()
					.iterator();

			// store and delete in batches
			while (itemUpdatesIterator.hasNext()) {
				// These collections are new for each batch, so each batch is written and released
				// before the next one is loaded.
				Map<MelnevoIssueId, MelnevoIssue> itemsToStore = new HashMap<>();
				Set<MelnevoIssueId> itemsToDelete = new HashSet<>();
				PairList<Long, MelnevoIssue> historyEntries = new PairList<>();
				Map<Long, List<MelnevoIssueId>> historyDeletions = new HashMap<>();

				fillWithNextChangeBatch(itemUpdatesIterator, itemsToStore, itemsToDelete, historyEntries,
						historyDeletions);

				// Within a batch an id ends up in either itemsToStore or itemsToDelete, never
				// both, so the store and remove calls cannot conflict.
				issueIndex.setIssues(itemsToStore.values());
				issueIndex.removeIssues(itemsToDelete);
				issueHistoryIndex.store(historyEntries);
				for (var entry : historyDeletions.entrySet()) {
					issueHistoryIndex.remove(entry.getValue(), entry.getKey());
				}
			}

			// lastKey throws NoSuchElementException on an empty map, so at least one commit must
			// be passed. The result is empty because this strategy schedules no follow-up actions.
			issueIndex.setLastChange(connectorId, changesPerCommit.lastKey());
			return Collections.emptyList();
		}

		private static void fillWithNextChangeBatch(
				Iterator<Map.Entry<Long, SupplierWithException<List<WorkItemChange<MelnevoIssue>>, StorageException>>> itemUpdatesIterator,
				Map<MelnevoIssueId, MelnevoIssue> itemsToStore, Set<MelnevoIssueId> itemsToDelete,
				PairList<Long, MelnevoIssue> historyEntries, Map<Long, List<MelnevoIssueId>> historyDeletions)
				throws StorageException {
			int changeCount = 0;
			// The limit is checked only before each commit, and a commit is never split. Example:
			// with 99,990 changes collected, a commit of 50 still joins the batch, which ends at
			// 100,040.
			int maxChangeCount = 100_000;
			while (itemUpdatesIterator.hasNext() && changeCount < maxChangeCount) {
				var entry = itemUpdatesIterator.next();
				long timestamp = entry.getKey();
				// The supplier is called here, so a commit's changes are loaded only when its
				// batch reaches it.
				List<WorkItemChange<MelnevoIssue>> changes = entry.getValue().get();
				changeCount += changes.size();

				IssueTrackerContentUpdaterBase.GroupedWorkItemChanges<MelnevoIssue> groupedWorkItemChanges = IssueTrackerContentUpdaterBase
						.groupChangesIntoUpdatesAndDeletions(changes);

				for (MelnevoIssue updatedItem : groupedWorkItemChanges.updatedItems()) {
					LOGGER.atTrace().log("Updated item {} at timestamp: {}", updatedItem.getId(), timestamp);
					// The latest change in the batch decides. Example: an item deleted at 5 and
					// updated at 7 is stored, not removed. The history still gets both entries.
					itemsToDelete.remove(updatedItem.getId());
					itemsToStore.put(updatedItem.getId(), updatedItem);
					historyEntries.add(timestamp, updatedItem);
				}

				for (MelnevoIssueId deletedItemId : groupedWorkItemChanges.deletedItemIds()) {
					LOGGER.atTrace().log("Deleted item {} at timestamp: {}", deletedItemId.getInternalId(), timestamp);
					// A later deletion cancels an earlier pending store of the same id in this
					// batch.
					itemsToStore.remove(deletedItemId);
					itemsToDelete.add(deletedItemId);
					// Deleted ids are grouped by timestamp so that each history remove call gets
					// its ids together with the commit time.
					historyDeletions.computeIfAbsent(timestamp, ignored -> new ArrayList<>()).add(deletedItemId);
				}
			}
		}
	}

	/** A handler for updating the item index and triggering the {@link SpecItemChangeRetriever} when new changes are available. */
	final class SpecItems implements IWorkItemChangeSynchronizerStrategy<SpecItem> {

		private static final Logger LOGGER = LogManager.getLogger();

		@StepParameter("connector-id")
		private String connectorId;

		/**
		 * With the default 0, only the last stored change sets the lower bound for accepted
		 * commits.
		 */
		@StepParameter(value = "initial-timestamp", optional = true)
		private long initialTimestamp = 0;

		@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
		private SpecItemRepositoryIndex specItemRepositoryIndex;

		@IndexAccess(EIndexAccessMode.READ_WRITE)
		private SpecItemHistoryIndex historyIndex;

		public SpecItems() {
		}

		@TestOnly
		public SpecItems(String connectorId, long initialTimestamp, SpecItemRepositoryIndex specItemRepositoryIndex,
						 SpecItemHistoryIndex historyIndex) {
			this.connectorId = connectorId;
			this.initialTimestamp = initialTimestamp;
			this.specItemRepositoryIndex = specItemRepositoryIndex;
			this.historyIndex = historyIndex;
		}

		@Override
		public void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypeMapping) {
			historyIndex.getDescriber().addFieldTypeMappings(fieldTypeMapping);
		}

		@Override
		public Set<MelnevoIssueId> getAllKnownIds() throws StorageException {
			return specItemRepositoryIndex.getKnownItems().stream()
					.map(externalId -> new MelnevoIssueId(connectorId, externalId))
					.collect(Collectors.toSet());
		}

		@Override
		public OptionalLong getLastChange() throws StorageException {
			return specItemRepositoryIndex.getLastChange();
		}

		/** Returns the current state of the spec item associated with id. */
		public Optional<SpecItem> getLastItem(MelnevoIssueId id) throws StorageException {
			// Long.MAX_VALUE as the point in time asks for the state after every stored change.
			return specItemRepositoryIndex.getSpecItemAt(id, Long.MAX_VALUE);
		}

		@Override
		public Collection<IPostTriggerAction.IChangeSynchronizerPostTriggerAction> updateWorkItemIndex(
				NavigableMap<Long, SupplierWithException<List<WorkItemChange<SpecItem>>, StorageException>> changesPerCommit)
				throws StorageException {
			// Filtering happens first. If every commit is dropped, nothing is stored and no
			// retriever is scheduled.
			changesPerCommit = handleTimestampsBeforeLastChange(changesPerCommit);

			if (changesPerCommit.isEmpty()) {
				return Collections.emptyList();
			}

			specItemRepositoryIndex.storeChanges(changesPerCommit);

			// Trigger the SpecItemChangeRetriever after the updater has been completed
			return List.of(new IPostTriggerAction.ScheduleChangeRetriever(
					TriggerId.ofChangeRetriever(SpecItemChangeRetriever.class, connectorId)));
		}

		/**
		 * To avoid rollbacks: Drops all changes before the minimum timestamp, which is the timestamp right after the last
		 * stored change, or the "initial-timestamp" if that is later.
		 */
		private NavigableMap<Long, SupplierWithException<List<WorkItemChange<SpecItem>>, StorageException>> handleTimestampsBeforeLastChange(
				NavigableMap<Long, SupplierWithException<List<WorkItemChange<SpecItem>>, StorageException>> changesPerCommit)
				throws StorageException {
			// Example: a last change of 1000 and an initial timestamp of 500 give a minimum of
			// 1001, so a commit at 1000 is dropped and a commit at 1001 is kept. With no stored
			// change, orElse(0) makes the minimum max(1, initialTimestamp).
			long minimumTimestamp = Math.max(getLastChange().orElse(0L) + 1, initialTimestamp);
			// headSet excludes its bound, so only timestamps strictly below the minimum are
			// collected here.
			Set<Long> illegalTimestamps = changesPerCommit.navigableKeySet().headSet(minimumTimestamp);
			if (illegalTimestamps.isEmpty()) {
				return changesPerCommit;
			}
			LOGGER.warn(
					"Got {} changes that happened before the minimum timestamp ({}). To avoid rollbacks, they will be ignored: {}",
					illegalTimestamps.size(), minimumTimestamp, illegalTimestamps);
			// tailMap includes its bound and is a view of the input, so the accepted commits are
			// copied into a separate TreeMap.
			return new TreeMap<>(changesPerCommit.tailMap(minimumTimestamp));
		}
	}

}
