/*
 * Collects the lines to exclude from coverage. For each comment token, every line of its text is
 * checked against the marker pattern. On a match, the entity at the comment's first line is looked
 * up and kept only if it starts below that line. META entities are then skipped forward through
 * their following siblings. If the entity reached is a METHOD, its whole start-to-end line range
 * is added to the result.
 */
package com.melnevo.index.testcoverage;

import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Excludes the lines of methods that are preceded by a comment containing a "melnevo:coverage ignore method" line
 * from coverage.
 */
public class MelnevoCommentCoverageExclusionStrategy implements ICoverageExclusionStrategy {

	/**
	 * Matches a comment line marking the following method as ignored. Surrounding non-word characters are allowed, so
	 * this works with all kinds of comment syntax.
	 */
	private static final Pattern IGNORE_METHOD_LINE_PATTERN = Pattern
			.compile("(?i)^\\W*teamscale:coverage\\s+ignore\\s+method\\W*$");

	@Override
	public CompactLines computeExcludedFilteredLines(List<ShallowEntity> entities, List<IToken> tokens) {
		DocumentRootShallowEntity.wrapWithRootIfNecessary(entities, "");
		CompactLines excludedLines = new CompactLines();
		for (IToken token : tokens) {
			if (TokenUtils.isCommentToken(token) && containsMarkerLine(token.getText())) {
				// Adds one to the token's line number to match the entity lines that the filter
				// below compares against.
				int commentStartLine = token.getLineNumber() + 1;
				ShallowEntityTraversalUtils.findEntityForLine(commentStartLine, entities, true)
						.filter(entity -> entity.getStartLine() > commentStartLine)
						.map(MelnevoCommentCoverageExclusionStrategy::skipMetaEntities)
						.filter(entity -> entity.getType() == EShallowEntityType.METHOD).ifPresent(
								entity -> excludedLines.addRange(entity.getStartLine(), entity.getEndLine()));
			}
		}
		return excludedLines;
	}

	private static boolean containsMarkerLine(String commentText) {
		// Each line of the comment is matched on its own, so a block comment still counts when any
		// one of its lines is exactly the marker.
		return StringUtils.splitLinesAsList(commentText).stream()
				.anyMatch(line -> IGNORE_METHOD_LINE_PATTERN.matcher(line).matches());
	}

	/**
	 * When a META entity has no following sibling, that META entity is returned, and the METHOD
	 * filter then drops it.
	 */
	private static ShallowEntity skipMetaEntities(ShallowEntity entity) {
		ShallowEntity current = entity;
		while (current.getType() == EShallowEntityType.META) {
			ShallowEntity sibling = ShallowEntityTraversalUtils.getSubsequentSiblingEntity(current);
			if (sibling == null) {
				return current;
			}
			current = sibling;
		}
		return current;
	}
}
