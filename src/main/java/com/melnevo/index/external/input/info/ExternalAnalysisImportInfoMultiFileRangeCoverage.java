package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultMultiFileRangeCoverage;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Defines that we got the provided coverage information for the element
 * associated with {@link #getUniformPath()}.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoMultiFileRangeCoverage
		extends ExternalAnalysisImportInfo<MultiFileRangeCoverageInfo> {
	private static final long serialVersionUID = 1L;

	/**
	 * The coverage information received for the element associated with
	 * {@link #getUniformPath()}.
	 */
	@JsonProperty
	private final MultiFileRangeCoverageInfo coverageProbeInfo;

	/**
	 * Whether the coverage information is part of a partial report.
	 */
	@JsonProperty
	private final boolean partOfPartialReport;

	/**
	 * Whether the coverage information is part of a method-accurate report.
	 */
	@JsonProperty
	private final @Nullable Boolean partOfMethodAccurateReport;

	/**
	 * The JSON property "uniformPath" is mapped to the coverage unit path, so the serialized name
	 * and the parameter name differ.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoMultiFileRangeCoverage(@JsonProperty("uniformPath") String coverageUnitUniformPath,
			@JsonProperty MultiFileRangeCoverageInfo coverageProbeInfo, @JsonProperty boolean partOfPartialReport,
			@JsonProperty boolean partOfMethodAccurateReport) {
		super(coverageUnitUniformPath);
		this.coverageProbeInfo = coverageProbeInfo;
		this.partOfPartialReport = partOfPartialReport;
		// The primitive argument is boxed, so objects built here always hold a non-null flag; only
		// other creation paths can leave it null.
		this.partOfMethodAccurateReport = partOfMethodAccurateReport;
	}

	/**
	 * Returns all additional uniform paths of files that are referenced within
	 * the coverage information.
	 */
	@Override
	public Set<String> getAdditionalUniformPaths() {
		// Files can appear with coverable lines but no covered lines, so both key sets are merged;
		// the set drops duplicates.
		Set<String> additionalUniformPaths = new HashSet<>();
		additionalUniformPaths.addAll(coverageProbeInfo.getCoverage().keySet());
		additionalUniformPaths.addAll(coverageProbeInfo.getCoverableLines().keySet());
		return additionalUniformPaths;
	}

	@Override
	public MultiFileRangeCoverageInfo getData() {
		return coverageProbeInfo;
	}

	@Override
	public ExternalAnalysisResultMultiFileRangeCoverage createAnalysisResult() {
		return new ExternalAnalysisResultMultiFileRangeCoverage(this.coverageProbeInfo,
				this.partOfPartialReport, partOfMethodAccurateReport);
	}

	public boolean isPartOfMethodAccurateReport() {
		// A null flag counts as false.
		return partOfMethodAccurateReport != null && partOfMethodAccurateReport;
	}

	/**
	 * Adds the coverage information of this import info to the given map of
	 * uniform paths to their {@link LineCoverageInfo}.
	 */
	public void appendLineCoverageTo(Map<String, LineCoverageInfo> lineCoverageByUniformPath) {
		// Only files with covered ranges are visited; files that appear only in coverable lines
		// get no entry here.
		for (Map.Entry<String, CompactLines> coveredRangesPerFile : coverageProbeInfo.getCoverage().entrySet()) {
			String uniformPath = coveredRangesPerFile.getKey();

			// An existing entry for the path is reused, so coverage from several import infos adds
			// up in one map; new entries take this info's timestamp as both timestamps.
			LineCoverageInfo lineCoverageInfo = lineCoverageByUniformPath.computeIfAbsent(uniformPath,
					s -> new LineCoverageInfo(coverageProbeInfo.getTimestamp(), coverageProbeInfo.getTimestamp(),
							isPartOfMethodAccurateReport()));

			// Covered lines are added before the coverable lines are marked not covered, and the
			// order is kept for how addLineCoverage merges the two states.
			lineCoverageInfo.addLineCoverage(coveredRangesPerFile.getValue(), ELineCoverage.FULLY_COVERED);

			addNotCoveredLinesFromKnownCoverableLines(uniformPath, lineCoverageInfo);
		}
	}

	/**
	 * Adds uncovered lines to the coverage information based on previously collected "coverableLines"
	 * information. An uncovered line is a line that is coverable but has not been executed by the test.
	 */
	private void addNotCoveredLinesFromKnownCoverableLines(String uniformPath, LineCoverageInfo lineCoverageInfo) {
		// Files without coverable-line data keep only their covered lines.
		if (!coverageProbeInfo.getCoverableLines().containsKey(uniformPath)) {
			return;
		}

		CompactLines coverableLines = coverageProbeInfo.getCoverableLines().get(uniformPath);
		lineCoverageInfo.addLineCoverage(coverableLines, ELineCoverage.NOT_COVERED);
	}

	@Override
	public boolean isPartOfPartialReport() {
		return partOfPartialReport;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		return o instanceof ExternalAnalysisImportInfoMultiFileRangeCoverage that &&
				super.equals(that)
				&& Objects.equals(coverageProbeInfo, that.coverageProbeInfo)
				&& Objects.equals(partOfPartialReport, that.partOfPartialReport)
				&& Objects.equals(partOfMethodAccurateReport, that.partOfMethodAccurateReport);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), coverageProbeInfo, partOfPartialReport, partOfMethodAccurateReport);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.MULTI_FILE_RANGE_COVERAGE;
	}
}
