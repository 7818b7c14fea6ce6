package org.solmerio.engine.service.repository;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Static helpers shared by the last-change lookups; they take the storage system and logger as
 * arguments and hold no state.
 */
public class ElementLastChangeServiceUtils {

	/**
	 * @param uniformPath The uniform path of the element whose last change is to be
	 *                    searched for.
	 * @param endCommit   The latest commit that may considered as the last change.
	 * @param      excludeExternalUploads If true, the last change is the last change
	 *                                    earlier than the endCommit that is attached
	 *                                    to a SolmeRio repository log.
	 * @return The log entry for a search last commit, or empty.
	 */
	public static Optional<RepositoryLogEntry> findLastChangeForElement(String uniformPath, CommitDescriptor endCommit,
			boolean excludeExternalUploads, SchemaAwareStorageSystem projectStorageSystem, Logger logger)
			throws StorageException {

		// Reads element history as seen at the end commit's branch and timestamp, so later changes
		// are invisible.
		ElementHistoryIndex elementHistoryIndex = projectStorageSystem.openProjectIndex(ElementHistoryIndex.class,
				HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp()));
		ElementHistoryEntry lastEntry = elementHistoryIndex.getValue(uniformPath);

		// A null entry means there is no history for the path up to the end commit.
		if (lastEntry == null) {
			// the file was not changed up to the given timestamp
			return Optional.empty();
		}

		// The log index is opened without a history option, unlike the element history index
		// above.
		RepositoryLogIndex repoLogIndex = projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		RepositoryLogEntry result = repoLogIndex.getEntry(lastEntry.getCommit());

		// A history entry whose commit has no log entry yields empty, with no logging on this
		// path.
		if (result == null) {
			return Optional.empty();
		}

		// The identifier string must match the one tested in findCodeCommitInRawStore, or uploads
		// would not be skipped.
		if (excludeExternalUploads && result.getRepositoryIdentifier().equals("external analysis")) {
			// Falls back to walking the full history, because the indexed latest entry is an
			// external upload.
			return findCodeCommitInRawStore(uniformPath, endCommit, repoLogIndex, projectStorageSystem, logger);
		}

		return Optional.of(result);
	}

	/**
	 * @param uniformPath The uniform path of the element whose last change is to be
	 *                    searched for.
	 * @param endCommit   The latest commit that may considered as the last change.
	 * @return The log entry for a search last commit.
	 */
	public static Optional<RepositoryLogEntry> findLastChangeForElementExcludingExternalUploads(String uniformPath,
			CommitDescriptor endCommit, RepositoryLogIndex repoLogIndex, SchemaAwareStorageSystem projectStorageSystem,
			Logger logger) throws StorageException {

		return findCodeCommitInRawStore(uniformPath, endCommit, repoLogIndex, projectStorageSystem, logger);
	}

	/**
	 * {@link ElementHistoryIndex} is populated with non-code commits. The only external
	 * uploads we can identify are those with the "external analysis" repository
	 * identifier though, which leads to a more or less viable access to only code commits.
	 */
	private static Optional<RepositoryLogEntry> findCodeCommitInRawStore(String uniformPath, CommitDescriptor endCommit,
			RepositoryLogIndex repoLogIndex, SchemaAwareStorageSystem projectStorageSystem, Logger logger)
			throws StorageException {

		// The raw store is opened so that every historic entry can be read, not just the latest
		// one visible at a timestamp.
		IStore rawElementHistoryStore = projectStorageSystem.openStoreChecked("elementhistory",
				ElementHistoryIndex.class, projectStorageSystem, true, null);
		SchemaEntry schemaEntry = projectStorageSystem.getSchema().getEntry("elementhistory");

		// Collects the path's history up to the end commit; the order of this list decides which
		// code commit is returned first.
		List<ElementHistoryEntry> elementHistoryList = HistoryUtils.getEntryHistory(uniformPath, endCommit, 0,
				projectStorageSystem.<CommitDescriptorIndex> openProjectIndex(CommitDescriptorIndex.class, null),
				rawElementHistoryStore, schemaEntry);

		List<CommitDescriptor> commits = elementHistoryList.stream().map(CommitAssociatedObjectBase::getCommit)
				.collect(Collectors.toList());

		// Fetched in one batch; the loop assumes the result lines up with commits by index and has
		// the same size.
		List<RepositoryLogEntry> logEntries = repoLogIndex.getEntries(commits);

		for (int i = 0; i < commits.size(); i++) {
			if (logEntries.get(i) == null) {
				// A missing log entry is logged and skipped rather than ending the search.
				logger.error("No repository log entry found for commit " + commits.get(i));
			} else if (!"external analysis".equals(logEntries.get(i).getRepositoryIdentifier())) {
				return Optional.of(logEntries.get(i));
			}
		}

		// Reached when the history is empty or holds only external uploads or commits without a
		// log entry.
		logger.error("Did not find last change for " + uniformPath);

		return Optional.empty();
	}

}
