/*
 * Turns the work item changes recorded for one scheduled commit into repository change entries and
 * writes them into several indexes, all inside one locked access to the commit tree.
 * executeChangePersister runs persistSpecItemChanges under computeLocked. That method marks the
 * scheduling commit's node processed and maps the node back to its original timestamp. It then
 * fetches the work item changes for that timestamp, converts them to RepositoryChangeEntry
 * objects, and feeds the same list to the spec item change, project change, log and log file
 * indexes. After that it records the commit as a code commit. Only after these index writes does
 * it extract schedulable commits and persist the tree, returning post-trigger actions tagged with
 * this class and connectorId.
 */
package com.melnevo.index.issues;

import static org.solmerio.engine.index.core.annotations.EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY;
import static org.solmerio.engine.index.core.annotations.EIndexAccessMode.READ_ONLY;
import static org.solmerio.engine.index.core.annotations.EIndexAccessMode.READ_WRITE;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.committree.CommitSchedulingResult;
import com.melnevo.core.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import com.melnevo.index.repository.FirstCodeCommitIndex;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.requirements_tracing.index.SpecItemChangesIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemRepositoryIndex;
import com.melnevo.index.requirements_tracing.index.WorkItemChange;
import com.melnevo.index.requirements_tracing.index.WorkItemDeletion;
import com.melnevo.index.requirements_tracing.index.WorkItemUpdate;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;

/** Persists changes to work items in the repository. */
@NullMarked
public class SpecItemChangePersister extends ChangePersisterAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Name of the step parameter injected into connectorId, which also tags trigger ids, log
	 * entries and the merged commit tree.
	 */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	@SuppressWarnings("unused")
	@IndexAccess.Dynamic(READ_ONLY)
	private SpecItemRepositoryIndex specItemRepositoryIndex;

	@SuppressWarnings("unused")
	@IndexAccess.Dynamic(READ_WRITE)
	private SpecItemChangesIndex changesIndex;

	/**
	 * Declared for previous-revision read-only access; the ADD/EDIT decision and the path lookup
	 * for deletions both read items from it.
	 */
	@SuppressWarnings("unused")
	@IndexAccess(PREVIOUS_REVISION_READ_ONLY)
	private SpecItemIndex specItemIndex;

	@IndexAccess(READ_WRITE)
	protected ProjectRepositoryChangeIndex projectRepositoryChangeIndex;

	@IndexAccess.Dynamic(READ_WRITE)
	protected CommitTreeIndex commitTreeIndex;

	@IndexAccess(READ_WRITE)
	protected RepositoryLogIndex repositoryLogIndex;

	@IndexAccess(READ_WRITE)
	protected RepositoryLogFileIndex repositoryLogFileIndex;

	@IndexAccess(READ_WRITE)
	private FirstCodeCommitIndex firstCodeCommitIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	@StepParameter(CONNECTOR_ID_PARAMETER)
	protected String connectorId;

	@Override
	protected Collection<? extends IPostTriggerAction.IChangePersisterPostTriggerAction> executeChangePersister() throws Exception {
		// The whole persist runs as the computation of computeLocked, so loading, updating and
		// persisting the tree all happen within one locked access.
		return commitTreeIndex.computeLocked(this::persistSpecItemChanges);
	}

	private List<IPostTriggerAction.IChangePersisterPostTriggerAction> persistSpecItemChanges(
			CommitTreeIndex.LockedCommitTreeAccess commitTreeAccess) throws Exception {
		CommitTree commitTree = updateCommitTree(commitTreeAccess.loadTree());
		// The scheduling commit carries the branch and adjusted timestamp; the node found by them
		// supplies the original timestamp, which is what the repository index is queried with.
		long originalTimestamp = commitTree.getNodeByBranchAndAdjustedTimestamp(getSchedulingCommit().getBranchName(),
				getSchedulingCommit().getTimestamp()).getOriginalTimestamp();
		List<WorkItemChange<SpecItem>> workItemChanges = specItemRepositoryIndex.getChanges(originalTimestamp);
		List<RepositoryChangeEntry> changes = updateSpecItemChangesIndex(workItemChanges);
		updateRepositoryChangeIndex(changes, commitTree);
		// The author is taken from the raw work item changes, so it still counts deletions that
		// buildRepositoryChangeEntry later drops.
		updateRepositoryLogIndex(changes, extractAuthor(workItemChanges));
		updateRepositoryLogFileIndex(changes);
		updateFirstCodeCommitIndex();
		// Schedulable commits are extracted only after this node was marked processed at the start
		// and the indexes were written; the tree is persisted last.
		CommitSchedulingResult schedulingResult = commitTree.extractAndUpdateSchedulableCommits();
		commitTreeAccess.persist(commitTree);
		return schedulingResult.changePersisterPostTriggerActions(TriggerId.ofChangePersister(getClass(), connectorId));
	}

	/**
	 * Tries to determine the authors of a set of changes. If only one author can be determined, that is returned,
	 * otherwise the default repository author, Melnevo.
	 */
	@VisibleForTesting
	static String extractAuthor(List<WorkItemChange<SpecItem>> workItemChanges) {
		// Empty optionals and blank names are discarded before counting distinct authors: ["a",
		// "a", empty, " "] gives {"a"} and returns "a"; ["a", "b"] or an empty list gives size 2
		// or 0 and falls back to "Melnevo".
		Set<String> authors = workItemChanges.stream().map(WorkItemChange::getAuthor).flatMap(Optional::stream)
				.filter(author -> !author.isBlank()).collect(Collectors.toSet());
		if (authors.size() != 1) {
			// If we cannot find a single author, use Melnevo as the repository author
			return "Melnevo";
		}
		return authors.iterator().next();
	}

	/**
	 * Updates the {@link SpecItemChangesIndex} with the given {@link WorkItemChange}.
	 *
	 * @return A List containing a {@link RepositoryChangeEntry} for each {@link WorkItemChange} in the
	 * workItemChanges that could be resolved.
	 */
	private List<RepositoryChangeEntry> updateSpecItemChangesIndex(List<WorkItemChange<SpecItem>> workItemChanges)
			throws StorageException {
		List<RepositoryChangeEntry> changes = buildRepositoryChangeEntries(workItemChanges);

		// The returned list is the one later handed to the project change, log and log file
		// indexes, so all of them see exactly the same entries.
		changesIndex.addChangedFiles(changes);
		return changes;
	}

	private void updateFirstCodeCommitIndex() throws StorageException {
		// Runs on every persist, even when no changes were resolved, so the scheduling commit is
		// always recorded as a code commit.
		firstCodeCommitIndex.insertCodeCommit(getSchedulingCommit());
	}

	private void updateRepositoryLogFileIndex(List<RepositoryChangeEntry> changes) throws StorageException {
		repositoryLogFileIndex.insertEntries(CollectionUtils.map(changes, this::toRepositoryLogFileEntry));
	}

	private RepositoryLogFileEntry toRepositoryLogFileEntry(RepositoryChangeEntry change) {
		// Every log file entry is attributed to the scheduling commit as a CODE_COMMIT with ISSUES
		// result type, flagged deleted only for DELETE changes.
		return new RepositoryLogFileEntry(getSchedulingCommit(), change.getRepositoryPath(), ECommitType.CODE_COMMIT,
				EExternalAnalysisResultType.ISSUES, isDeletion(change));
	}

	private static boolean isDeletion(RepositoryChangeEntry change) {
		return change.getChangeType() == ERepositoryChangeType.DELETE;
	}

	private void updateRepositoryLogIndex(List<RepositoryChangeEntry> changes, String author) throws StorageException {
		repositoryLogIndex.setEntry(buildRepositoryLogEntry(changes, author));
	}

	/** Updates the {@link ProjectRepositoryChangeIndex} with {@link RepositoryChangeEntry}s for the workItemChanges. */
	private void updateRepositoryChangeIndex(List<RepositoryChangeEntry> changes, CommitTree commitTree)
			throws StorageException {
		projectRepositoryChangeIndex.addChangedFiles(changes);
		// Files are added first, then the tree is merged using the default branch name from the
		// meta index and this connector id.
		projectRepositoryChangeIndex.mergeCommitTree(commitTree, projectMetaIndex.getDefaultBranchName(), connectorId);
	}

	private CommitTree updateCommitTree(CommitTree commitTree) {
		CommitDescriptor schedulingCommit = getSchedulingCommit();
		// Mutates the node inside the loaded tree and returns that same tree, so the later lookup
		// and the final persist see the processed flag.
		commitTree.getNodeByBranchAndAdjustedTimestamp(schedulingCommit.getBranchName(),
				schedulingCommit.getTimestamp()).setProcessed();
		return commitTree;
	}

	private RepositoryLogEntry buildRepositoryLogEntry(List<RepositoryChangeEntry> changes, String author) {
		// Counts per change type, e.g. ADD, EDIT, EDIT, DELETE gives added 1, changed 2, deleted
		// 1; any other type throws and aborts the persist before the tree is saved.
		int added = 0, deleted = 0, changed = 0;
		for (RepositoryChangeEntry change : changes) {
			switch (change.getChangeType()) {
				case ADD -> added++;
				case DELETE -> deleted++;
				case EDIT -> changed++;
				default ->
						throw new UnsupportedOperationException("Unsupported change type: %s".formatted(change.getChangeType()));
			}
		}

		// The log entry's revision is the scheduling commit's timestamp as a decimal string, with
		// a fixed message and CODE_COMMIT type.
		return new RepositoryLogEntry(String.valueOf(getSchedulingCommit().getTimestamp()), getSchedulingCommit(),
				"Work Item update", author, added, changed, deleted, connectorId, ECommitType.CODE_COMMIT);
	}

	private List<RepositoryChangeEntry> buildRepositoryChangeEntries(List<WorkItemChange<SpecItem>> workItemChanges)
			throws StorageException {
		List<RepositoryChangeEntry> changes = new ArrayList<>(workItemChanges.size());
		for (WorkItemChange<SpecItem> workItemChange : workItemChanges) {
			buildRepositoryChangeEntry(workItemChange).ifPresent(changes::add);
		}
		return changes;
	}

	private Optional<RepositoryChangeEntry> buildRepositoryChangeEntry(WorkItemChange<SpecItem> workItemChange)
			throws StorageException {
		String revision;
		ERepositoryChangeType changeType;
		UniformPath path;
		// Each case assigns revision, changeType and path; a deletion whose item cannot be found
		// returns early instead.
		switch (workItemChange) {
			case WorkItemUpdate<SpecItem> update -> {
				MelnevoIssue updatedItem = update.getUpdatedItem();
				// For updates, the revision is the item's updated value and the path comes from
				// the updated item itself.
				revision = String.valueOf(updatedItem.getUpdated());
				changeType = determineRepositoryChangeType(updatedItem);
				path = updatedItem.getUniformPath();
			}
			case WorkItemDeletion<SpecItem> deletion -> {
				revision = String.valueOf(deletion.getDeletionTimestamp());
				changeType = ERepositoryChangeType.DELETE;
				// A deletion carries only the item id, so the path must come from the
				// previous-revision index; if the item is absent there, a warning is logged and
				// the change is left out of every index.
				SpecItem previousIssue = specItemIndex.getIssue(deletion.getWorkItemId());
				if (previousIssue == null) {
					LOGGER.atWarn().log("Cannot delete not present issue {} at {}", deletion.getWorkItemId(), getSchedulingCommit());
					return Optional.empty();
				}
				path = previousIssue.getUniformPath();
			}
		}
		return Optional.of(new RepositoryChangeEntry(
				path,
				revision, changeType, getSchedulingCommit(),
				EChangeEntryOrigin.ISSUE_UPDATE
		));
	}

	private ERepositoryChangeType determineRepositoryChangeType(MelnevoIssue item)
			throws StorageException {
		ERepositoryChangeType changeType = ERepositoryChangeType.ADD;
		// An item already present in the previous-revision index counts as EDIT; otherwise it is a
		// first appearance and stays ADD.
		if (specItemIndex.getIssue(item.getId()) != null) {
			changeType = ERepositoryChangeType.EDIT;
		}
		return changeType;
	}
}
