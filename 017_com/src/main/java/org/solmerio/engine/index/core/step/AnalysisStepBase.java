package org.solmerio.engine.index.core.step;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.TempFileFactory;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Convenience base class for analysis step implementations.
 * 
 * There is no need to inherit from this class and
 * implementing {@link IAnalysisStep} is enough.
 */
public abstract class AnalysisStepBase implements IAnalysisStep {

	/**
	 * Assigned only by init. Until init runs it is null, so every getter below throws a
	 * NullPointerException.
	 */
	AnalysisStepContext context;

	/**
	 * Final so that subclasses cannot override it and skip storing the context that all helpers
	 * here delegate to.
	 */
	@Override
	public final void init(AnalysisStepContext context) {
		this.context = context;
	}

	/** See {@link AnalysisStepContext#getSchedulingCommit()}. */
	protected CommitDescriptor getSchedulingCommit() {
		return context.getSchedulingCommit();
	}

	/** See {@link AnalysisStepContext#getProjectAliasOrId()}. */
	protected String getProjectAliasOrId() {
		return context.getProjectAliasOrId();
	}

	/**
	 * See {@link TempFileFactory#getTempFile(String, String)}.
	 */
	protected CanonicalFile getTempFile(String namePrefix, String extension) {
		return context.getTempFile(namePrefix, extension);
	}

	/**
	 * See {@link AnalysisStepContext#getTempFileFactory()}.
	 */
	public TempFileFactory getTempFileFactory() {
		return context.getTempFileFactory();
	}

	/**
	 * See {@link AnalysisStepContext#getProfilingMonitor()}.
	 */
	public IProfilingMonitor getProfilingMonitor() {
		return context.getProfilingMonitor();
	}
}
