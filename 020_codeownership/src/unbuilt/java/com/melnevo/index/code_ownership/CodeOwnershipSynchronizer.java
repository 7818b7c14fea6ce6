package com.melnevo.index.code_ownership;

import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogFileUtils;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * This manages the ownership of every author for every file subject to ownership management.
 * <p>
 * The Synchronizer relies on the help of {@link RepositoryLogIndex} and {@link RepositoryLogFileIndex} to decide what
 * is code or architecture and how the files were added, moved, copied or deleted. History information from {@link ElementHistoryIndex}
 * is used to figure out the origins for moves and copies.
 * <p>
 * Ownership is calculated as follows: <p>
 * for added/edited files, ownership data is created for the author of the commit and merged into the existing data <p>
 * for added/edited files in merge commits, the author's ownership data is marked as coming from a merge commit <p>
 * for copied/moved files in both regular and merge commits, ownership is transferred from the origin to the copied/moved
 * file and combined with the ownership data of the commit's author
 * For moved files, we switch to the new file location in our index and delete the origin location.
 */
public class CodeOwnershipSynchronizer extends ChangeProcessorAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex historyIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogFileIndex repositoryLogFileIndex;

	/** {@link DeltaSource} for {@link RepositoryLogFileIndex}; the delta itself is not read. */
	@DeltaSource(RepositoryLogFileIndex.class)
	private KeyDelta unusedDelta;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CodeOwnershipIndex currentOwnershipIndex;

	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CodeOwnershipIndex oldOwnershipIndex;

	@Override
	public void execute() throws StorageException {
		// Every scheduled commit must have a repository log entry; a missing one fails here with a
		// NullPointerException rather than being skipped.
		RepositoryLogEntryAggregate logEntry = Objects.requireNonNull(repositoryLogIndex.getEntry(getSchedulingCommit()));

		// Commits with no code changes leave ownership as it is, so the index keeps the previous
		// revision's state.
		if (!logEntry.getCommitTypes().contains(ECommitType.CODE_COMMIT)) {
			return;
		}

		// Only code and architecture files take part; changes to other file types never affect
		// ownership.
		List<RepositoryLogFileEntry> entries =
				repositoryLogFileIndex.getEntriesByCommitAndEntryTypes(getSchedulingCommit(), EnumSet.of(UniformPath.EType.CODE,
						UniformPath.EType.ARCHITECTURE));

		List<RepositoryLogFileHistoryEntry> augmentedRepositoryLogFiles =
				RepositoryLogFileUtils.augmentWithHistoryInformation(entries, historyIndex);

		boolean isMergeCommit = isScheduledForMergeCommit();
		List<String> pathsToDelete = new ArrayList<>();

		PairList<String, CodeOwnershipData> updatedValues = new PairList<>();
		List<RepositoryLogFileHistoryEntry> movedOrCopiedEntries = new ArrayList<>();
		for (RepositoryLogFileHistoryEntry entry : augmentedRepositoryLogFiles) {
			switch (entry.getChangeType()) {
				case ADD:
				case EDIT:
					updatedValues.add(entry.getUniformPath().toStringAsMigrationFrontier(),
							handleAddedOrEditedFile(logEntry, isMergeCommit));
					break;
				// A move also removes the origin path, which a copy leaves in place. The new path
				// is then handled exactly like a copy.
				case MOVE:
					// In order to keep consistent histories, we switch to the new file location in our index,
					// but delete the origin path together with all the data on it.
					pathsToDelete.add(entry.getOriginPath());
					// fallthrough
				case COPY:
					movedOrCopiedEntries.add(entry);
					break;
				case DELETE:
					// The removal is applied after the loop. Because removals run before
					// additions, a path that is deleted and also written in the same commit ends
					// up with the added data.
					pathsToDelete.add(entry.getUniformPath().toStringAsMigrationFrontier());
					break;
			}
		}

		// Moved and copied files are resolved after the loop in one batched lookup of their origin
		// paths rather than one read per entry.
		updatedValues.addAll(collectOwnerShipsForCopiedOrMovedFiles(movedOrCopiedEntries, logEntry, isMergeCommit));
		// Deletions run before additions, so a file moved here gets its ownership written to the
		// new path after the origin path is cleared.
		currentOwnershipIndex.removeCodeOwnershipData(pathsToDelete);
		// Values for a path that already has data are combined with CodeOwnershipData::merge
		// rather than replacing it, so earlier authors keep their share.
		currentOwnershipIndex.addCodeOwnershipData(updatedValues, CodeOwnershipData::merge);
	}

	private boolean isScheduledForMergeCommit() throws StorageException {
		ParentedCommitDescriptor commit = commitDescriptorIndex.getCommit(getSchedulingCommit());
		// A commit that is not in the descriptor index counts as a non-merge commit.
		return commit != null && commit.isMergeCommit();
	}

	private static CodeOwnershipData handleAddedOrEditedFile(RepositoryLogEntryAggregate logEntry, boolean isMergeCommit) {
		return CodeOwnershipData.fromAuthor(logEntry.getAuthor(), logEntry.getTimestamp(), isMergeCommit);
	}

	/**
	 * Moved and copied files already have some ownership entries, we want to combine them with the changes we receive from the commit
	 * that they were moved or copied in.
	 */
	private PairList<String, CodeOwnershipData> collectOwnerShipsForCopiedOrMovedFiles(List<RepositoryLogFileHistoryEntry> movedEntries,
																					   RepositoryLogEntryAggregate logEntry,
																					   boolean isMergeCommit) throws StorageException {
		PairList<String, CodeOwnershipData> uniformPathsAndOwnership = new PairList<>();
		List<String> originPaths = CollectionUtils.map(movedEntries, ElementHistoryEntry::getOriginPath);
		// Origins are read from the previous revision's ownership index, because this commit's
		// removals of moved origins would otherwise hide their data.
		List<CodeOwnershipData> ownershipDataForOrigin = oldOwnershipIndex.getCodeOwnershipData(originPaths);

		// Built once and shared by every moved or copied entry of this commit, since author,
		// timestamp and merge flag are the same for all of them.
		CodeOwnershipData ownershipDataForCurrentCommit =
				CodeOwnershipData.fromAuthor(logEntry.getAuthor(), logEntry.getTimestamp(), isMergeCommit);

		// Indices line up with movedEntries: the i-th result belongs to the i-th origin path, and
		// a null result means that origin has no stored data.
		for (int i = 0; i < ownershipDataForOrigin.size(); i++) {
			CodeOwnershipData codeOwnershipData = ownershipDataForOrigin.get(i);
			String uniformPath = movedEntries.get(i).getUniformPath().toStringAsMigrationFrontier();
			if (codeOwnershipData == null) {
				// No ownership data stored for the origin path, so the file is treated like an added one
				uniformPathsAndOwnership.add(uniformPath, handleAddedOrEditedFile(logEntry, isMergeCommit));
			} else {
				uniformPathsAndOwnership.add(uniformPath,
						CodeOwnershipData.merge(codeOwnershipData, ownershipDataForCurrentCommit));
			}
		}

		return uniformPathsAndOwnership;
	}
}
