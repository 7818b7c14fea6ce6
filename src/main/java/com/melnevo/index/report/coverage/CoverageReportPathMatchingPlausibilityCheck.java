package com.melnevo.index.report.coverage;

import com.melnevo.core.findings.SimpleValidLinesFilter;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.path_lookup.IPathMatchingPlausibilityCheck;

import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.string.StringUtils;

/** Plausibility check using the covered lines from a coverage report. */
public class CoverageReportPathMatchingPlausibilityCheck implements IPathMatchingPlausibilityCheck {

	private static final Logger LOGGER = LogManager.getLogger();

	private final CoverageInfoRetriever coverageInfoRetriever;
	private final String pathPrefix;
	private final Set<String> allPaths;
	private final boolean disablePlausibilityCheckForPathMapping;

	private final TokenElementLineInfoIndex tokenElementLineInfoIndex;

	public CoverageReportPathMatchingPlausibilityCheck(TokenElementLineInfoIndex tokenElementLineInfoIndex,
			CoverageInfoRetriever coverageInfoRetriever, String pathPrefix, boolean disablePlausibilityCheckForPathMapping) {
		this.tokenElementLineInfoIndex = tokenElementLineInfoIndex;
		this.coverageInfoRetriever = coverageInfoRetriever;
		this.pathPrefix = pathPrefix;
		// The path set is taken once here, so paths added to the retriever later are not seen by
		// check.
		this.allPaths = coverageInfoRetriever.getAllPaths();
		this.disablePlausibilityCheckForPathMapping = disablePlausibilityCheckForPathMapping;
	}

	/**
	 * Uses the report (coverages) to determine plausibility. Checks if all covered
	 * lines are numbered equal or smaller than the number of lines in the file
	 */
	@Override
	public boolean check(String pathMatchingCandidate, String pathFromReport) {
		// report paths expected as starting with `pathPrefix`. Only
		// compare other paths if they start with `pathPrefix`.
		if (pathPrefix != null) {
			if (!pathMatchingCandidate.startsWith(pathPrefix)) {
				LOGGER.warn("pathMatchingCandidate: {} pathFromReport: {} pathPrefix: {}", pathMatchingCandidate, pathFromReport, pathPrefix);
				return false;
			}
		}

		// With prefix "src", report path "src/a/B.java" is looked up as "a/B.java"; a prefix
		// already ending in the separator is not doubled.
		String reportPathWithoutPrefix = pathFromReport;
		if (!StringUtils.isEmpty(pathPrefix)) {
			reportPathWithoutPrefix = StringUtils.stripPrefix(pathFromReport,
					StringUtils.ensureEndsWith(pathPrefix, UniformPathUtils.SEPARATOR));
		}
		// Runs before the disable flag, so even with plausibility checks off an unknown report
		// path is rejected.
		if (!allPaths.contains(reportPathWithoutPrefix)) {
			LOGGER.error("No coverage info found for report path {}", pathFromReport);
			return false;
		}

		if (disablePlausibilityCheckForPathMapping) {
			return true;
		}

		// This lookup uses the stripped report path, as the paths set does; when no entry exists the
		// candidate is accepted.
		LineCoverageInfo lineCoverageInfo = coverageInfoRetriever.getAllLineCoverage().get(reportPathWithoutPrefix);
		if (lineCoverageInfo == null) {
			return true;
		}
		int highestLineNumber = lineCoverageInfo.getHighestLineNumber();
		// A highest line of 0 means no covered line to test against the file length, so the
		// candidate is accepted.
		if (highestLineNumber == 0) {
			return true;
		}

		Optional<Integer> lineCount;
		try {
			// A storage failure and a missing line count both reject the candidate rather than
			// accept it.
			lineCount = tokenElementLineInfoIndex.getLineCount(pathMatchingCandidate);
			if (lineCount.isEmpty()) {
				// Most likely this not a source file
				LOGGER.warn("Could not find line info for path {}", pathMatchingCandidate);
				return false;
			}
		} catch (StorageException e) {
			LOGGER.warn("Could not open token element line info index for path {}", pathMatchingCandidate);
			return false;
		}
		SimpleValidLinesFilter validLinesFilter = new SimpleValidLinesFilter(lineCount.get());
		// A report covering line 120 rejects a candidate file that has only 100 lines.
		boolean isValidLine = validLinesFilter.isValidLine(highestLineNumber);
		if (!isValidLine) {
			LOGGER.warn("Path {} has implausible covered line: {}", pathMatchingCandidate, highestLineNumber);
		}
		return isValidLine;
	}
}
