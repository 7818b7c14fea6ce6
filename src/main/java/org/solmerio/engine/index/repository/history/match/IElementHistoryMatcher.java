package org.solmerio.engine.index.repository.history.match;

import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.EChangeEntryOrigin;

/**
 * A heuristic that finds the origin of elements added in a commit, i.e. the element they were moved or copied from.
 */
public interface IElementHistoryMatcher {

	/**
	 * Returns the history entries (moves or copies) of the added paths whose origin the heuristic found, by added
	 * path. Added paths it finds no origin for are left out.
	 *
	 * @param addedPaths
	 *            the paths added in the commit (not yet matched by other heuristics)
	 * @param deletedPaths
	 *            the paths deleted in the commit; an added path stemming from one of them was moved, otherwise copied
	 */
	Map<String, ElementHistoryEntry> match(Set<String> addedPaths, Set<String> deletedPaths) throws StorageException;

	/** Creates the entry of a move (if the origin path was deleted) or copy of an element. */
	static ElementHistoryEntry createOriginChangeEntry(String originPath, CommitDescriptor originCommit,
			CommitDescriptor commit, Set<String> deletedPaths, @Nullable EChangeEntryOrigin changeEntryOrigin) {
		EElementHistoryChangeType changeType = EElementHistoryChangeType.COPY;
		if (deletedPaths.contains(originPath)) {
			changeType = EElementHistoryChangeType.MOVE;
		}
		return new ElementHistoryEntry(originPath, originCommit, commit, changeType, changeEntryOrigin);
	}
}
