package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.detection.CloneDetector;
import org.solmerio.engine.index.code_clones.report.ICloneClassReporter;
import org.solmerio.engine.index.code_clones.report.SizeFilteringCollectingCloneClassReporter;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import com.melnevo.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Calculates the list of files that need to have their clone information
 * calculated/updated, as they were changed by either a change to the file
 * itself or a change to another file with a clone in this file. Files are
 * persisted into the "pre-change index" and used in
 * {@link CloneInformationChangeConsolidator} to persist them into the proper
 * change index again.
 */
public class CloneInformationChangeSynchronizer extends AnalysisStepBase {

	/** The index to write key timestamps to. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CloneInformationPreChangeIndex cloneInformationChangeIndex;

	/** Number of units per clone. */
	@StepParameter("min-clone-length")
	private int cloneLength;

	/** The maximum size of clone classes reported (larger ones are dropped). */
	@StepParameter("clone-class-size-limit")
	private int cloneClassSizeLimit;

	/** If true, the clone detection allows gaps in clones. */
	@StepParameter("allow-gaps")
	private boolean allowGaps = false;

	/** The {@link TokenElementIndex} index. Used for creating code clones */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** The delta of the content index with its previous change timestamp. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The {@link CloneListIndex} with the clone infos per file. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CloneListIndex cloneListIndex;

	/** The {@link CloneClassIndex}. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CloneClassIndex cloneClassIndex;

	/** The {@link CloneChunkByPathIndex}. Chunk hashes per file path. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CloneChunkByPathIndex byPathChunkIndex;

	/** The {@link CloneChunkByHashIndex}. Chunk hashes per chunk hash. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CloneChunkByHashIndex byHashChunkIndex;

	/** The changed paths to persist. */
	private final Set<String> changedPaths = new HashSet<>();

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		// Seeding with directly changed files ensures they are reprocessed even when they have no
		// clones at all.
		changedPaths.addAll(contentDelta.getAddedOrChangedKeysAsStrings());

		// This must run before detection below, because it reads and then removes the old clone
		// classes of changed files; partners of vanished clones are only found here.
		addFilesOfChangedCloneClasses();
		addFilesWithClonesToChangedFiles();

		persistChangedPaths();

		// remove all deleted elements from our index to prevent them from having
		// their clone information processed
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			// This runs after persisting, so a deleted path collected through clone classes is
			// still removed again here.
			cloneInformationChangeIndex.removeValues(contentDelta.getDeletedKeysAsStrings());
		}
	}

	/**
	 * Adds the clone information elements of files that had clones of files added
	 * or changes in this commit.
	 */
	private void addFilesOfChangedCloneClasses() throws StorageException {
		// get all old clone classes of changed files
		List<String> filesFromDelta = new ArrayList<>();
		filesFromDelta.addAll(contentDelta.getAddedOrChangedKeysAsStrings());
		// Deleted files are included so that their former clone partners are re-analyzed and lose
		// the clones pointing at them.
		filesFromDelta.addAll(contentDelta.getDeletedKeysAsStrings());

		Set<String> cloneClassIds = new HashSet<>();
		// Results line up with the requested paths and hold null for paths without entries.
		for (ArrayList<CloneInfo> cloneInfos : cloneListIndex.getValues(filesFromDelta)) {
			// null happens when a file did not have any cloneInfos at all
			if (cloneInfos == null) {
				continue;
			}
			for (CloneInfo cloneInfo : cloneInfos) {
				cloneClassIds.add(cloneInfo.getCloneClassId());
			}
		}

		// get the old clone classes and add all files with these clones to the
		// changed paths
		ArrayList<String> cloneClassIdList = new ArrayList<>(cloneClassIds);
		for (CloneClassInfo cloneClass : cloneClassIndex.getValues(cloneClassIdList)) {
			// An id from a clone info may have no stored class; such ids are skipped and still
			// passed to the removal below.
			if (cloneClass == null) {
				continue;
			}

			for (CloneInfo clone : cloneClass.getClones()) {
				changedPaths.add(clone.getUniformPath());
			}
		}

		// remove the old clone class information
		cloneClassIndex.removeValues(cloneClassIdList);
	}

	/**
	 * Add all files that have clone matches in changed files to our change index.
	 */
	private void addFilesWithClonesToChangedFiles() throws StorageException {
		// The reporter only collects affected paths; clone classes above the size limit are
		// dropped before report is called.
		ICloneClassReporter cloneClassReporter = new SizeFilteringCollectingCloneClassReporter(
				cloneClassSizeLimit) {
			/** {@inheritDoc} */
			@Override
			public void report(CloneClass cloneClass) {
				for (Clone clone : cloneClass.getClones()) {
					changedPaths.add(clone.getUniformPath());
				}
			}
		};
		// Detection runs only from added or changed files, so this finds new partners that the old
		// clone classes did not contain.
		new CloneDetector(byPathChunkIndex, byHashChunkIndex).reportClones(
				contentDelta.getAddedOrChangedKeysAsStrings(), cloneClassReporter, cloneLength,
				allowGaps);
	}

	/** Persists our change information into the pre-change index. */
	private void persistChangedPaths() throws StorageException {
		PairList<String, Long> values = new PairList<>();
		// Filtering through the content index drops paths no longer in it, e.g. deleted files
		// reached via old clone classes.
		for (String path : contentIndex.getContainedKeys(new ArrayList<>(changedPaths))) {
			values.add(path, getSchedulingCommit().getTimestamp());
		}
		if (!values.isEmpty()) {
			cloneInformationChangeIndex.setValues(values);
		}
	}
}
