/*
 * Reads the keys of repository changes that the delta reports as added or changed for this commit,
 * loads their change entries from the change index, and hands two path lists to
 * PathByNameIndex.update. Deletions only go to the removed list. Every other change adds its path,
 * and a move whose origin is known also removes that origin. Paths that end up in both lists are
 * kept as added only.
 */
package com.melnevo.index.repository.history.match.name;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryChangeIndexBase;

/**
 * Keeps the {@link PathByNameIndex} up to date with the repository changes of each commit: deleted elements and the
 * origins of moved elements leave it, all other changed elements enter it.
 */
public class PathByNameIndexUpdater extends ChangeProcessorAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PathByNameIndex pathByNameIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectRepositoryChangeIndex changeIndex;

	@DeltaSource(ProjectRepositoryChangeIndex.class)
	private KeyDelta changeDelta;

	@Override
	public void execute() throws StorageException {
		List<String> pathAndRevisions = RepositoryChangeIndexBase
				.getPathAndRevisionsFromKeys(changeDelta.getAddedOrChangedKeysAsStrings());
		// An empty delta ends the step here, which skips the storage reads and writes that update
		// would still make for empty lists.
		if (pathAndRevisions.isEmpty()) {
			return;
		}
		List<String> addedPaths = new ArrayList<>();
		List<String> removedPaths = new ArrayList<>();
		for (RepositoryChangeEntry entry : changeIndex.getEntries(pathAndRevisions, true)) {
			String path = entry.getRepositoryPath().toString();
			if (entry.getChangeType() == ERepositoryChangeType.DELETE) {
				removedPaths.add(path);
				continue;
			}
			addedPaths.add(path);
			// A move without an origin path only adds its new path.
			if (entry.getChangeType() == ERepositoryChangeType.MOVE && entry.getOriginPath() != null) {
				removedPaths.add(entry.getOriginPath().toString());
			}
		}
		// Example: with A moved to B and C moved to A, the added list is [B, A] and the removed
		// list is [A, C], so removed becomes [C]. A then stays listed under its name.
		removedPaths.removeAll(addedPaths);
		pathByNameIndex.update(addedPaths, removedPaths);
	}
}
