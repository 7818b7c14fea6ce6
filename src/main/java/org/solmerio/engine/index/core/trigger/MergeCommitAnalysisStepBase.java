package org.solmerio.engine.index.core.trigger;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import com.melnevo.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;

/** Base class for analysis step that only do work on merge commits. */
public abstract class MergeCommitAnalysisStepBase extends AnalysisStepBase {

	/**
	 * Repository log delta. Used to access parent commit information.
	 */
	@DeltaSource(RepositoryLogIndex.class)
	private KeyDelta repositoryLogDelta;

	/** {@inheritDoc} */
	@Override
	public final void execute() throws Exception {
		// For non-merge commits nothing is done, and the method is final so subclasses cannot skip
		// this check.
		if (isMergeCommit()) {
			processMergeCommit();
		}
	}

	/**
	 * Determine whether this step has been scheduled for a merge commit.
	 * 
	 * Returns false if the step was not scheduled for a
	 * {@link ParentedCommitDescriptor}.
	 */
	private boolean isMergeCommit() {
		// Other commit descriptor types carry no parent information, so they are treated as
		// non-merge.
		if (getSchedulingCommit() instanceof ParentedCommitDescriptor) {
			return ((ParentedCommitDescriptor) getSchedulingCommit())
					.isMergeCommit();
		}
		return false;
	}

	/** Actual processing method for merge commits. */
	protected abstract void processMergeCommit() throws Exception;

}
