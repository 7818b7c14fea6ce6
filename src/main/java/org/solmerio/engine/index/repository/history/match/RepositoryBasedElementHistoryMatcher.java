package org.solmerio.engine.index.repository.history.match;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryChangeIndexBase;
import com.melnevo.index.repository.history.ElementHistoryEntry;

/**
 * Takes the origins of added elements from the repository: a change entry that names an origin path marks a move
 * (if the origin was deleted in the commit) or copy.
 */
public class RepositoryBasedElementHistoryMatcher implements IElementHistoryMatcher {

	/** The repository changes. */
	private final ProjectRepositoryChangeIndex changeIndex;

	/** The changes of the commit in {@link #changeIndex}. */
	private final KeyDelta changeDelta;

	/** The commit. */
	private final CommitDescriptor commit;

	/** Constructor. */
	public RepositoryBasedElementHistoryMatcher(ProjectRepositoryChangeIndex changeIndex, KeyDelta changeDelta,
			CommitDescriptor commit) {
		this.changeIndex = changeIndex;
		this.changeDelta = changeDelta;
		this.commit = commit;
	}

	@Override
	public Map<String, ElementHistoryEntry> match(Set<String> addedPaths, Set<String> deletedPaths)
			throws StorageException {
		Map<String, ElementHistoryEntry> result = new HashMap<>();
		for (RepositoryChangeEntry entry : changeIndex.getEntries(RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta.getAddedOrChangedKeysAsStrings()), true)) {
			String path = entry.getRepositoryPath().toString();
			if (!addedPaths.contains(path) || entry.getOriginPath() == null) {
				continue;
			}
			CommitDescriptor originCommit = entry.getOriginCommit();
			if (originCommit == null) {
				originCommit = getParentCommit();
			}
			result.put(path, IElementHistoryMatcher.createOriginChangeEntry(entry.getOriginPath().toString(),
					originCommit, commit, deletedPaths, entry.getChangeEntryOrigin()));
		}
		return result;
	}

	/** Returns the first parent of the commit, or the commit itself if it has none. */
	private CommitDescriptor getParentCommit() {
		if (commit instanceof ParentedCommitDescriptor parented && parented.getFirstParentCommit() != null) {
			return parented.getFirstParentCommit();
		}
		return commit;
	}
}
