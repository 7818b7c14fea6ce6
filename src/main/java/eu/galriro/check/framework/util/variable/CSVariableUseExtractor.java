/*
 * Extends the C-like variable read extraction for C# so that reads inside interpolated strings are
 * also found; the parent's result and the interpolation matches are merged into one list, with the
 * interpolation hits placed first.
 */
package eu.galriro.check.framework.util.variable;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.cs.CsCheckUtils;

import java.util.ArrayList;
import java.util.List;

/** Specialized Variable Use extractor for C# */
public class CSVariableUseExtractor extends CLikeVariableUseExtractor {

	/** C-like constructor */
	public CSVariableUseExtractor(ETokenType accessOperator,
			ITokenMatcher noVariableSuccessorTypes) {
		super(accessOperator, noVariableSuccessorTypes);
	}

	/** Also checks for variable uses in interpolated strings */
	@Override
	public List<Integer> extractVariableReads(List<IToken> tokens,
			String variableName, boolean isField, boolean isShadowed) {
		List<Integer> uses = super.extractVariableReads(tokens, variableName,
				isField, isShadowed);
		List<Integer> usesWithInterpolation = new ArrayList<>();
		usesWithInterpolation.addAll(CsCheckUtils
				.checkForVariableUseInStringInterpolation(tokens, variableName));
		// The two lists are simply concatenated, without sorting or removing duplicates, so
		// interpolation indexes always come ahead of the ordinary ones.
		usesWithInterpolation.addAll(uses);
		return usesWithInterpolation;
	}
}
