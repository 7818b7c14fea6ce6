/*
 * Helpers that move coverage onto adjusted line numbers. Line coverage is rebuilt into a new
 * LineCoverageInfo, one coverage type at a time, through an ILineAdjuster. Probe coverage is
 * changed in place: probes whose line cannot be mapped are dropped. Lines that the adjuster
 * reports as invalid are gathered in a set and, unless turned off, logged as one warning together
 * with the caller's message suffix. A last helper stretches line coverage over multiline statement
 * regions.
 */
package com.melnevo.index.testcoverage;

import com.melnevo.core.findings.ILineAdjuster;
import com.melnevo.core.findings.LocationAdjuster;
import com.melnevo.index.resource.CoverageAdjustmentData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.sourcecode.coverage.CoverageProbeBase;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility functions for adjusting test coverage. */
public final class TestCoverageUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Creates a new coverage info object with lines shifted with the given adjuster. */
	public static LineCoverageInfo adjustCoverageInfo(LineCoverageInfo coverageInfo, ILineAdjuster adjuster,
			String appendToErrorMessage, boolean reportInvalidLines) {
		// A null input gives a null result, not an exception.
		if (coverageInfo == null) {
			return null;
		}

		// The new info copies both timestamps and the method-accuracy flag. The input is only
		// read, never changed.
		LineCoverageInfo adjustedCoverageInfo = new LineCoverageInfo(coverageInfo.getUploadCommitTimestamp(),
				coverageInfo.getCodeCommitTimestamp(), coverageInfo.isMethodAccurate());

		// Each coverage type's lines are mapped separately, so every moved line keeps its original
		// type.
		for (ELineCoverage lineCoverageType : ELineCoverage.values()) {
			CompactLines relevantLines = lineCoverageType.getRelevantLines(coverageInfo);
			adjustLines(relevantLines, lineCoverageType, adjustedCoverageInfo, adjuster, appendToErrorMessage,
					reportInvalidLines);
		}

		return adjustedCoverageInfo;
	}

	/** Like {@link #adjustCoverageInfo(LineCoverageInfo, ILineAdjuster, String, boolean)} but reports invalid lines. */
	public static LineCoverageInfo adjustCoverageInfo(LineCoverageInfo coverageInfo, ILineAdjuster adjuster,
			String appendToErrorMessage) {
		return adjustCoverageInfo(coverageInfo, adjuster, appendToErrorMessage, true);
	}

	private static void adjustLines(CompactLines lines, ELineCoverage coverageType,
			LineCoverageInfo adjustedCoverageInfo, ILineAdjuster adjuster, String appendToErrorMessage,
			boolean reportInvalidLines) {

		// The set is local to one coverage type, so each type with invalid lines logs its own
		// warning.
		Set<Integer> invalidLines = new HashSet<>();

		for (int line : lines) {
			SimpleRegion adjustedLines = adjuster.adjustLine(line, invalidLines);
			if (adjustedLines == null) {
				continue;
			}

			for (int adjustedLine = adjustedLines.getStart(); adjustedLine <= adjustedLines.getEnd(); adjustedLine++) {
				adjustedCoverageInfo.addLineCoverage(adjustedLine, coverageType);
			}
		}

		if (reportInvalidLines) {
			reportInvalidLines(appendToErrorMessage, invalidLines, adjuster);
		}
	}

	/** Informs about invalid lines found by a {@link ILineAdjuster}. */
	public static void reportInvalidLines(String appendToErrorMessage, Set<Integer> invalidLines,
			ILineAdjuster adjuster) {
		if (!invalidLines.isEmpty()) {
			LOGGER.warn("Encountered invalid lines: " + invalidLines + ". Line count: "
					+ adjuster.getOriginalLineCount() + ". " + appendToErrorMessage);
		}
	}

	/** Adjusts the line of the probes from the {@link ProbeCoverageInfo} using the {@link LocationAdjuster} */
	public static void adjustProbeBasedCoverage(ProbeCoverageInfo probeCoverageInfo, LocationAdjuster adjuster,
			String appendToErrorMessage, boolean reportInvalidLines) {
		if (probeCoverageInfo == null) {
			return;
		}

		Set<Integer> invalidLines = new HashSet<>();
		// Only probes whose line can be mapped are kept. Each kept probe moves to the first line
		// of its adjusted region.
		UnmodifiableList<CoverageProbeBase> probes = probeCoverageInfo.getProbes();
		List<CoverageProbeBase> validProbes = new ArrayList<>();
		for (CoverageProbeBase probe : probes) {
			SimpleRegion adjustedRegion = adjuster.adjustLine(probe.getLine(), invalidLines);

			if (adjustedRegion != null) {
				validProbes.add(probe);
				// Changes the probe object itself, so any other holder of this probe sees the new
				// line as well.
				probe.setLine(adjustedRegion.getStart());
			}
		}

		if (reportInvalidLines) {
			reportInvalidLines(appendToErrorMessage, invalidLines, adjuster);
		}
		// The unmapped probes are dropped by replacing the list with the probes that survived.
		probeCoverageInfo.setProbes(validProbes);
	}

	/**
	 * Like {@link #adjustProbeBasedCoverage(ProbeCoverageInfo, LocationAdjuster, String, boolean)} but reports invalid
	 * lines
	 */
	public static void adjustProbeBasedCoverage(ProbeCoverageInfo probeCoverageInfo, LocationAdjuster adjuster,
			String appendToErrorMessage) {
		adjustProbeBasedCoverage(probeCoverageInfo, adjuster, appendToErrorMessage, true);
	}

	/** Extends the coverage to the multiline statement regions of the given adjustment data. */
	public static void adjustCoverageToStatements(LineCoverageInfo coverage,
												  CoverageAdjustmentData tokenElementLineInfo) {
		// Changes the given coverage in place and returns nothing.
		coverage.extendCoverageToStatements(tokenElementLineInfo.multilineStatementRegions());
	}

	private TestCoverageUtils() {
		// Throws even when called through reflection, so the class is never instantiated.
		throw new UtilsInstantiationNotSupportedException();
	}

}
