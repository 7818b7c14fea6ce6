package org.solmerio.engine.index.core.step;

import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.TempFileFactory;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Convenience base class for analysis step implementations. The steps process the changes (deltas) of the indexes
 * they read, so they are {@link ChangeProcessorAnalysisStep}s: the worker initializes them with their context
 * (scheduling commit, project, temp files, profiling) and injects their indexes and parameters.
 */
public abstract class AnalysisStepBase extends ChangeProcessorAnalysisStep implements IAnalysisStep {

	/**
	 * Returns the scheduling commit with its parents (a {@link org.solmerio.engine.index.shared.ParentedCommitDescriptor}),
	 * as merge steps and history matchers test for it.
	 */
	@Override
	protected CommitDescriptor getSchedulingCommit() {
		return getParentedSchedulingCommit();
	}

	/** Returns the public id of the project, as text. */
	protected String getProjectAliasOrId() {
		return getProjectId().toString();
	}

	/**
	 * See {@link TempFileFactory#getTempFile(String, String)}.
	 */
	protected CanonicalFile getTempFile(String namePrefix, String extension) {
		return getTempFileFactory().getTempFile(namePrefix, extension);
	}

	/**
	 * See {@link com.melnevo.core.analysis.trigger.AnalysisStepContext#getTempFileFactory()}.
	 */
	@Override
	public TempFileFactory getTempFileFactory() {
		return super.getTempFileFactory();
	}
}
