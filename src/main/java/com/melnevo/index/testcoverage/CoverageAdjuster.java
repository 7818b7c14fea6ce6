package com.melnevo.index.testcoverage;

import com.melnevo.index.resource.CoverageAdjustmentData;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.lib.commons.collections.CompactLines;

/** Corrects coverage information by extending the outward covered lines of the statement to cover the whole statement. */
public class CoverageAdjuster {

	/**
	 * Extends the outward coverage of all blocks in the given {@link LineCoverageInfo} to correctly cover multiline statements and filters
	 * out uncompilable coverage in C/C++.
	 *
	 * @param coverageInfoPresentForAllUnits Whether coverage information is present for all units.
	 * @param uniformPath                   The uniform path of the file.
	 */
	public static void correctLineCoverage(String uniformPath, CoverageAdjustmentData adjustmentData,
			LineCoverageInfo coverageInfo, boolean coverageInfoPresentForAllUnits) {

		// The language is not supported by the shallow parser.
		if (!ShallowParserFactory.supportsLanguage(adjustmentData.language())) {
			// Without parser support there are no statement regions, so the coverage is left
			// unchanged.
			return;
		}

		// Must precede the coverable-line computation so statement extension works on the reported
		// coverage before lines are filtered.
		coverageInfo.extendCoverageToStatements(adjustmentData.multilineStatementRegions());
		coverageInfo.setCoverableLines(getCoverableLines(adjustmentData, coverageInfo, coverageInfoPresentForAllUnits, uniformPath));
	}

	/**
	 * Computes the set of lines that a file should get coverage information for depending on whether coverage information is present for
	 * all units or not. The set is after the following cases:
	 *
	 * <ol>
	 * <li>Case one: coverage information is not present for all units
	 * <ul>
	 * <li>{@code coverableLinesInShallowParserFile}</li>
	 * </ul>
	 * </li>
	 * <li>Case two: coverage information is present for all units
	 * <ul>
	 * <li>{@code coverableLinesInCoverageFile - filterLines} for languages taking coverable lines from coverage reports</li>
	 * <li>{@code coverableLinesInShallowParserFile} intersected with {@code coverableLinesInCoverageFile} for C/C++</li>
	 * </ul>
	 * </li>
	 * </ol>
	 */
	public static CompactLines getCoverableLines(CoverageAdjustmentData adjustmentData, LineCoverageInfo coverageInfo,
			boolean coverageInfoPresentForAllUnits, String uniformPath) {
		return getCoverableLines(adjustmentData.language(), adjustmentData.rawCoverableLines(), adjustmentData.excludedRawLines(), coverageInfo, coverageInfoPresentForAllUnits, uniformPath);
	}

	private static CompactLines getCoverableLines(ELanguage language, CompactLines rawCoverableLines, CompactLines excludedRawLines,
			LineCoverageInfo coverageInfo, boolean coverageInfoPresentForAllUnits, String uniformPath) {
		final CompactLines coverableLines;
		// Taking lines from the report only makes sense when every unit has coverage data;
		// otherwise units absent from the report would lose all their coverable lines.
		if (coverageInfoPresentForAllUnits && CoverableVolumeUtils.useCoverableLinesFromCoverageReports(language)) {
			// Coverable lines are computed by the coverage report for some languages.
			coverableLines = coverageInfo.getAllCoverableLines();
			// Exclude lines that are excluded independent of the coverage report.
			coverableLines.removeAll(excludedRawLines);
		} else {
			// This mutates the adjustment data's own set in place when retainAll runs below, so
			// the same data must not be reused expecting the raw lines.
			coverableLines = rawCoverableLines;
			if (coverageInfoPresentForAllUnits && CoverableVolumeUtils.useCoverableVolumeFilterForCpp(uniformPath)) {
				// For C/C++ a line counts only if both the parser and the report see it, which
				// drops lines the compiler never emitted.
				coverableLines.retainAll(coverageInfo.getAllCoverableLines());
			}
		}

		return coverableLines;
	}

}
