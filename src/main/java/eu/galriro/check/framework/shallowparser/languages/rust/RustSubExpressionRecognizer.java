/*
 * Decides, at one token offset of a Rust token stream, whether an expression-bearing construct
 * starts there, and either hands the tokens to the parser's IN_EXPRESSION state or skips a
 * delimited region without parsing it. matchesLocally tries the checks in a fixed order: macro
 * invocation, keyword-led structure, operator or delimiter followed by '{', scrutinee or
 * struct-pattern brace, then closure. Each check is a static look at neighbouring tokens, so no
 * state is kept between calls. The result is the offset just past what was consumed, or the result
 * of the nested parse.
 */
package eu.galriro.check.framework.shallowparser.languages.rust;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;

import java.util.List;
import java.util.Locale;

/**
 * Recognizes expressions (e.g., parameter lists, array indexes, calls) to continue parsing in the IN_EXPRESSION state.
 */
public class RustSubExpressionRecognizer extends RecognizerBase<RustShallowParser.ERustParserStates> {

	/**
	 * Keywords that introduce sub-structures containing expressions. No IDENTIFIER needed because these
	 * keywords produce distinct token types. FOR followed by '<' is handled separately:
	 * {@code for<'a> Trait<'a>} (Higher-Ranked Trait Bounds) must not be treated as a for-loop.
	 */
	private static final ITokenMatcher SUB_STRUCTURE_START_TOKENS = ITokenMatcher.anyOfType(
			ETokenType.IF, ETokenType.MATCH, ETokenType.ASYNC, ETokenType.UNSAFE, ETokenType.TRY, ETokenType.CONST,
			ETokenType.LOOP, ETokenType.FOR, ETokenType.WHILE);

	/**
	 * An operator or delimiter that is not in SUB_BLOCK_EXCLUDED_TOKENS and is directly followed
	 * by '{' marks the start of a block inside an expression.
	 */
	private static final ITokenMatcher SUB_BLOCK_INDICATOR_CLASSES = ITokenMatcher.anyOfClass(
			ETokenType.ETokenClass.OPERATOR, ETokenType.ETokenClass.DELIMITER);

	/**
	 * These tokens never start a sub-block, even when a '{' follows them.
	 */
	private static final ITokenMatcher SUB_BLOCK_EXCLUDED_TOKENS = ITokenMatcher.anyOfType(
			ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE,
			ETokenType.GT, ETokenType.SEMICOLON, ETokenType.LBRACE, ETokenType.QUESTION, ETokenType.NOT,
			ETokenType.SLICE, ETokenType.RANGE_OPERATOR, ETokenType.SCOPE, ETokenType.LPAREN);
	
	/**
	 * A '|' or '||' counts as a closure start only if the token before it is an operator or
	 * delimiter.
	 */
	private static final ITokenMatcher LAMBDA_INDICATOR_CLASSES = ITokenMatcher.anyOfClass(
			ETokenType.ETokenClass.OPERATOR, ETokenType.ETokenClass.DELIMITER);
	
	/**
	 * After a closing bracket or '?', a following '|' is not treated as starting a closure.
	 */
	private static final ITokenMatcher LAMBDA_EXCLUDED_TOKENS = ITokenMatcher.anyOfType(
			ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE, ETokenType.QUESTION);

	/**
	 * Closure modifier tokens {@code move}, {@code async}, and {@code use}
	 * that may precede the pipe operator of a lambda, e.g. {@code move|x|}, {@code async||}, {@code async move|x|}, {@code use|x|}.
	 */
	private static final ITokenMatcher CLOSURE_MODIFIER_TOKENS = ITokenMatcher.anyOfType(
			ETokenType.MOVE, ETokenType.ASYNC, ETokenType.USE);

	/**
	 * '||' covers closures with no parameters.
	 */
	private static final ITokenMatcher LAMBDA_START_TOKENS = ITokenMatcher.anyOfType(
			ETokenType.OR, ETokenType.OROR);

	@Override
	protected int matchesLocally(ParserState<RustShallowParser.ERustParserStates> parserState, List<IToken> tokens,
			int startOffset) {
		if (startOffset < tokens.size()) {
			// Macros are checked first so that a whole invocation such as {@code vec![...]} is
			// consumed as one unit, and its inner tokens are not examined by the later checks.
			int macroEnd = skipMacroInvocation(tokens, startOffset);
			if (macroEnd != -1) {
				return macroEnd;
			}
			if (isSubStructureStart(tokens, startOffset)) {
				// The keyword itself is not consumed, so the expression state sees it first.
				return parserState.parse(RustShallowParser.ERustParserStates.IN_EXPRESSION, tokens, startOffset);
			}
			if (isSubBlockStart(tokens, startOffset)) {
				// Parsing resumes after the operator: for {@code = {} at offset 5, the nested
				// parse starts at the brace at offset 6.
				return parserState.parse(RustShallowParser.ERustParserStates.IN_EXPRESSION, tokens, startOffset + 1);
			}
			if (isBareBlockScrutinee(tokens, startOffset) || isStructPatternBraceStart(tokens, startOffset)) {
				// The brace region is skipped whole and its contents are not parsed; an unbalanced
				// brace yields -1.
				return skipMatchingBrace(tokens, startOffset);
			}
			if (isClosureModifierStart(tokens, startOffset) || isLambdaStart(tokens, startOffset)) {
				return parserState.parse(RustShallowParser.ERustParserStates.IN_EXPRESSION, tokens, startOffset);
			}
		}
		return NO_MATCH;
	}

	private static boolean isSubStructureStart(List<IToken> tokens, int startOffset) {
		if (!SUB_STRUCTURE_START_TOKENS.matches(tokens.get(startOffset))) {
			return false;
		}
		// {@code for<'a>} is a higher-ranked bound, not a loop.
		if (tokens.get(startOffset).getType() == ETokenType.FOR
				&& startOffset + 1 < tokens.size()
				&& tokens.get(startOffset + 1).getType() == ETokenType.LT) {
			return false;
		}
		// A keyword directly after '[', ')', ']' or '>' does not start a sub-structure; at offset
		// 0 there is no previous token, so it does.
		if (startOffset > 0) {
			ETokenType prevType = tokens.get(startOffset - 1).getType();
			return prevType != ETokenType.LBRACK && prevType != ETokenType.RPAREN
					&& prevType != ETokenType.RBRACK && prevType != ETokenType.GT;
		}
		return true;
	}

	private static boolean isClosureModifierStart(List<IToken> tokens, int startOffset) {
		IToken token = tokens.get(startOffset);
		if (!CLOSURE_MODIFIER_TOKENS.matches(token)) {
			return false;
		}
		// Up to two modifiers are accepted, e.g. {@code async move |x|}: async at 0, move at 1,
		// '|' at 2.
		int nextOffset = startOffset + 1;
		if (nextOffset < tokens.size()) {
			IToken nextToken = tokens.get(nextOffset);
			if (CLOSURE_MODIFIER_TOKENS.matches(nextToken)) {
				nextOffset++;
				if (nextOffset >= tokens.size()) {
					return false;
				}
				nextToken = tokens.get(nextOffset);
			}
			return LAMBDA_START_TOKENS.matches(nextToken);
		}
		return false;
	}

	private static boolean isSubBlockStart(List<IToken> tokens, int startOffset) {
		IToken firstToken = tokens.get(startOffset);
		if (SUB_BLOCK_EXCLUDED_TOKENS.matches(firstToken)) {
			return false;
		}
		if (!SUB_BLOCK_INDICATOR_CLASSES.matches(firstToken)) {
			return false;
		}
		// The operator must be immediately followed by '{', with no tokens in between.
		if (!TokenStreamUtils.hasTokenTypeSequence(tokens, startOffset + 1, ETokenType.LBRACE)) {
			return false;
		}
		// After '::', the sequence {@code <{} is a turbofish with a block generic argument, as in
		// {@code f::<{ N }>()}, not a sub-block.
		if (firstToken.getType() == ETokenType.LT
				&& startOffset >= 1
				&& tokens.get(startOffset - 1).getType() == ETokenType.SCOPE) {
			return false;
		}
		return true;
	}

	/**
	 * Tokens that, when directly preceding a '{', mark that block as the scrutinee or condition
	 * (e.g. {@code match { ... } { ... }}). Such a block is skipped as a brace-delimited region.
	 */
	private static final ITokenMatcher BLOCK_SCRUTINEE_PRECEDING_TOKENS = ITokenMatcher.anyOfType(
			ETokenType.MATCH, ETokenType.IF, ETokenType.WHILE);

	private static boolean isBareBlockScrutinee(List<IToken> tokens, int startOffset) {
		return tokens.get(startOffset).getType() == ETokenType.LBRACE
				&& startOffset > 0
				&& BLOCK_SCRUTINEE_PRECEDING_TOKENS.matches(tokens.get(startOffset - 1));
	}

	/**
	 * A '{' after a PascalCase identifier is taken as a struct pattern only if the path is not
	 * after an assignment, comparison or condition keyword and the brace content starts like a
	 * field list.
	 */
	private static boolean isStructPatternBraceStart(List<IToken> tokens, int startOffset) {
		if (tokens.get(startOffset).getType() == ETokenType.LBRACE && startOffset >= 1) {
			IToken prevToken = tokens.get(startOffset - 1);
			if (prevToken.getType() == ETokenType.IDENTIFIER
					&& isPascalCase(prevToken.getText())) {
				if (isPathPrecededByNonStructOperator(tokens, startOffset - 1)) {
					return false;
				}
				return looksLikeStructFields(tokens, startOffset + 1);
			}
		}
		return false;
	}

	/**
	 * Checks whether the path ending at {@code identifierOffset} is preceded by an assignment, a
	 * comparison or a {@code match}, {@code if} or {@code while} keyword. In that case the following
	 * brace must not be treated as a struct-pattern brace.
	 */
	private static boolean isPathPrecededByNonStructOperator(List<IToken> tokens, int identifierOffset) {
		int pathStart = identifierOffset;
		// Walks back over {@code a::b::} pairs so that the check below looks at the token before
		// the whole path.
		while (pathStart >= 2
				&& tokens.get(pathStart - 1).getType() == ETokenType.SCOPE
				&& tokens.get(pathStart - 2).getType() == ETokenType.IDENTIFIER) {
			pathStart -= 2;
		}
		pathStart = skipTurbofishBackward(tokens, pathStart);

		if (pathStart > 0) {
			ETokenType tokenBeforePath = tokens.get(pathStart - 1).getType();
			return tokenBeforePath == ETokenType.EQ
					|| tokenBeforePath == ETokenType.EQEQ
					|| tokenBeforePath == ETokenType.NOTEQ
					|| tokenBeforePath == ETokenType.GTEQ
					|| tokenBeforePath == ETokenType.LTEQ
					|| tokenBeforePath == ETokenType.MATCH
					|| tokenBeforePath == ETokenType.IF
					|| tokenBeforePath == ETokenType.WHILE;
		}
		return false;
	}

	/**
	 * Skips a backward turbofish segment ({@code ::<...>}) preceding a path start.
	 * Returns the adjusted path start so that operators before the turbofish are also checked.
	 */
	private static int skipTurbofishBackward(List<IToken> tokens, int pathStart) {
		// Trace for {@code foo :: < T > :: Bar {} at offsets 0 to 7, called with 6: the '::' at 5
		// moves the check to 5, the '>' at 4 starts a scan that meets '<' at 2 and stops with i =
		// 1, then '::' at 1 and foo at 0 give a path start of 0.
		int turbofishCheck = pathStart;
		if (turbofishCheck >= 2 && tokens.get(turbofishCheck - 1).getType() == ETokenType.SCOPE) {
			turbofishCheck--;
		}
		// Nested '>' and '<' are counted so that generic arguments such as {@code <Vec<T>>} are
		// crossed as one segment.
		if (turbofishCheck >= 3 && tokens.get(turbofishCheck - 1).getType() == ETokenType.GT) {
			int nesting = 1;
			int i = turbofishCheck - 2;
			while (i >= 0 && nesting > 0) {
				ETokenType type = tokens.get(i).getType();
				if (type == ETokenType.GT) nesting++;
				else if (type == ETokenType.LT) nesting--;
				i--;
			}
			// After the scan, i points to the token before the matching '<', which must be '::'
			// preceded by an identifier for this to be a turbofish.
			if (nesting == 0 && i >= 1
					&& tokens.get(i).getType() == ETokenType.SCOPE
					&& tokens.get(i - 1).getType() == ETokenType.IDENTIFIER) {
				pathStart = i - 1;
				while (pathStart >= 2
						&& tokens.get(pathStart - 1).getType() == ETokenType.SCOPE
						&& tokens.get(pathStart - 2).getType() == ETokenType.IDENTIFIER) {
					pathStart -= 2;
				}
			}
		}
		return pathStart;
	}

	private static boolean looksLikeStructFields(List<IToken> tokens, int contentStart) {
		if (contentStart >= tokens.size()) {
			return false;
		}
		ETokenType firstType = tokens.get(contentStart).getType();

		if (firstType == ETokenType.RBRACE) {
			return true;
		}
		if (firstType == ETokenType.SLICE) {
			return true;
		}
		if (firstType == ETokenType.REF || firstType == ETokenType.MUT) {
			return true;
		}
		if (firstType == ETokenType.IDENTIFIER && contentStart + 1 < tokens.size()) {
			ETokenType secondType = tokens.get(contentStart + 1).getType();
			return secondType == ETokenType.COLON
					|| secondType == ETokenType.COMMA
					|| secondType == ETokenType.RBRACE;
		}
		return false;
	}

	/**
	 * "Point" passes, "P" fails on length, and "FOO" fails because it equals its own upper-case
	 * form; Locale.ROOT keeps the comparison independent of the default locale.
	 */
	private static boolean isPascalCase(String text) {
		return text.length() > 1
				&& Character.isUpperCase(text.charAt(0))
				&& !text.equals(text.toUpperCase(Locale.ROOT));
	}

	private static int skipMacroInvocation(List<IToken> tokens, int startOffset) {
		ETokenType firstType = tokens.get(startOffset).getType();
		boolean isValidPathRoot = firstType == ETokenType.IDENTIFIER
				|| firstType == ETokenType.CRATE
				|| firstType == ETokenType.SELF
				|| firstType == ETokenType.SUPER;
		if (!isValidPathRoot) {
			return -1;
		}

		int notOffset = startOffset + 1;
		while (notOffset + 1 < tokens.size()
				&& tokens.get(notOffset).getType() == ETokenType.SCOPE
				&& tokens.get(notOffset + 1).getType() == ETokenType.IDENTIFIER) {
			notOffset += 2;
		}

		if (notOffset >= tokens.size() || tokens.get(notOffset).getType() != ETokenType.NOT) {
			return -1;
		}

		// A bare crate, self or super keyword directly followed by '!' is not a macro invocation.
		if (firstType != ETokenType.IDENTIFIER && notOffset == startOffset + 1) {
			return -1;
		}

		int delimOffset = notOffset + 1;
		if (delimOffset >= tokens.size()) {
			return -1;
		}

		ETokenType openType = tokens.get(delimOffset).getType();
		ETokenType closeType;
		if (openType == ETokenType.LPAREN) {
			closeType = ETokenType.RPAREN;
		} else if (openType == ETokenType.LBRACK) {
			closeType = ETokenType.RBRACK;
		} else if (openType == ETokenType.LBRACE) {
			closeType = ETokenType.RBRACE;
		} else {
			return -1;
		}

		// The search begins after the opening delimiter and looks for its matching close of the
		// same kind.
		int closingDelim = TokenStreamUtils.findMatchingClosingToken(tokens, delimOffset + 1, openType, closeType);
		if (closingDelim != -1) {
			return closingDelim + 1;
		}
		return -1;
	}

	private static int skipMatchingBrace(List<IToken> tokens, int startOffset) {
		int closingBrace = TokenStreamUtils.findMatchingClosingToken(tokens, startOffset + 1,
				ETokenType.LBRACE, ETokenType.RBRACE);
		if (closingBrace != -1) {
			return closingBrace + 1;
		}
		return -1;
	}
	
	private static boolean isLambdaStart(List<IToken> tokens, int startOffset) {
		if (!isLambdaIndicated(tokens, startOffset)) {
			return false;
		}
		return startOffset >= 0 && LAMBDA_START_TOKENS.matches(tokens.get(startOffset));
	}

	private static boolean isLambdaIndicated(List<IToken> tokens, int startOffset) {
		// A '|' at offset 0 has no preceding token and is never taken as a closure start.
		if (startOffset <= 0) {
			return false;
		}
		IToken previousToken = tokens.get(startOffset - 1);
		// A modifier directly before the pipe, as in {@code move |x|}, always marks a closure.
		if (CLOSURE_MODIFIER_TOKENS.matches(previousToken)) {
			return true;
		}
		if (LAMBDA_EXCLUDED_TOKENS.matches(previousToken)) {
			return false;
		}
		if (previousToken.getType() == ETokenType.LBRACK) {
			// A '[' directly after '!' opens a macro body, so a '|' right after it is not treated
			// as a closure start.
			if (startOffset >= 2 && tokens.get(startOffset - 2).getType() == ETokenType.NOT) {
				return false;
			}
			return LAMBDA_INDICATOR_CLASSES.matches(previousToken);
		}
		return LAMBDA_INDICATOR_CLASSES.matches(previousToken);
	}
}
