package com.melnevo.core.runtime.impl.progress;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * The progress of the analysis of one commit: the work done and the work still open (in cost units).
 *
 * @param commit   the commit
 * @param workDone the cost of the completed jobs
 * @param workOpen the cost of the open jobs
 */
public record RevisionAnalysisProgress(CommitDescriptor commit, int workDone, int workOpen) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;
}
