package org.solmerio.engine.index.repository.history;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.index.code_clones.CloneChunkByHashIndex;
import org.solmerio.engine.index.code_clones.CloneChunkByPathIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryChangeIndexBase;
import org.solmerio.engine.index.repository.history.match.CloneBasedElementHistoryMatcher;
import org.solmerio.engine.index.repository.history.match.IElementHistoryMatcher;
import org.solmerio.engine.index.repository.history.match.NameBasedElementHistoryMatcher;
import org.solmerio.engine.index.repository.history.match.RepositoryBasedElementHistoryMatcher;
import com.melnevo.index.repository.history.match.name.PathByNameIndex;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Analysis step which populates an index of {@link ElementHistoryEntry
 * elements} annotated by their type of change in the current commit.
 * <p>
 * Note that although this should be a source update step, it has state that is
 * related to the current revision. Therefore we need to read some input from
 * the index, i.e. we update as soon as the {@link ProjectRepositoryChangeIndex}
 * has changed.
 */
public class ElementHistoryUpdater extends AnalysisStepBase {

	/** Logger instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ElementHistoryIndex elementHistoryIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathByNameIndex pathIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CloneChunkByPathIndex byPathIndexHead;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CloneChunkByPathIndex byPathIndexParent;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CloneChunkByHashIndex byHashIndexParent;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectRepositoryChangeIndex changeIndex;

	@DeltaSource(ProjectRepositoryChangeIndex.class)
	private KeyDelta changeDelta;

	/** List of available history matching heuristics. */
	private final List<IElementHistoryMatcher> matchers = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		List<RepositoryChangeEntry> changeEntries = getChangeEntries();
		// Without new, changed or deleted change entries nothing is written to the history index.
		if (changeEntries.isEmpty()) {
			return;
		}

		// prepare the different history matching heuristics
		matchers.add(new RepositoryBasedElementHistoryMatcher(changeIndex, changeDelta, getSchedulingCommit()));
		if (getSchedulingCommit() instanceof ParentedCommitDescriptor) {
			ParentedCommitDescriptor parentedCommit = (ParentedCommitDescriptor) getSchedulingCommit();

			// if parent commit is null, this is either the root commit or a
			// dummy commit inserted to detect changes.
			if (parentedCommit.getFirstParentCommit() != null) {
				matchers.add(
						new NameBasedElementHistoryMatcher(pathIndex, byPathIndexHead, byPathIndexParent, parentedCommit));
				matchers.add(new CloneBasedElementHistoryMatcher(byPathIndexHead, byHashIndexParent,
						parentedCommit));
			}
		}

		Set<String> addedPaths = new HashSet<>();
		Set<String> deletedPaths = new HashSet<>();
		PairList<String, ElementHistoryEntry> values = new PairList<>();

		extractAddedAndDeletedPaths(addedPaths, deletedPaths, changeEntries, values);
		applyHistoryMatchingHeuristics(addedPaths, deletedPaths, values);

		elementHistoryIndex.setValues(values);
	}

	/**
	 * Get repository change entries
	 */
	private List<RepositoryChangeEntry> getChangeEntries() throws StorageException {
		List<String> pathAndRevisions = RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta.getAddedOrChangedKeysAsStrings());
		pathAndRevisions.addAll(
				RepositoryChangeIndexBase.getPathAndRevisionsFromKeys(changeDelta.getDeletedKeysAsStrings()));
		// The result is taken to line up with changedPaths index by index, since lastEntries is
		// read by position below.
		return changeIndex.getEntries(pathAndRevisions, false);
	}

	/**
	 * Collect the paths of all changed elements and check for sanity of the
	 * change entries. A change is not sane if there were already entries of
	 * type ADD or EDIT before an ADD entry, or if there was no entry or a
	 * DELETE entry before a DELETE or EDIT entry.
	 */
	private void extractAddedAndDeletedPaths(Set<String> addedPaths, Set<String> deletedPaths,
			List<RepositoryChangeEntry> changeEntries, PairList<String, ElementHistoryEntry> values) throws StorageException {
		List<String> changedPaths = CollectionUtils.map(changeEntries, entry -> entry.getRepositoryPath().toString());
		// Holds the previous history entry per changed path, null for a path never seen before.
		List<ElementHistoryEntry> lastEntries = elementHistoryIndex.getValues(changedPaths);

		// Merge commits may legitimately produce any sequence of change types, so all warnings
		// below are suppressed for them.
		boolean mergeCommit = isMergeCommit(getSchedulingCommit());

		for (int i = 0; i < changeEntries.size(); i++) {
			RepositoryChangeEntry changeEntry = changeEntries.get(i);
			String path = changeEntry.getRepositoryPath().toString();
			ElementHistoryEntry historyEntry = lastEntries.get(i);

			EElementHistoryChangeType lastChange = null;
			if (historyEntry != null) {
				lastChange = historyEntry.getChangeType();
			}
			ERepositoryChangeType change = changeEntry.getChangeType();

			switch (change) {
			case ADD:
				// Merge commits can be ADDs after other change types, so we do not warn there.
				if (!mergeCommit && (EElementHistoryChangeType.ADD == lastChange || EElementHistoryChangeType.EDIT == lastChange)) {
					logUnexpectedChangeTypeError(Level.WARN, path, lastChange, change);
				}
				// Added paths are not written yet; the matchers may turn them into richer entries
				// first.
				addedPaths.add(path);
				break;
			case DELETE:
				if (!mergeCommit && (lastChange == null || lastChange == EElementHistoryChangeType.DELETE)) {
					logUnexpectedChangeTypeError(Level.ERROR, path, lastChange, change);
				}
				deletedPaths.add(path);
				break;
			case EDIT:
				values.add(path, new ElementHistoryEntry(EElementHistoryChangeType.EDIT, getSchedulingCommit(),
						changeEntry.getChangeEntryOrigin()));
				if (!mergeCommit && (lastChange == null || lastChange == EElementHistoryChangeType.DELETE)) {
					logUnexpectedChangeTypeError(Level.ERROR, path, lastChange, change);
				}
				values.add(path, new ElementHistoryEntry(EElementHistoryChangeType.EDIT, getSchedulingCommit(),
						changeEntry.getChangeEntryOrigin()));
				break;
			default:
				// Any other change type ends the whole step with an AssertionError.
				throw new AssertionError("RepositoryChangeEntry should not contain ORIGIN_CHANGE entries!");
			}
		}
	}

	/**
	 * Return <code>true</code> when a commit is a merge commit, i.e. it has
	 * more than one parent or its only parent is on a different branch.
	 */
	private static boolean isMergeCommit(CommitDescriptor commit) {
		if (commit instanceof ParentedCommitDescriptor) {
			ParentedCommitDescriptor parentedCommitDescriptor = (ParentedCommitDescriptor) commit;
			// Two or more parents always count as a merge.
			if (parentedCommitDescriptor.getParentCommits().size() > 1) {
				return true;
			}
			if (!parentedCommitDescriptor.getParentCommits().isEmpty()) {
				// A single parent on another branch counts as a merge; no parents counts as a
				// normal commit.
				return !commit.getBranchName().equals(parentedCommitDescriptor.getParentCommits().get(0).getBranchName());
			}
		}
		return false;
	}

	/**
	 * Error message for unexpected change type
	 */
	private static void logUnexpectedChangeTypeError(Level level, String path, EElementHistoryChangeType lastChangeType,
			ERepositoryChangeType changeType) {
		String message;
		if (lastChangeType != null) {
			message = "Obtained " + changeType + " after " + lastChangeType + " for ";
		} else {
			message = "Obtained " + changeType + " for previously unseen path ";
		}
		// The message points to overlapping repository connectors as a place to look when
		// histories conflict.
		LOGGER.log(level, message + path + ". Check for potential overlap of repository connectors");
	}

	/**
	 * Executes all registered history matching heuristics one by one. Added
	 * and deleted paths which were not matched by any heuristic are added as
	 * plain ADD or DELETE entries.
	 */
	private void applyHistoryMatchingHeuristics(Set<String> addedPaths, Set<String> deletedPaths,
			PairList<String, ElementHistoryEntry> values) throws StorageException {
		for (IElementHistoryMatcher matcher : matchers) {
			// Each matcher only sees the added paths that earlier matchers left unclaimed.
			Map<String, ElementHistoryEntry> result = matcher.match(addedPaths, deletedPaths);

			// all paths found by this heuristic are removed from the
			// lifecycle-unknown paths for subsequent heuristics
			for (Map.Entry<String, ElementHistoryEntry> entry : result.entrySet()) {
				values.add(entry.getKey(), entry.getValue());
				// Matched paths are removed only from addedPaths; deletedPaths keeps all deleted
				// paths for later matchers and for the DELETE entries below.
				addedPaths.remove(entry.getKey());
			}
		}

		// Added paths that no heuristic matched are written as plain ADD entries of the scheduling
		// commit.
		for (String added : addedPaths) {
			values.add(added, new ElementHistoryEntry(EElementHistoryChangeType.ADD, getSchedulingCommit(), null));
		}
		// Every deleted path gets a plain DELETE entry.
		for (String deleted : deletedPaths) {
			values.add(deleted, new ElementHistoryEntry(EElementHistoryChangeType.DELETE, getSchedulingCommit(), null));
		}
	}
}
