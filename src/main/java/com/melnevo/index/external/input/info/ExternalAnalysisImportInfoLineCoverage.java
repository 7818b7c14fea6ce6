/*
 * Holds one file's imported line coverage under a uniform path and turns it into a line coverage
 * analysis result, either as stored or after a line adjustment. The coverage object is the only
 * state kept here beyond the base type. adjustCoverage replaces it with the value returned by
 * TestCoverageUtils.adjustCoverageInfo, so later getData and createAnalysisResult calls see the
 * adjusted lines. createAdjustedAnalysisResult runs the same utility with a line-count filter but
 * only wraps the returned coverage, leaving the field as it was.
 */
package com.melnevo.index.external.input.info;


import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.findings.ILineAdjuster;
import com.melnevo.core.findings.SimpleValidLinesFilter;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.external.result.ExternalAnalysisResultLineCoverage;
import com.melnevo.index.testcoverage.TestCoverageUtils;

import java.util.Objects;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Contains data related to the input format used in
 * {@link ExternalAnalysisImportInfoLineCoverage}.
 *
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoLineCoverage
		extends ExternalAnalysisImportInfo<LineCoverageInfo> implements ILineAdjustable {
	private static final long serialVersionUID = 1;

	/**
	 * Not final because adjustCoverage reassigns it after construction.
	 */
	@JsonProperty
	private LineCoverageInfo lineCoverage;

	/**
	 * Creates an instance based on the supplied parameters.
	 * 
	 * @param uniformPath
	 *            the uniform path to which this analysis result is associated.
	 * @param lineCoverage
	 *            the line coverage information.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoLineCoverage(@JsonProperty String uniformPath,
			@JsonProperty LineCoverageInfo lineCoverage) {
		super(uniformPath);
		this.lineCoverage = lineCoverage;
	}

	/**
	 * The uniformPath argument only goes into the message passed to TestCoverageUtils; it is not
	 * checked against the path held by the base type.
	 */
	public void adjustCoverage(ILineAdjuster adjuster, String uniformPath) {
		lineCoverage = TestCoverageUtils.adjustCoverageInfo(lineCoverage, adjuster,
				"Performing coverage line adjustment in file \"" + uniformPath + "\"");
	}

	@Override
	public LineCoverageInfo getData() {
		return lineCoverage;
	}

	@Override
	public ExternalAnalysisResultLineCoverage createAnalysisResult() {
		return new ExternalAnalysisResultLineCoverage(lineCoverage);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.LINE_COVERAGE;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		// Equality requires the base type's fields and the coverage to match; hashCode below mixes
		// in the same coverage so equal instances hash alike.
		return o instanceof ExternalAnalysisImportInfoLineCoverage that &&
				super.equals(that)
				&& Objects.equals(lineCoverage, that.lineCoverage);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), lineCoverage);
	}

	@Override
	public ExternalAnalysisResult<?> createAdjustedAnalysisResult(
			Integer lineCount,
			String uniformPath){
		// The filter is built from lineCount alone. Unlike adjustCoverage, nothing is stored back,
		// so getData still returns the unadjusted coverage after this call.
		ILineAdjuster locationAdjuster = new SimpleValidLinesFilter(lineCount);
		return new ExternalAnalysisResultLineCoverage(TestCoverageUtils
				.adjustCoverageInfo(lineCoverage, locationAdjuster,
						"Adjust line based coverage for file \"" + uniformPath + "\""));
	}
}
