package com.melnevo.index.merge_request.testcoverage;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The line coverage of the lines a merge request added or changed, in total and per file.
 *
 * @param coveredLines     the number of covered added or changed lines
 * @param coverableLines   the number of coverable added or changed lines
 * @param thresholdPercent the coverage (in percent) required for a positive assessment, {@code null} if there is none
 * @param files            the coverage per changed file that has coverable changed lines
 */
public record TestCoverageDeltaInfo(@JsonProperty int coveredLines, @JsonProperty int coverableLines,
		@JsonProperty @Nullable Integer thresholdPercent, @JsonProperty List<FileCoverageDelta> files) {

	/** Returns the ratio (0 to 1) of covered lines among the coverable changed lines; 0 if none is coverable. */
	@JsonGetter("coverage")
	public double getCoverage() {
		return LineCoverageInfo.calculateCoverageRatio(coveredLines, coverableLines);
	}

	/** Returns whether there is a threshold and the coverage reaches it. */
	public boolean isThresholdReached() {
		return thresholdPercent != null && getCoverage() * 100 >= thresholdPercent;
	}

	/**
	 * The coverage of the added or changed lines of one file.
	 *
	 * @param uniformPath    the path of the file in the source commit
	 * @param originPath     the path of the file at the merge base, if it was moved
	 * @param coveredLines   the number of covered added or changed lines
	 * @param coverableLines the number of coverable added or changed lines
	 */
	public record FileCoverageDelta(@JsonProperty String uniformPath, @JsonProperty @Nullable String originPath,
			@JsonProperty int coveredLines, @JsonProperty int coverableLines) {
	}
}
