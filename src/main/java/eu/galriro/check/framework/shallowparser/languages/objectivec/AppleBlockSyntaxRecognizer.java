package eu.galriro.check.framework.shallowparser.languages.objectivec;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.CStyleShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

import java.util.List;
import java.util.Set;

/**
 * "Apple Blocks" are anonymous functions that can be used alongside C, Objective-C,
 * and C++ code.
 * 
 * A Block literal begins with the operator symbol ^ (caret). The parameters of a
 * block literal (if required) and the body of the block are specified within the
 * enclosing curly braces
 * 
 * Blocks can refer to: parameters, local variables, global variables, static variables
 * and variables with __block storage
 */
public final class AppleBlockSyntaxRecognizer extends RecognizerBase<EGenericParserStates> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int matchesLocally(ParserState<EGenericParserStates> parserState, List<IToken> tokens, int startOffset) {
		// Caret operator needs to be checked against Objective C code first to not misinterpret
		// it as XOR:
		if (isBlockSyntaxOperator(tokens, startOffset)) {
			// Check for valid variants
			if (ITokenMatcher.anyOfType(ETokenType.LPAREN, ETokenType.LBRACE).matches(tokens.get(startOffset + 1))) {
				// Method signature starts with parameters
				int indexOfBodyOpeningLbrace = CStyleShallowParserBase.skipOptionalParameters(tokens, startOffset + 1);
				// skipOptionalParameters signals failure with -1 and may also return an index past
				// the end, so both are checked before the token is read.
				if (indexOfBodyOpeningLbrace != -1 && indexOfBodyOpeningLbrace < tokens.size()
						&& ETokenType.LBRACE.matches(tokens.get(indexOfBodyOpeningLbrace))) {
					// Parsing starts at the caret, so the IN_EXPRESSION rule that begins with XOR
					// creates the block node and consumes it up to its closing brace.
					return parserState.parse(EGenericParserStates.IN_EXPRESSION, tokens, startOffset);
				}
			} else {
				// Statements starts with return type "^${return type} {" or "^{";
				// i.e.:
				// ^BOOL (SessionMsg *m1, SessionMsg *m2) {
				// ^BOOL(int arg) {
				// ^{
				int parameterListStartOrLambdaBodyStartIndex = getParameterListStartOrLambdaBodyStartIndex(tokens,
						startOffset);
				// No delimiter follows the caret, so this cannot be a block start and nothing is
				// consumed.
				if (parameterListStartOrLambdaBodyStartIndex == -1) {
					return NO_MATCH;
				}

				// Only a parenthesis or brace continues the block forms; a semicolon, comma, "||"
				// or "&&" ends the expression first and falls through to -1.
				switch (tokens.get(parameterListStartOrLambdaBodyStartIndex).getType()) {
					case LBRACE:
						// Body of block starts closely after caret operator
						// ^{
						// return ... return-body... }
						int paramRparenIndex = TokenStreamUtils.firstTokenMatching(tokens, startOffset + 2,
								parameterListStartOrLambdaBodyStartIndex, ETokenType.RPAREN);
						// A ')' between the return type and the '{' (as in "^x) {") means the
						// caret belonged to an enclosing expression, so only the ')'-free form is
						// a block here.
						if (paramRparenIndex == -1) {
							// Missing return type
							return parserState.parse(EGenericParserStates.IN_EXPRESSION, tokens, startOffset);
						}
						// With a ')' found, this caret is not taken as a block and the method
						// returns -1.
						break;
					case LPAREN:
						// Find method body
						// ^${return type} (...) {... body}

						// Skip parameter list
						int parameterRparenIndex = TokenStreamUtils.findMatchingClosingToken(tokens,
								parameterListStartOrLambdaBodyStartIndex + 1, ETokenType.LPAREN, ETokenType.RPAREN);

						// Without a matching ')' the parameter list is unclosed and no block is
						// recognized.
						if (parameterRparenIndex == -1) {
							// Unclosed parameter list
							break;
						}

						// Must be '{' now: "^${return type} (...) {"
						if (parameterRparenIndex + 1 < tokens.size()
								&& tokens.get(parameterRparenIndex + 1).getType() == ETokenType.LBRACE) {
							// Only "^type (...) {" is accepted; "^type (...)" followed by anything
							// else is left to the other rules.
							return parserState.parse(EGenericParserStates.IN_EXPRESSION, tokens, startOffset);
						}
						break;
					default:
						break;
				}
			}

		}
		// -1 reports that no tokens were consumed, so the other recognizers get to try this
		// position.
		return NO_MATCH;
	}

	/**
	 * @return token-index or -1
	 */
	private static int getParameterListStartOrLambdaBodyStartIndex(List<IToken> tokens, int startOffset) {

		// Scanning starts two tokens after the caret because the token right after it is already
		// known not to be '(' or '{'. The stop tokens end an expression, so a search never runs
		// past the end of the current statement.
		int parameterListStartOrLambdaBodyStartIndex = TokenStreamUtils.firstTokenMatching(tokens, startOffset + 2,
				ITokenMatcher.anyOfType(ETokenType.LPAREN, ETokenType.LBRACE, ETokenType.SEMICOLON, ETokenType.COMMA,
						ETokenType.OROR, ETokenType.ANDAND, ETokenType.LT));

		// No stop token remains in the stream, so there is no block body to find.
		if (parameterListStartOrLambdaBodyStartIndex == -1) {
			return -1;
		}

		// A '<' starts a generic argument list inside the return type, for example
		// "^NSArray<NSString *> *(...) {". Each list is skipped and the search resumes after its
		// '>', so nested or repeated lists are handled one after another.
		while (tokens.get(parameterListStartOrLambdaBodyStartIndex).getType() == ETokenType.LT) {
			parameterListStartOrLambdaBodyStartIndex++;
			int endTokenIndex = TokenStreamUtils.findMatchingClosingToken(tokens,
					parameterListStartOrLambdaBodyStartIndex, ETokenType.LT, ETokenType.GT);

			// An unmatched '<' is read as a comparison, not as a type argument list.
			if (endTokenIndex == -1) {
				return -1;
			}

			parameterListStartOrLambdaBodyStartIndex = TokenStreamUtils.firstTokenMatching(tokens, endTokenIndex,
					ITokenMatcher.anyOfType(ETokenType.LPAREN, ETokenType.LBRACE, ETokenType.SEMICOLON,
							ETokenType.COMMA, ETokenType.OROR, ETokenType.ANDAND, ETokenType.LT));

			if (parameterListStartOrLambdaBodyStartIndex == -1) {
				return -1;
			}
		}
		return parameterListStartOrLambdaBodyStartIndex;
	}

	/**
	 * At least two tokens must follow the caret, so reading operatorIndex + 1 and the following
	 * scans stay in range.
	 */
	private static boolean isBlockSyntaxOperator(List<IToken> tokens, int operatorIndex) {
		return tokens.get(operatorIndex).getType() == ETokenType.XOR && operatorIndex + 2 < tokens.size()
				// Filter bit-wise XOR operator
				&& !isArithmeticBitwiseXorOperator(tokens, operatorIndex);
	}

	/**
	 * A caret between an operand and an operand start, as in "a ^ b", "1 ^ (x)" or ") ^ 2", is
	 * bitwise XOR and never starts a block. At index 0 or near the end it counts as not XOR, so
	 * the caller's own bounds checks decide.
	 */
	private static boolean isArithmeticBitwiseXorOperator(List<IToken> tokens, int operatorIndex) {
		if (operatorIndex == 0 || tokens.size() < 2 || operatorIndex + 2 >= tokens.size()) {
			return false;
		}

		return tokens.get(operatorIndex).getType() == ETokenType.XOR
				&& Set.of(ETokenType.INTEGER_LITERAL, ETokenType.IDENTIFIER, ETokenType.RPAREN)
						.contains(tokens.get(operatorIndex - 1).getType())
				&& Set.of(ETokenType.INTEGER_LITERAL, ETokenType.IDENTIFIER, ETokenType.LPAREN)
						.contains(tokens.get(operatorIndex + 1).getType());

	}
}
