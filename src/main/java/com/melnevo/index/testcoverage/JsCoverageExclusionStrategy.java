package com.melnevo.index.testcoverage;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Excludes the lines marked by the ignore hints of the JavaScript coverage tools: {@code istanbul ignore file} (or
 * {@code c8 ignore file}) excludes the whole file, {@code istanbul ignore next} (or {@code c8 ignore next}) the
 * entity following the comment, and {@code c8 ignore start}/{@code c8 ignore stop} the lines in between.
 */
public class JsCoverageExclusionStrategy implements ICoverageExclusionStrategy {

	private static final Pattern IGNORE_FILE = Pattern.compile("\\b(istanbul|c8)\\s+ignore\\s+file\\b");

	private static final Pattern IGNORE_NEXT = Pattern.compile("\\b(istanbul|c8)\\s+ignore\\s+next\\b");

	private static final Pattern IGNORE_START = Pattern.compile("\\bc8\\s+ignore\\s+start\\b");

	private static final Pattern IGNORE_STOP = Pattern.compile("\\bc8\\s+ignore\\s+stop\\b");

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
			if (IGNORE_FILE.matcher(text).find() && !tokens.isEmpty()) {
				excludedLines.addRange(1, tokens.get(tokens.size() - 1).getLineNumber() + 1);
				return excludedLines;
			}
			if (IGNORE_NEXT.matcher(text).find()) {
				ShallowEntityTraversalUtils.findEntityForLine(line, entities, true)
						.filter(entity -> entity.getStartLine() > line)
						.ifPresent(entity -> excludedLines.addRange(entity.getStartLine(), entity.getEndLine()));
			}
			if (IGNORE_START.matcher(text).find() && rangeStart < 0) {
				rangeStart = line;
			} else if (IGNORE_STOP.matcher(text).find() && rangeStart >= 0) {
				excludedLines.addRange(rangeStart, line);
				rangeStart = -1;
			}
		}
		return excludedLines;
	}
}
