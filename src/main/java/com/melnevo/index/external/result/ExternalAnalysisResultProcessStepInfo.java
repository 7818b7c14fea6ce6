package com.melnevo.index.external.result;

import com.melnevo.index.external.ExternalProcessStepInfo;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Indicates an external analysis result containing a {@link ExternalProcessStepInfo}. */
@IndexValueClass(containedInBackup = true)
public final class ExternalAnalysisResultProcessStepInfo extends ExternalAnalysisResult<ExternalProcessStepInfo> {

	/** (generated) */
	private static final long serialVersionUID = 1L;

	/**
	 * Held as passed, with no null check or copy; the field is final, so the reference never
	 * changes after construction.
	 */
	private final ExternalProcessStepInfo processInfo;

	/** Create a new instance. */
	public ExternalAnalysisResultProcessStepInfo(ExternalProcessStepInfo processInfo) {
		this.processInfo = processInfo;
	}

	/** {@inheritDoc} */
	@Override
	public ExternalProcessStepInfo getData() {
		// Returns the same instance that was passed to the constructor.
		return processInfo;
	}
}
