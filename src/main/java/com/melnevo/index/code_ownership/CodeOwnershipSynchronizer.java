/*
 * Maintains per-path code ownership for the commit being processed. It reads which paths changed
 * from the element history delta and keeps only those whose code scope has ownership enabled.
 * Added or edited paths get fresh data built from the commit's author, timestamp and merge flag.
 * Moved or copied paths combine their origin's data from the previous revision with the current
 * commit's data. Deleted paths and move origins are removed from the writable index before the new
 * values are added.
 */
package com.melnevo.index.code_ownership;

import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.index.configuration.CodeScopeUtils;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.CodeScopesMappingIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.Nullable;

/** Synchronizes the data of the {@link CodeOwnershipIndex} */
public class CodeOwnershipSynchronizer extends ChangeProcessorAnalysisStep {

	/** Name of the enablement parameter for {@link CodeOwnershipSynchronizer}. */
	public static final String OWNERSHIP_ENABLEMENT_PARAMETER_NAME = "enable-code-ownership";
	private static final Logger LOGGER = LogManager.getLogger();
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CodeScopesMappingIndex codeScopesMappingIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex historyIndex;

	/**
	 * Keys of the element history entries touched in this commit; they decide which paths get
	 * processed at all.
	 */
	@DeltaSource(ElementHistoryIndex.class)
	private KeyDelta elementHistoryDelta;
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CodeOwnershipIndex currentOwnershipIndex;

	/**
	 * Same index as of the previous revision, read so that a moved or copied file starts from its
	 * origin's ownership before this commit.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CodeOwnershipIndex oldOwnershipIndex;

	/**
	 * Per-code-scope switch; a path whose scope yields no value falls back to the default code
	 * scope's value.
	 */
	@StepParameter(OWNERSHIP_ENABLEMENT_PARAMETER_NAME)
	private CodeScopeAware<Boolean> ownershipEnablementPerCodeScope;

	@Override
	public void execute() throws StorageException {
		// Throws a NullPointerException if the repository log has no entry for the scheduling
		// commit, since every new ownership value needs its author and timestamp.
		RepositoryLogEntryAggregate logEntry = Objects.requireNonNull(repositoryLogIndex.getEntry(getSchedulingCommit()));
		List<String> uniformPaths = elementHistoryDelta.getAllKeysAsStrings();
		// The result is read by index alongside uniformPaths, so element i describes path i; a
		// null element marks a path without a history entry.
		List<@Nullable ElementHistoryEntry> historyEntries = historyIndex.getHistoryEntries(uniformPaths);

		Set<String> pathsWithOwnershipEnabled = determinePathsWithOwnershipEnabled(uniformPaths);

		boolean isMergeCommit = isScheduledForMergeCommit();

		PairList<String, CodeOwnershipData> updatedValues = new PairList<>();
		PairList<String, ElementHistoryEntry> movedOrCopiedEntries = new PairList<>();
		// Example: A edited, B moved from X and C deleted gives fresh data for A, queues B for
		// merging with X's old data, and leaves C to the deletion pass.
		for (int i = 0; i < uniformPaths.size(); i++) {
			String uniformPath = uniformPaths.get(i);
			ElementHistoryEntry entry = historyEntries.get(i);
			if (entry == null) {
				LOGGER.error("Missing history entry for path {}", uniformPath);
				continue;
			}
			// Disabled paths are skipped only here; determinePathsToDelete still removes their
			// entries.
			if (!pathsWithOwnershipEnabled.contains(uniformPath)) {
				continue;
			}
			// DELETE and any other change type add nothing here; deletions are handled after the
			// loop.
			switch (entry.getChangeType()) {
				case ADD, EDIT ->
						updatedValues.add(uniformPath, handleAddedOrEditedFile(logEntry, isMergeCommit));
				case MOVE, COPY -> movedOrCopiedEntries.add(uniformPath, entry);
				default -> {
					//no-op
				}
			}
		}
		updatedValues.addAll(collectOwnerShipsForCopiedOrMovedFiles(movedOrCopiedEntries, logEntry, isMergeCommit));

		// Removal runs before adding, so a path that is both a deletion target and an updated
		// value keeps the new value, e.g. X when one file moves away from X and another move lands
		// on X.
		currentOwnershipIndex.removeCodeOwnershipData(determinePathsToDelete(uniformPaths, historyEntries));
		// CodeOwnershipData::merge is the combining function for a value the index already holds
		// under the same path.
		currentOwnershipIndex.addCodeOwnershipData(updatedValues, CodeOwnershipData::merge);
	}

	/**
	 * Determine which paths in the deltas were deleted in the current commit
	 * <p>
	 * Note:In case of a move, only the old path has to be removed, the new path already has its own entry in the code
	 * ownership index or is removed itself. This way the author information can still be accessed.
	 */
	private static List<String> determinePathsToDelete(List<String> uniformPaths,
													   List<@Nullable ElementHistoryEntry> historyEntries) {
		List<String> pathsToDelete = new ArrayList<>();
		for (int i = 0; i < historyEntries.size(); i++) {
			ElementHistoryEntry entry = historyEntries.get(i);
			if (entry == null) {
				continue;
			}
			switch (entry.getChangeType()) {
				case MOVE -> {
					// Only a move's origin is removed; COPY matches no branch, so its origin entry
					// stays.
					pathsToDelete.add(entry.getOriginPath());
				}
				case DELETE -> {
					pathsToDelete.add(uniformPaths.get(i));
				}
			}
		}
		return pathsToDelete;
	}

	/**
	 * Computes which paths are contained in a codescopes for which ownership data is enabled.
	 */
	private Set<String> determinePathsWithOwnershipEnabled(List<String> uniformPaths) throws StorageException {
		Map<UniformPath, Boolean> ownershipEnablementPerPath = CodeScopeUtils.getValuesForPaths(
				UniformPathCompatibilityUtil.convertCollection(uniformPaths), codeScopesMappingIndex, ownershipEnablementPerCodeScope);
		// Used for every path that the code scope lookup returned no value for.
		boolean ownershipEnablementEnabledFallback = ownershipEnablementPerCodeScope.getValueForDefaultCodeScope();
		Set<String> pathsWithOwnershipEnabled = new HashSet<>();
		for (String uniformPath : uniformPaths) {
			if (ownershipEnablementPerPath.getOrDefault(UniformPathCompatibilityUtil.convert(uniformPath), ownershipEnablementEnabledFallback)) {
				pathsWithOwnershipEnabled.add(uniformPath);
			}
		}
		return pathsWithOwnershipEnabled;
	}

	private boolean isScheduledForMergeCommit() throws StorageException {
		ParentedCommitDescriptor commit = commitDescriptorIndex.getCommit(getSchedulingCommit());
		// A commit missing from the descriptor index counts as a non-merge commit.
		return commit != null && commit.isMergeCommit();
	}

	private static CodeOwnershipData handleAddedOrEditedFile(RepositoryLogEntryAggregate logEntry,
															 boolean isMergeCommit) {
		return CodeOwnershipData.fromAuthor(logEntry.getAuthor(), logEntry.getTimestamp(), isMergeCommit);
	}

	private PairList<String, CodeOwnershipData> collectOwnerShipsForCopiedOrMovedFiles(
			PairList<String, ElementHistoryEntry> movedEntries, RepositoryLogEntryAggregate logEntry,
			boolean isMergeCommit) throws StorageException {
		PairList<String, CodeOwnershipData> uniformPathsAndOwnership = new PairList<>();

		List<String> originPaths = CollectionUtils.map(movedEntries.getSecondList(), ElementHistoryEntry::getOriginPath);
		// Origins are read from the previous revision, i.e. before this commit's values are
		// written.
		List<CodeOwnershipData> ownershipDataForOrigin = oldOwnershipIndex.getCodeOwnershipData(originPaths);
		// Built once and merged into every origin that has data.
		CodeOwnershipData ownershipDataForCurrentCommit = CodeOwnershipData.fromAuthor(logEntry.getAuthor(),
				logEntry.getTimestamp(),
				isMergeCommit);
		// Assumes getCodeOwnershipData returns one element per origin path in the same order, so
		// index i also addresses movedEntries; a null element means the origin had no data.
		for (int i = 0; i < ownershipDataForOrigin.size(); i++) {
			CodeOwnershipData codeOwnershipData = ownershipDataForOrigin.get(i);
			String uniformPath = movedEntries.getFirst(i);
			if (codeOwnershipData == null) {
				// the file is copied or moved, but there is no data for the source, so it is like a modification
				uniformPathsAndOwnership.add(uniformPath, handleAddedOrEditedFile(logEntry, isMergeCommit));
			} else {
				// the file is copied or moved and there is data for the source
				uniformPathsAndOwnership.add(uniformPath,
						CodeOwnershipData.merge(codeOwnershipData, ownershipDataForCurrentCommit));
			}
		}
		return uniformPathsAndOwnership;
	}
}
