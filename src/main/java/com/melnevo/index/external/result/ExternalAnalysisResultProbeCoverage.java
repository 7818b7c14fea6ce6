package com.melnevo.index.external.result;

import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Indicates an external analysis result that contains probe coverage. */
@IndexValueClass(containedInBackup = true)
public final class ExternalAnalysisResultProbeCoverage extends ExternalAnalysisResult<ProbeCoverageInfo> {

	/** (generated) */
	private static final long serialVersionUID = 1L;

	/** The probe coverage info for a test and a build. */
	private ProbeCoverageInfo coverageProbeInfo;

	/** Create a new instance. */
	public ExternalAnalysisResultProbeCoverage(ProbeCoverageInfo coverageProbeInfo) {
		// The info is stored as passed, without a null check or copy, so later changes to it show
		// through getData.
		this.coverageProbeInfo = coverageProbeInfo;
	}

	/** {@inheritDoc} */
	@Override
	public ProbeCoverageInfo getData() {
		// Returns the stored instance itself; callers share it with this result.
		return coverageProbeInfo;
	}
}
