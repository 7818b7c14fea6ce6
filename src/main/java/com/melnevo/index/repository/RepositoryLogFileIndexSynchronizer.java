/*
 * Converts the changed entries that the base class's execute loads from the project change index
 * into file log entries, and inserts them into the log file index in one batch.
 */
package com.melnevo.index.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Writes a {@link RepositoryLogFileEntry} into the {@link RepositoryLogFileIndex} for each changed file of a code
 * commit.
 */
public class RepositoryLogFileIndexSynchronizer extends ProjectRepositoryChangesProcessorBase {

	/** The index written. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryLogFileIndex logFileIndex;

	@Override
	protected void processChangedEntries(List<RepositoryChangeEntry> entries) throws StorageException {
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>(entries.size());
		for (RepositoryChangeEntry entry : entries) {
			// Only DELETE changes set the deleted flag; every other change type yields an
			// undeleted code-commit entry.
			logFileEntries.add(new RepositoryLogFileEntry(entry.getCommit(), entry.getRepositoryPath(),
					ECommitType.CODE_COMMIT, null, entry.getChangeType() == ERepositoryChangeType.DELETE));
		}
		// Also reached with an empty list when the delta holds only the empty-changes marker path.
		logFileIndex.insertEntries(logFileEntries);
	}
}
