package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultProbeCoverage;

import java.util.Objects;

import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Contains data related to the input format used in
 * {@link ExternalAnalysisImportInfoProbeCoverage}.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoProbeCoverage extends ExternalAnalysisImportInfo<ProbeCoverageInfo> {
	private static final long serialVersionUID = 1;

	@JsonProperty
	private final ProbeCoverageInfo coverageProbeInfo;

	/**
	 * Creates an instance based on the supplied parameters.
	 * 
	 * @param uniformPath
	 *            the uniform path to which this analysis result is associated.
	 * @param coverageProbeInfo
	 *            the probe coverage information.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoProbeCoverage(@JsonProperty String uniformPath,
			@JsonProperty ProbeCoverageInfo coverageProbeInfo) {
		super(uniformPath);
		// The probe coverage object is stored as given without a copy.
		this.coverageProbeInfo = coverageProbeInfo;
	}

	@Override
	public ProbeCoverageInfo getData() {
		// Returns the stored object itself, so changes through it also change this info.
		return coverageProbeInfo;
	}

	@Override
	public ExternalAnalysisResultProbeCoverage createAnalysisResult() {
		return new ExternalAnalysisResultProbeCoverage(coverageProbeInfo);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.PROBE_COVERAGE;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		// Equal only for the same path state in the base class and equal probe coverage; hashCode
		// uses the same fields.
		return o instanceof ExternalAnalysisImportInfoProbeCoverage that &&
				super.equals(that)
				&& Objects.equals(coverageProbeInfo, that.coverageProbeInfo);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), coverageProbeInfo);
	}
}
