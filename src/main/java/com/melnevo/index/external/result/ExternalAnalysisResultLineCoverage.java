package com.melnevo.index.external.result;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Holds the scan result for line coverage used by the external analysis to store {@link LineCoverageInfo}s.
 */
@IndexValueClass(containedInBackup = true)
public final class ExternalAnalysisResultLineCoverage extends ExternalAnalysisResult<LineCoverageInfo> {
	private static final long serialVersionUID = 1L;

	private final LineCoverageInfo lineCoverage;

	public ExternalAnalysisResultLineCoverage(LineCoverageInfo lineCoverage) {
		// Commit timestamps are stripped on entry, so every stored coverage holds none.
		this.lineCoverage = lineCoverage.copyWithoutCommitTimestamps();
	}

	@Override
	public LineCoverageInfo getData() {
		return lineCoverage;
	}

	/**
	 * Returns a new result containing the coverage of this and the given result.
	 */
	public ExternalAnalysisResultLineCoverage mergeCoverage(ExternalAnalysisResultLineCoverage lineCoverageResult) {
		// Copies this coverage before adding the other one, so neither input result is changed.
		LineCoverageInfo mergedLineCoverage = lineCoverage.copyWithoutCommitTimestamps();
		mergedLineCoverage.addAll(lineCoverageResult.getData());
		return new ExternalAnalysisResultLineCoverage(mergedLineCoverage);
	}
}
