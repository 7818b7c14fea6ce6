package com.melnevo.index.external.result;

import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@IndexValueClass(containedInBackup = true)
public final class ExternalAnalysisResultMultiFileRangeCoverage
		extends ExternalAnalysisResult<MultiFileRangeCoverageInfo> {

	private static final long serialVersionUID = 1L;

	private final MultiFileRangeCoverageInfo coverageInfo;

	private final boolean partOfPartialReport;

	/**
	 * Nullable for data stored without this flag; null reads as false.
	 */
	private final @Nullable Boolean partOfMethodAccurateReport;

	public ExternalAnalysisResultMultiFileRangeCoverage(MultiFileRangeCoverageInfo coverageInfo,
	                                                    boolean partOfPartialReport,
	                                                    @Nullable Boolean partOfMethodAccurateReport) {
		this.coverageInfo = coverageInfo;
		this.partOfPartialReport = partOfPartialReport;
		this.partOfMethodAccurateReport = partOfMethodAccurateReport;
	}


	@Override
	public MultiFileRangeCoverageInfo getData() {
		return coverageInfo;
	}

	/**
	 * Returns whether this range coverage was coming from a report marked as partial.
	 */
	public boolean isPartOfPartialReport() {
		return partOfPartialReport;
	}

	/**
	 * Returns whether this range coverage is marked as coming from a report with only accurate line method coverage.
	 */
	public boolean isPartOfMethodAccurateReport() {
		// Treats null as false to avoid unboxing a missing value.
		return partOfMethodAccurateReport != null && partOfMethodAccurateReport;
	}
}
