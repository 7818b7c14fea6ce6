package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Recognizes statements that differ only in explicit accesses of members through {@code this->}, e.g.
 * {@code x = 1;} and {@code this->x = 1;}.
 */
public class CppThisKeywordInsertionDetector implements BiPredicate<List<IToken>, List<IToken>> {

	@Override
	public boolean test(List<IToken> oldTokens, List<IToken> newTokens) {
		return CLikeMethodRefactoringDetectorStrategyBase.haveSameTexts(withoutThisAccesses(oldTokens),
				withoutThisAccesses(newTokens));
	}

	/** Returns the tokens without {@code this ->} sequences. */
	private static List<IToken> withoutThisAccesses(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.THIS && i + 1 < tokens.size()
					&& (tokens.get(i + 1).getType() == ETokenType.POINTERTO
							|| tokens.get(i + 1).getType() == ETokenType.ARROW)) {
				i++;
			} else {
				result.add(tokens.get(i));
			}
		}
		return result;
	}
}
