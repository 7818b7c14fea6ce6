/*
 * Decides whether a candidate path is plausible for a set of lines that coverage reports as
 * covered. An empty line set always passes. Otherwise the candidate's line count is read from the
 * token element line info index, and every covered line must pass a SimpleValidLinesFilter built
 * from that count. A storage error or a missing line count rejects the candidate.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.core.findings.SimpleValidLinesFilter;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.path_lookup.IPathMatchingPlausibilityCheck;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Class to check if the covered lines are valid for the given path.
 */
public class TestWiseCoveragePathMatchingPlausibilityCheck implements IPathMatchingPlausibilityCheck {

	private static final Logger LOGGER = LogManager.getLogger();

	private final CompactLines coveredLines;
	private final TokenElementLineInfoIndex tokenElementLineInfoIndex;

	public TestWiseCoveragePathMatchingPlausibilityCheck(TokenElementLineInfoIndex tokenElementLineInfoIndex,
														 CompactLines coveredLines) {
		this.tokenElementLineInfoIndex = tokenElementLineInfoIndex;
		this.coveredLines = coveredLines;
	}

	@Override
	public boolean check(String patchMatchingCandidate, String lookedUpPath) {
		// With no covered lines there is nothing that could contradict the candidate, so it is
		// accepted without touching the index.
		if (coveredLines.isEmpty()) {
			return true;
		}
		Optional<Integer> lineCount;
		try {
			lineCount = tokenElementLineInfoIndex.getLineCount(patchMatchingCandidate);
		} catch (StorageException e) {
			LOGGER.warn("Could not open token element line info index for path {}", patchMatchingCandidate);
			return false;
		}
		if (lineCount.isEmpty()) {
			LOGGER.warn("Could not find line count for path {}", patchMatchingCandidate);
			return false;
		}

		SimpleValidLinesFilter validLinesFilter = new SimpleValidLinesFilter(lineCount.get());

		// The first covered line the filter rejects makes the whole candidate implausible.
		for (int coveredLine : coveredLines) {
			if (!validLinesFilter.isValidLine(coveredLine)) {
				return false;
			}
		}
		return true;
	}

}
