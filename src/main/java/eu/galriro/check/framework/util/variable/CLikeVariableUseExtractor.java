package eu.galriro.check.framework.util.variable;

import java.util.ArrayList;
import java.util.List;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Finds the reads of a variable in the tokens of C-like languages. A field may be read as {@code this.x} or,
 * unless a local variable shadows it, as plain {@code x}; a plain assignment {@code x = ...} is a write, not a
 * read.
 */
public class CLikeVariableUseExtractor {

	/** The operator of member access, e.g. the dot. */
	private final ITokenMatcher accessOperator;

	/** The tokens that may name the variable. */
	private final ITokenMatcher identifiers;

	/** Constructor. */
	public CLikeVariableUseExtractor(ITokenMatcher accessOperator, ITokenMatcher identifiers) {
		this.accessOperator = accessOperator;
		this.identifiers = identifiers;
	}

	/** Returns the indexes of the tokens that read the variable. */
	public List<Integer> extractVariableReads(List<IToken> tokens, String variableName, boolean isField,
			boolean isShadowed) {
		List<Integer> reads = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (!token.getText().equals(variableName) || !(identifiers.matches(token) || token.getType().isIdentifier())) {
				continue;
			}
			boolean qualified = i > 0 && accessOperator.matches(tokens.get(i - 1));
			boolean thisQualified = qualified && i > 1 && (tokens.get(i - 2).getType() == ETokenType.THIS
					|| tokens.get(i - 2).getType() == ETokenType.SELF);
			boolean matchesVariable = thisQualified ? isField : !qualified && !(isField && isShadowed);
			boolean written = i + 1 < tokens.size() && tokens.get(i + 1).getType() == ETokenType.EQ;
			if (matchesVariable && !written) {
				reads.add(i);
			}
		}
		return reads;
	}
}
