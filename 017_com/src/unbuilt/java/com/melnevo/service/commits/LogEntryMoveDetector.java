package com.melnevo.service.commits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.index.repository.RepositoryLogFileUtils;
import com.melnevo.service.user.UserResolvedRepositoryLogEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class LogEntryMoveDetector {

	/**
	 * Given the input log entries, looks at the commits contained in the log entries and detects where files were
	 * moved or copied in those commits using the {@link RepositoryLogFileIndex}. Corrects the numbers of added and
	 * deleted files accordingly; adds the number of copied and moved files.
	 */
	public static List<UserResolvedRepositoryLogEntry> detectCopiedOrMovedFiles(
			List<UserResolvedRepositoryLogEntry> inputEntries, CommitResolvingStorageSystem projectStorageSystem)
			throws StorageException {
		// The result keeps the order of inputEntries and holds exactly one entry for each input
		// entry.
		List<UserResolvedRepositoryLogEntry> result = new ArrayList<>();

		List<CommitDescriptor> allCommits = CollectionUtils.map(inputEntries, CommitAssociatedObjectBase::getCommit);

		RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(projectStorageSystem);

		// All commits are fetched in a single index query and grouped by commit, so the loop below
		// needs no further index call per commit.
		Map<CommitDescriptor, List<RepositoryLogFileEntry>> commitToLogFileEntriesMap = logFileIndex
				.getEntriesByCommits(allCommits).stream()
				.collect(Collectors.groupingBy(CommitAssociatedObjectBase::getCommit));

		for (UserResolvedRepositoryLogEntry simpleLogEntry : inputEntries) {
			CommitDescriptor logEntryCommit = simpleLogEntry.getCommit();
			// The map only holds commits for which the log file index returned entries. A missing
			// key leaves the input entry unchanged instead of dropping it.
			List<RepositoryLogFileEntry> logEntriesForCommit = commitToLogFileEntriesMap.get(logEntryCommit);
			if (logEntriesForCommit == null) {
				// repository does not support LogFileIndex or is still being indexed
				result.add(simpleLogEntry);
				continue;
			}

			/*
			 * We open the ElementHistoryIndex in order to obtain history information invaluable for inferring move
			 * operations. But note that this does not guarantee that we do not miss some move operation; the element
			 * history index contains only history for files that matter for uniformization, namely only for code files.
			 */
			ElementHistoryIndex historyIndex = projectStorageSystem.openProjectIndex(ElementHistoryIndex.class,
					HistoryAccessOption.readTimestamp(logEntryCommit.getBranchName(), logEntryCommit.getTimestamp()));

			List<RepositoryLogFileHistoryEntry> logFileEntriesForCommit = RepositoryLogFileUtils
					.augmentWithHistoryInformation(logEntriesForCommit, historyIndex);

			result.add(detectCopiesOrMovesForSingleCommit(simpleLogEntry, logFileEntriesForCommit));
		}
		return result;
	}

	/**
	 * Return copy of the overall commit log entry having corrected added, deleted, copied and moved file counts.
	 */
	private static UserResolvedRepositoryLogEntry detectCopiesOrMovesForSingleCommit(
			UserResolvedRepositoryLogEntry singleCommitEntry,
			List<RepositoryLogFileHistoryEntry> logFileEntriesForCommit) {
		SingleLogEntryMoveInfo singleFileMoveInfo = goThroughFileHistory(logFileEntriesForCommit);

		// ORIGIN_CHANGE is counted with MOVE, but goThroughFileHistory only ever assigns MOVE or
		// COPY, so that member of the set never matches.
		int movedFiles = countFilesWithTypes(singleFileMoveInfo,
				CollectionUtils.asHashSet(ERepositoryChangeType.MOVE, ERepositoryChangeType.ORIGIN_CHANGE));

		int copiedFiles = countFilesWithTypes(singleFileMoveInfo,
				CollectionUtils.asHashSet(ERepositoryChangeType.COPY));

		// Every moved or copied file also shows up as an added file, so both counts are
		// subtracted. For example, 5 added, 3 deleted, 2 moved and 1 copied gives 2 added and 1
		// deleted. The result can turn negative if the input counts were lower than the detected
		// moves.
		int correctedNumAddedFiles = singleCommitEntry.getNumAddedFiles() - movedFiles - copiedFiles;
		// Only moves take a file away from its old path; a copy leaves the original in place, so
		// copies are not subtracted from deletions.
		int correctedNumDeletedFiles = singleCommitEntry.getNumDeletedFiles() - movedFiles;

		return new UserResolvedRepositoryLogEntry(singleCommitEntry.getResolvedAuthor(), singleCommitEntry.getRevision(),
				singleCommitEntry.getCommit(), singleCommitEntry.getMessage(), singleCommitEntry.getAuthor(),
				singleCommitEntry.getEmail(), correctedNumAddedFiles, singleCommitEntry.getNumChangedFiles(),
				correctedNumDeletedFiles, movedFiles, copiedFiles, singleCommitEntry.getRepositoryIdentifier(),
				singleCommitEntry.getCommitTypes());
	}

	/** Counts the number of files with the desired type of change which were detected in a single commit. */
	private static int countFilesWithTypes(SingleLogEntryMoveInfo singleFileMoveInfo,
			Set<ERepositoryChangeType> changeTypes) {
		int count = 0;
		for (RepositoryLogFileHistoryEntry entryWithNewChangeType : singleFileMoveInfo.logEntryWithNewChangeType
				.keySet()) {
			// Ignored entries are skipped even when they carry a new change type, so an
			// origin-change entry that points at its own path is never counted.
			if (singleFileMoveInfo.entriesToIgnore.contains(entryWithNewChangeType)) {
				continue;
			}
			ERepositoryChangeType newChangeType = singleFileMoveInfo.logEntryWithNewChangeType
					.get(entryWithNewChangeType);
			if (changeTypes.contains(newChangeType)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * We go through the file history of a single commit and for every file, recognize whether it was created in a move
	 * operation <br>
	 * and whether it is just phantom copy of a file that was already moved and should hence not be counted separately.
	 * <p>
	 * This is all determined based on local information and may not be correct as some files may be moved in separate
	 * commits. For example consider this sequence of operations: trunk/.../fileA.ext -> sandbox/.../fileA.ext
	 * sandbox/.../fileA.ext -> trunk/.../fileB.ext <br>
	 * For this sandbox file copy to be registered as an actual move, we need to traverse the history of the fileA
	 * further. We do not traverse the history and rely on local information only.
	 */
	private static SingleLogEntryMoveInfo goThroughFileHistory(List<RepositoryLogFileHistoryEntry> historyEntries) {
		Map<RepositoryLogFileHistoryEntry, ERepositoryChangeType> logEntryWithNewChangeType = new HashMap<>();
		Map<String, RepositoryLogFileHistoryEntry> entriesByPath = new HashMap<>();

		// If several entries share a uniform path, the later one in the list replaces the earlier
		// one here, so only the last entry for a path is matched as a move origin.
		historyEntries
				.forEach(logFileEntry -> entriesByPath.put(logFileEntry.getUniformPath(), logFileEntry));

		Set<RepositoryLogFileHistoryEntry> entriesToIgnore = new HashSet<>();

		historyEntries.forEach(historyEntry -> {
			if (historyEntry.getOriginPath() == null) {
				return;
			}

			// An entry in this case still falls through to the lookup below and is recorded as
			// COPY or MOVE, but the ignore set keeps it out of every count.
			if (historyEntry.getOriginPath().equals(historyEntry.getUniformPath()) &&
					historyEntry.getChangeType() == ERepositoryChangeType.ORIGIN_CHANGE) {
				/*
				 * For SVN, this signalizes that we used to copy the file from somewhere, but it was lost in the commit.
				 * We can ignore this case.
				 */
				entriesToIgnore.add(historyEntry);
			}

			// A DELETE entry at the origin path in the same commit means the file was moved rather
			// than copied. The DELETE entry goes into the ignore set so the old path is not
			// treated as a separate change.
			RepositoryLogFileHistoryEntry sameFileWithPreviousPath = entriesByPath.get(historyEntry.getOriginPath());
			if (sameFileWithPreviousPath != null &&
					sameFileWithPreviousPath.getChangeType() == ERepositoryChangeType.DELETE) {
				entriesToIgnore.add(sameFileWithPreviousPath);
				logEntryWithNewChangeType.put(historyEntry, ERepositoryChangeType.MOVE);
			} else {
				/*
				 * If we move a file to a different location in SVN, additionally to MOVE change type, the old file is
				 * listed with change type DELETE. Since we do not expect a file deletion in this commit (that is,
				 * without moving, we can ignore the file deletion. In the UserResolvedLogEntry, the file is nevertheless
				 * counted as deleted. Which may actually become correct if this file is modified later and we open the
				 * file history of the old file.
				 */
				logEntryWithNewChangeType.put(historyEntry, ERepositoryChangeType.COPY);
			}
		});

		return new SingleLogEntryMoveInfo(entriesToIgnore, logEntryWithNewChangeType);
	}

	/**
	 * Holds the result of one commit's analysis: the entries to leave out of the counts, and the
	 * MOVE or COPY type inferred for each entry that has an origin path.
	 */
	private static class SingleLogEntryMoveInfo {

		private final Set<RepositoryLogFileHistoryEntry> entriesToIgnore;
		private final Map<RepositoryLogFileHistoryEntry, ERepositoryChangeType> logEntryWithNewChangeType;

		private SingleLogEntryMoveInfo(Set<RepositoryLogFileHistoryEntry> entriesToIgnore,
				Map<RepositoryLogFileHistoryEntry, ERepositoryChangeType> logEntryWithNewChangeType) {
			this.entriesToIgnore = entriesToIgnore;
			this.logEntryWithNewChangeType = logEntryWithNewChangeType;
		}
	}
}
