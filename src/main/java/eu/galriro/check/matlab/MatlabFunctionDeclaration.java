package eu.galriro.check.matlab;

import java.util.List;

import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

/**
 * The signature of a Matlab function, e.g. {@code [a, b] = name(x, y)}: its output and input variables.
 *
 * @param functionOutputTokens
 *            the name tokens of the outputs.
 * @param functionInputTokens
 *            the name tokens of the inputs.
 */
record MatlabFunctionDeclaration(List<IToken> functionOutputTokens,
		List<IToken> functionInputTokens) {

	/** Parses the declaration tokens (after the keyword {@code function}); returns null if they are malformed. */
	static @Nullable MatlabFunctionDeclaration of(List<IToken> tokens) {
		int assignment = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.EQ);
		List<IToken> outputs = assignment < 0 ? List.of() : identifiers(tokens.subList(0, assignment));
		List<IToken> rest = tokens.subList(assignment + 1, tokens.size());
		if (rest.isEmpty() || rest.getFirst().getType() != ETokenType.IDENTIFIER) {
			return null;
		}
		List<IToken> inputs = identifiers(
				TokenStreamUtils.tokensBetweenWithNesting(rest, ETokenType.LPAREN, ETokenType.RPAREN));
		return new MatlabFunctionDeclaration(outputs, inputs);
	}

	private static List<IToken> identifiers(List<IToken> tokens) {
		return tokens.stream().filter(token -> token.getType() == ETokenType.IDENTIFIER).toList();
	}

	/** Returns the name tokens of the inputs. */
	List<IToken> getFunctionInputTokens() {
		return functionInputTokens;
	}

	/** Returns the name tokens of the outputs. */
	List<IToken> getFunctionOutputTokens() {
		return functionOutputTokens;
	}
}
