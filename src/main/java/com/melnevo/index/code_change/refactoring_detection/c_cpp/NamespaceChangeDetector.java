package com.melnevo.index.code_change.refactoring_detection.c_cpp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import com.melnevo.index.code_change.refactoring_detection.CLikeMethodRefactoringDetectorStrategyBase.MethodCallPatternMapping;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Recognizes statements that differ only in the qualifiers (namespaces or classes) of called methods, where the
 * called method moved accordingly, e.g. {@code a::f(x);} and {@code b::f(x);} after {@code f} moved from {@code a}
 * to {@code b}.
 */
public class NamespaceChangeDetector implements BiPredicate<List<IToken>, List<IToken>> {

	/** The call patterns of the moved methods. */
	private final MethodCallPatternMapping methodCallPatternMapping;

	/** Constructor. */
	public NamespaceChangeDetector(MethodCallPatternMapping methodCallPatternMapping) {
		this.methodCallPatternMapping = methodCallPatternMapping;
	}

	@Override
	public boolean test(List<IToken> oldTokens, List<IToken> newTokens) {
		List<String> oldQualifiers = new ArrayList<>();
		List<String> newQualifiers = new ArrayList<>();
		List<String> names = new ArrayList<>();
		List<String> oldRest = stripCallQualifiers(oldTokens, oldQualifiers, names);
		List<String> newRest = stripCallQualifiers(newTokens, newQualifiers, new ArrayList<>());
		if (!oldRest.equals(newRest) || oldQualifiers.size() != newQualifiers.size()
				|| oldQualifiers.equals(newQualifiers)) {
			return false;
		}
		for (int i = 0; i < oldQualifiers.size(); i++) {
			if (!oldQualifiers.get(i).equals(newQualifiers.get(i))
					&& !methodCallPatternMapping.isMoved(oldQualifiers.get(i), newQualifiers.get(i), names.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the token texts without the qualifiers of called methods ({@code a :: b :: f (} becomes {@code f (}).
	 * For each call, the qualifier (parts joined with {@code #}, empty if unqualified) and the name are added to the
	 * given lists.
	 */
	private static List<String> stripCallQualifiers(List<IToken> tokens, List<String> qualifiers, List<String> names) {
		List<String> result = new ArrayList<>();
		int i = 0;
		while (i < tokens.size()) {
			int end = i;
			List<String> parts = new ArrayList<>();
			while (end + 2 < tokens.size() && tokens.get(end).getType() == ETokenType.IDENTIFIER
					&& tokens.get(end + 1).getType() == ETokenType.SCOPE) {
				parts.add(tokens.get(end).getText());
				end += 2;
			}
			if (end + 1 < tokens.size() && tokens.get(end).getType() == ETokenType.IDENTIFIER
					&& tokens.get(end + 1).getType() == ETokenType.LPAREN) {
				qualifiers.add(String.join("#", parts));
				names.add(tokens.get(end).getText());
				result.add(tokens.get(end).getText());
				i = end + 1;
			} else {
				result.add(tokens.get(i).getText());
				i++;
			}
		}
		return result;
	}
}
