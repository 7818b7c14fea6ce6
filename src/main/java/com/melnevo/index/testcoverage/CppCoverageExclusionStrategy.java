package com.melnevo.index.testcoverage;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.List;

import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Excludes the lines marked by the comments of the gcov tool family: a line with an {@code LCOV_EXCL_LINE} (or
 * {@code GCOVR_EXCL_LINE}) comment, and the lines from an {@code LCOV_EXCL_START} to the next {@code LCOV_EXCL_STOP}
 * (or the {@code GCOVR_} variants).
 */
public class CppCoverageExclusionStrategy implements ICoverageExclusionStrategy {

	@Override
	public CompactLines computeExcludedFilteredLines(List<ShallowEntity> entities, List<IToken> tokens) {
		CompactLines excludedLines = new CompactLines();
		int rangeStart = -1;
		for (IToken token : tokens) {
			if (!TokenUtils.isCommentToken(token)) {
				continue;
			}
			String text = token.getText();
			int line = token.getLineNumber() + 1;
			if (text.contains("LCOV_EXCL_LINE") || text.contains("GCOVR_EXCL_LINE")) {
				excludedLines.add(line);
			}
			if ((text.contains("LCOV_EXCL_START") || text.contains("GCOVR_EXCL_START")) && rangeStart < 0) {
				rangeStart = line;
			} else if ((text.contains("LCOV_EXCL_STOP") || text.contains("GCOVR_EXCL_STOP")) && rangeStart >= 0) {
				excludedLines.addRange(rangeStart, line);
				rangeStart = -1;
			}
		}
		return excludedLines;
	}
}
