package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.resource.compare.DiffInputDescription;
import com.melnevo.service.resource.compare.DiffInputLocation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;
import org.jspecify.annotations.Nullable;

/** Base class for services that compute diffs for the introduction and removal of findings. */
public abstract class FindingsIntroductionRemovalServiceBase extends ApiBase {

	/**
	 * Creates a TrackedFindingWithDiffInfo for a finding.
	 */
	protected TrackedFindingWithDiffInfo createFindingWithDiffInfo(TrackedFinding finding) throws StorageException {
		// Both infos are computed from the finding passed in, so callers that want the head state
		// must pass the head-of-branch finding.
		return new TrackedFindingWithDiffInfo(finding, determineCreationInfo(finding), determineRemovalInfo(finding));
	}

	/**
	 * Returns a tuple of a {@link DiffInputDescription} and a boolean indicating whether the finding was created by
	 * some other change. If the first tuple element is null, displaying a diff was not possible, e.g. because the
	 * project state couldn't be restored at the corresponding commit.
	 */
	private Pair<DiffInputDescription, Boolean> determineCreationInfo(TrackedFinding finding) throws StorageException {
		CommitDescriptor birthCommit = finding.getBirthCommit();
		// Reading at the birth timestamp on the birth branch gives the index state as of the
		// commit that introduced the finding.
		HistoryAccessOption birthHistoryAccess = HistoryAccessOption.readTimestamp(birthCommit.getBranchName(),
				birthCommit.getTimestamp());
		// The finding is reloaded at birth because its location may have moved since; the
		// birth-time path is the one the element history knows.
		TrackedFinding initialFinding = openProjectIndex(TrackedFindingsByIdIndex.class, birthHistoryAccess).getFinding(
				finding.getId());
		CCSMAssert.isNotNull(initialFinding,
				"No corresponding initial finding found at birth commit " + birthCommit + " for finding " + finding);
		ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class, birthHistoryAccess);
		// The history entry is looked up by the birth-time path, not the current one, so that it
		// describes the change to the file at birth.
		ElementHistoryEntry creationHistoryEntry = historyIndex.getHistoryEntry(
				initialFinding.getLocation().getUniformPath());
		CCSMAssert.isNotNull(creationHistoryEntry);
		return determineCreationInfo(initialFinding, birthCommit, creationHistoryEntry);
	}

	/**
	 * Returns a tuple of a {@link DiffInputDescription} and a boolean indicating whether the finding was created by
	 * some other change. If the first tuple element is null, displaying a diff was not possible, e.g. because the
	 * project state couldn't be restored at the corresponding commit.
	 */
	private Pair<DiffInputDescription, Boolean> determineCreationInfo(TrackedFinding initialFinding,
			CommitDescriptor birthCommit, ElementHistoryEntry creationHistoryEntry) throws StorageException {
		// A history entry older than the birth commit means the file itself did not change at
		// birth, so the finding arose from some other change and no diff is shown; the flag is
		// true.
		if (creationHistoryEntry.getTimestamp() < birthCommit.getTimestamp()) {
			// file was copied/moved/unchanged after changes to the finding
			return new Pair<>(null, true);
		}
		// ADD and COPY have no earlier version of this file to diff against, so no diff is given
		// and the flag stays false.
		if (creationHistoryEntry.getChangeType() == EElementHistoryChangeType.ADD
				|| creationHistoryEntry.getChangeType() == EElementHistoryChangeType.COPY) {
			// file was added or copied with the finding, restoring state for creation diff not efficiently possible
			return noDiff();
		}

		DiffInputLocation leftLocation;
		// For a MOVE the left side is the origin path at the origin commit, so the diff shows the
		// move rather than an empty previous version.
		if (creationHistoryEntry.getChangeType() == EElementHistoryChangeType.MOVE) {
			// file was moved with the finding, show the move
			leftLocation = new DiffInputLocation(creationHistoryEntry.getOriginPath(),
					creationHistoryEntry.getOriginCommit());
		} else {
			// only restore the initial version of this file
			leftLocation = new DiffInputLocation(initialFinding.getLocation().getUniformPath(),
					resolveParent(birthCommit));
		}
		// Line stays null for locations that are not text regions; the right side then carries no
		// line to scroll to.
		Integer line = null;
		if (initialFinding.getLocation() instanceof TextRegionLocation textRegion) {
			line = textRegion.getRawStartLine();
		}
		DiffInputLocation rightLocation = new DiffInputLocation(initialFinding.getLocation().getUniformPath(),
				birthCommit, line);

		// False marks that the birth commit itself changed the file containing the finding.
		return new Pair<>(new DiffInputDescription(leftLocation, rightLocation), false);
	}

	/** No diff is possible, e.g. because the project state couldn't be restored at the corresponding commit. */
	private static Pair<DiffInputDescription, Boolean> noDiff() {
		// Null diff with false flag: neither a diff nor an attribution to another change is
		// available.
		return new Pair<>(null, false);
	}

	/**
	 * Returns a tuple of a {@link DiffInputDescription} and a boolean indicating whether the finding was removed by
	 * some other change. If the first tuple element is null, displaying a diff was not possible, e.g. because the
	 * project state couldn't be restored at the corresponding commit.
	 */
	private Pair<DiffInputDescription, Boolean> determineRemovalInfo(TrackedFinding finding) throws StorageException {
		// A live finding has no death commit, so there is nothing to diff for removal.
		if (finding.isAlive()) {
			return noDiff();
		}

		CommitDescriptor deathCommit = finding.getDeathCommit();
		// Unlike creation, this reads at the exact death commit rather than branch plus timestamp.
		ElementHistoryIndex historyIndex = openProjectIndex(ElementHistoryIndex.class,
				HistoryAccessOption.readCommit(deathCommit));
		ElementHistoryEntry removalHistoryEntry = historyIndex.getHistoryEntry(finding.getLocation().getUniformPath());
		// The path used is the finding's last known location, which must have a history entry at
		// the death commit.
		CCSMAssert.isNotNull(removalHistoryEntry);

		return determineRemovalInfo(finding, deathCommit, removalHistoryEntry, historyIndex);
	}

	/**
	 * Returns a tuple of a {@link DiffInputDescription} and a boolean indicating whether the finding was removed by
	 * some other change. If the first tuple element is null, displaying a diff was not possible, e.g. because the
	 * project state couldn't be restored at the corresponding commit.
	 */
	private Pair<DiffInputDescription, Boolean> determineRemovalInfo(TrackedFinding finding, CommitDescriptor deathCommit,
			ElementHistoryEntry removalHistoryEntry, ElementHistoryIndex historyIndex) throws StorageException {
		// As with creation, an entry older than the death commit means the file was untouched
		// there, so the removal is credited to another change.
		if (removalHistoryEntry.getTimestamp() < deathCommit.getTimestamp()) {
			return new Pair<>(null, true);
		}

		Integer line = null;

		if (finding.getLocation() instanceof TextRegionLocation textRegion) {
			line = textRegion.getRawStartLine();
		}

		// The left side always shows the finding's path in the parent of the death commit, at the
		// finding's start line if it has one.
		DiffInputLocation leftLocation = new DiffInputLocation(finding.getLocation().getUniformPath(),
				resolveParent(deathCommit), line);
		// An EDIT keeps the same path, so the right side is that path at the death commit.
		if (removalHistoryEntry.getChangeType() == EElementHistoryChangeType.EDIT) {
			return new Pair<>(new DiffInputDescription(leftLocation,
					new DiffInputLocation(finding.getLocation().getUniformPath(), deathCommit)), false);
		}

		// For any other change type the file may have been renamed; without a rename target no
		// diff is possible.
		DiffInputLocation renameTarget = findRenameTarget(finding, deathCommit, historyIndex);
		if (renameTarget != null) {
			return new Pair<>(new DiffInputDescription(leftLocation, renameTarget), false);
		} else {
			return noDiff();
		}
	}

	private DiffInputLocation findRenameTarget(TrackedFinding finding, CommitDescriptor deathCommit,
			ElementHistoryIndex historyIndex) throws StorageException {
		// Null history access opens the log file index without a commit restriction; entries are
		// then selected by the death commit.
		RepositoryLogFileIndex logFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);
		List<RepositoryLogFileEntry> files = logFileIndex.getEntriesByCommit(deathCommit);
		List<String> candidatePaths = new ArrayList<>();
		for (RepositoryLogFileEntry file : files) {
			if (!file.isDeleted()) {
				// Deleted files cannot be rename targets, so only surviving paths changed in the
				// death commit are candidates.
				candidatePaths.add(file.getUniformPath().toStringAsMigrationFrontier());
			}
		}
		if (candidatePaths.isEmpty()) {
			return null;
		}
		// The returned list is expected to match candidatePaths by index, which the loop below
		// relies on; entries may be null.
		List<ElementHistoryEntry> historyEntries = historyIndex.getHistoryEntries(candidatePaths);

		for (int i = 0; i < historyEntries.size(); i++) {
			ElementHistoryEntry entry = historyEntries.get(i);
			// The first candidate whose origin path equals the finding's path wins, e.g. a.java
			// moved to b.java at the death commit gives b.java.
			if (entry != null && finding.getLocation().getUniformPath().equals(entry.getOriginPath())) {
				return new DiffInputLocation(candidatePaths.get(i), deathCommit);
			}
		}
		return null;
	}

	/**
	 * Only used for enhancing the TrackedFinding with some more information in the REST layer.
	 */
	@NoIndexValueClass(rationale = "Only used for enhancing the TrackedFinding with some more information in the REST layer.")
	public static class TrackedFindingWithDiffInfo extends TrackedFinding {

		/**
		 * Java serialization is disabled below, so this version id is only there to satisfy the
		 * Serializable contract.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Shows the diff in which the finding was introduced.
		 */
		private final transient @Nullable DiffInputDescription creationDiff;

		/**
		 * The flags are serialized as JSON fields directly; the transient diffs are exposed
		 * through the JSON getters instead.
		 */
		@JsonProperty
		private final boolean createdByOtherChange;

		/**
		 * Shows the diff in which the finding was removed. This is only set if the finding has died.
		 */
		private final transient @Nullable DiffInputDescription removalDiff;

		@JsonProperty
		private final boolean removedByOtherChange;

		public TrackedFindingWithDiffInfo(TrackedFinding trackedFinding,
				Pair<DiffInputDescription, Boolean> creationInfo, Pair<DiffInputDescription, Boolean> removalInfo) {
			super(trackedFinding);

			// Either diff may be null; the flags are unboxed here, so a null Boolean in a pair
			// would throw.
			this.creationDiff = creationInfo.getFirst();
			this.createdByOtherChange = creationInfo.getSecond();
			this.removalDiff = removalInfo.getFirst();
			this.removedByOtherChange = removalInfo.getSecond();
		}

		@JsonGetter("creationDiff")
		public @Nullable DiffInputDescription getCreationDiff() {
			return creationDiff;
		}

		public boolean isCreatedByOtherChange() {
			return createdByOtherChange;
		}

		@JsonGetter("removalDiff")
		public @Nullable DiffInputDescription getRemovalDiff() {
			return removalDiff;
		}

		public boolean isRemovedByOtherChange() {
			return removedByOtherChange;
		}

		// Transient fields are not taken into account for equals() and hashCode()
		// just compare based on the super class fields
		@Override
		public boolean equals(Object o) {
			// Two instances with equal finding data but different diff info compare equal.
			return super.equals(o);
		}

		@Override
		public int hashCode() {
			return super.hashCode();
		}

		private void writeObject(ObjectOutputStream stream) throws IOException {
			// Serialization would drop the transient diffs, so writing and reading are refused
			// outright.
			SerializationUtils.unsupportedWriteObject(stream);
		}

		private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
			SerializationUtils.unsupportedReadObject(stream);
		}
	}
}
