package org.solmerio.engine.index.shared;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/** The progress of the analysis of one commit: how many jobs for it are done and how many are still open. */
@IndexValueClass(containedInBackup = true)
public class RevisionAnalysisProgress implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The analyzed commit. */
	private final CommitDescriptor commit;

	/** The number of finished jobs. */
	private final int workDone;

	/** The number of open jobs. */
	private final int workOpen;

	/** Constructor. */
	public RevisionAnalysisProgress(CommitDescriptor commit, int workDone, int workOpen) {
		this.commit = commit;
		this.workDone = workDone;
		this.workOpen = workOpen;
	}

	/** Returns the analyzed commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the number of finished jobs. */
	public int getWorkDone() {
		return workDone;
	}

	/** Returns the number of open jobs. */
	public int getWorkOpen() {
		return workOpen;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return commit + ": " + workDone + " done, " + workOpen + " open";
	}
}
