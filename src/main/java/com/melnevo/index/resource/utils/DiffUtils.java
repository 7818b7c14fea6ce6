package com.melnevo.index.resource.utils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.algo.Diff;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

/**
 * Utilities for diffs between two versions of a file.
 */
public final class DiffUtils {

	private DiffUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether the code in the given region of the current version of a file was changed compared to the
	 * previous version. The versions are compared token by token, ignoring comments and layout: the region counts as
	 * changed if one of its tokens was inserted or changed, or if tokens between two of its tokens were deleted.
	 *
	 * @param currentLocation
	 *            the region in the current version (raw offsets, inclusive end)
	 * @throws DiffComputationLanguageException
	 *             if the two versions have different languages and thus cannot be compared token by token
	 * @throws DiffComputationException
	 *             if the region does not lie in the current version
	 */
	public static boolean isChanged(TextRegionLocation currentLocation, TokenElementInfo previousElement,
			TokenElementInfo currentElement) throws DiffComputationException {
		if (previousElement.getLanguage() != currentElement.getLanguage()) {
			throw new DiffComputationLanguageException("The language of " + currentElement.getUniformPath()
					+ " changed from " + previousElement.getLanguage() + " to " + currentElement.getLanguage());
		}
		int start = currentLocation.getRawStartOffset();
		int end = currentLocation.getRawEndOffset();
		if (start < 0 || end < start || start >= currentElement.getText().length()) {
			throw new DiffComputationException("Region " + start + "-" + end + " does not lie in "
					+ currentElement.getUniformPath() + " of length " + currentElement.getText().length());
		}

		List<IToken> previousTokens = getCodeTokens(previousElement);
		List<IToken> currentTokens = getCodeTokens(currentElement);
		boolean[] previousMatched = new boolean[previousTokens.size()];
		boolean[] currentMatched = new boolean[currentTokens.size()];
		Diff.match(toComparableTokens(previousTokens), toComparableTokens(currentTokens), previousMatched,
				currentMatched);

		// the n-th matched current token belongs to the n-th matched previous token
		int previousIndex = -1;
		int lastPreviousIndexInRegion = -1;
		for (int i = 0; i < currentTokens.size(); i++) {
			if (currentMatched[i]) {
				previousIndex = nextMatched(previousMatched, previousIndex);
			}
			IToken token = currentTokens.get(i);
			if (token.getOffset() < start || token.getOffset() > end) {
				continue;
			}
			if (!currentMatched[i]
					|| lastPreviousIndexInRegion >= 0 && previousIndex != lastPreviousIndexInRegion + 1) {
				return true;
			}
			lastPreviousIndexInRegion = previousIndex;
		}
		return false;
	}

	/** Returns the index of the next matched element after the given index. */
	private static int nextMatched(boolean[] matched, int index) {
		int next = index + 1;
		while (next < matched.length && !matched[next]) {
			next++;
		}
		return next;
	}

	/** Returns the tokens of the element's text without comments. */
	private static List<IToken> getCodeTokens(TokenElementInfo element) {
		List<IToken> tokens = new ArrayList<>();
		for (IToken token : ScannerUtils.getTokens(element.getText(), element.getLanguage(),
				element.getUniformPath())) {
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				tokens.add(token);
			}
		}
		return tokens;
	}

	/** Returns the tokens in a form that is equal for tokens of the same type and text. */
	private static List<String> toComparableTokens(List<IToken> tokens) {
		return tokens.stream().map(token -> token.getType() + ":" + token.getText()).toList();
	}

	/** Thrown if a diff cannot be computed. */
	public static class DiffComputationException extends Exception {

		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public DiffComputationException(String message) {
			super(message);
		}
	}

	/** Thrown if a diff cannot be computed because of the languages of the compared versions. */
	public static class DiffComputationLanguageException extends DiffComputationException {

		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public DiffComputationLanguageException(String message) {
			super(message);
		}
	}
}
