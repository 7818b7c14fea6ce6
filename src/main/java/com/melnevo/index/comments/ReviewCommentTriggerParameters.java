package com.melnevo.index.comments;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

/** The indexes, opened at the commented commit, that triggers creating review comments hand to the engine. */
public class ReviewCommentTriggerParameters {

	/** The tracked findings by ID. */
	public final TrackedFindingsByIdIndex trackedFindingsByIdIndex;

	/** The tracked findings by path. */
	public final TrackedFindingsIndex trackedFindingsIndex;

	/** The methods of the files. */
	public final MethodInfoIndex methodInfoIndex;

	/** Constructor. */
	public ReviewCommentTriggerParameters(TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			TrackedFindingsIndex trackedFindingsIndex, MethodInfoIndex methodInfoIndex) {
		this.trackedFindingsByIdIndex = trackedFindingsByIdIndex;
		this.trackedFindingsIndex = trackedFindingsIndex;
		this.methodInfoIndex = methodInfoIndex;
	}

	/** Returns the tracked findings by ID. */
	public TrackedFindingsByIdIndex getTrackedFindingsByIdIndex() {
		return trackedFindingsByIdIndex;
	}

	/** Opens the indexes of the project at the given commit. */
	public static ReviewCommentTriggerParameters create(CommitDescriptor commit,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commit);
		return new ReviewCommentTriggerParameters(
				projectStorageSystem.openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption),
				projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class, historyAccessOption),
				projectStorageSystem.openProjectIndex(MethodInfoIndex.class, historyAccessOption));
	}
}
