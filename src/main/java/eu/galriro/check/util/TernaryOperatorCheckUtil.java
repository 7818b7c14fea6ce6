package eu.galriro.check.util;

import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.PreprocessedTokenStreamUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Utils class used in the context of the ternary operator checks and the python if-else expression check.
 */
public class TernaryOperatorCheckUtil {

	/**
	 * Find all occurrences of ternary operator ('question mark' and 'colon') or the python if-else expression using
	 * 'else' for a statement code.
	 * <p>
	 * Iterates over the own start tokens of the statement.
	 *
	 * @param statement
	 *            the code struct of a statement to be checked
	 *
	 * @return the matching indices where either a question mark or the 'else' keyword is found
	 */
	public static List<Integer> findOccurrences(ShallowEntity statement) {
		List<Integer> finalIndices = new ArrayList<>();

		List<IToken> tokens = statement.ownStartTokens();

		// Question-mark handling has priority: a Python statement is only searched for if-else
		// when it lacks either '?' or ':'.
		if (TokenStreamUtils.containsAll(tokens, ETokenType.QUESTION, ETokenType.COLON)) {
			List<Integer> questionMarkIndices = TokenStreamUtils.findAll(tokens, ETokenType.QUESTION);

			for (int indexQuestionMark : questionMarkIndices) {
				checkSurroundingOfQuestionMark(finalIndices, tokens, indexQuestionMark);
			}
		} else if (ShallowParsingUtils.getLanguage(statement) == ELanguage.PYTHON
				&& TokenStreamUtils.containsAll(tokens, ETokenType.IF, ETokenType.ELSE)) {
			List<Integer> elseIndices = TokenStreamUtils.findAll(tokens, ETokenType.ELSE);

			for (int indexElse : elseIndices) {
				checkElseSuccessorReportIfIndex(finalIndices, tokens, indexElse);
			}
		}

		return finalIndices;
	}

	/** Adds {@code indexElse} to {@code indices} if {@code indexElse} is the else of an python if-else expression */
	private static void checkElseSuccessorReportIfIndex(List<Integer> indices, List<IToken> tokens, int indexElse) {
		// successor index of else
		int successorIndex = indexElse + 1;

		// An else as the last token cannot start an expression.
		if (successorIndex >= tokens.size()) {
			return;
		}

		// an else followed by a colon starts a block, not an if-else expression
		if (tokens.get(successorIndex).getType() == ETokenType.COLON) {
			return;
		}

		// the matching if token for the given else token, if exists
		int correspondingIfIndex = TokenStreamUtils.findMatchingOpeningToken(
				tokens, indexElse - 1, ETokenType.IF, ETokenType.ELSE);

		if (correspondingIfIndex > -1) {
			indices.add(indexElse);
		}
	}

	/**
	 * Adds {@code indexQuestionMark} to {@code indices} if {@code indexQuestionMark} is used as ternary operator
	 * ('question mark'-'colon' pattern).
	 */
	private static void checkSurroundingOfQuestionMark(List<Integer> indices, List<IToken> tokens,
			int indexQuestionMark) {
		if (isJavaGenericTypeArgument(tokens, indexQuestionMark)) {
			return;
		}

		// The language is taken from the first token, so the token list must not be empty; that
		// holds because a '?' was found in it.
		ELanguage language = tokens.get(0).getLanguage();

		// A '?' produced by macro expansion is not reported, since it is not written in the
		// source.
		if (PreprocessorUtils.hasPreprocessor(language)
				&& PreprocessedTokenStreamUtils.isTokenMacroExpanded(tokens.get(indexQuestionMark))) {
			return;
		}

		// Null-conditional operators in CS (?. and ?[) are no ternary operators
		if (language == ELanguage.CS && indexQuestionMark + 1 < tokens.size()
				&& EnumSet.of(ETokenType.DOT, ETokenType.LBRACK)
						.contains(tokens.get(indexQuestionMark + 1).getType())) {
			return;
		}

		EnumSet<ETokenType> openingTypes = EnumSet.of(ETokenType.QUESTION);
		EnumSet<ETokenType> closingTypes;
		if (language == ELanguage.JAVASCRIPT || language == ELanguage.CS) {
			// 'question mark" and "dot" and "[" can be used outside of ternary operator
			closingTypes = EnumSet.of(ETokenType.COLON, ETokenType.DOT, ETokenType.LBRACK);
		} else {
			closingTypes = EnumSet.of(ETokenType.COLON);
		}
		// Returns -1 when no colon balances this '?' at its nesting level, e.g. a nullable type
		// "int?".
		int indexColon = TokenStreamUtils.findMatchingClosingToken(tokens, indexQuestionMark + 1, openingTypes,
				closingTypes);

		if (indexColon == -1) {
			return;
		}

		if (language == ELanguage.JAVASCRIPT && (isTypescriptVariableDeclaration(indexQuestionMark, indexColon)
				|| isTypeScriptOptionalChaining(tokens, indexQuestionMark)
				|| isInJavascriptObjectDeclaration(tokens, indexQuestionMark, indexColon))) {
			return;
		}

		indices.add(indexQuestionMark);
	}

	/** Checks whether the question mark is actually used for optional chaining. */
	private static boolean isTypeScriptOptionalChaining(List<IToken> tokens, int indexQuestionMark) {
		return indexQuestionMark + 1 < tokens.size() && tokens.get(indexQuestionMark + 1).getType() == ETokenType.DOT;
	}

	/** Checks whether the question mark token is used within a generic type bound. */
	private static boolean isJavaGenericTypeArgument(List<IToken> tokens, int indexQuestionMark) {
		// Generic type parameters start at index 1
		if (indexQuestionMark < 1) {
			return false;
		}

		ETokenType predecessorTokenType = tokens.get(indexQuestionMark - 1).getType();
		// e.g., class Foo<? extends Bar>
		if (predecessorTokenType == ETokenType.LT) {
			return true;
		}

		if (indexQuestionMark + 1 >= tokens.size()) {
			return false;
		}

		ETokenType successorTokenType = tokens.get(indexQuestionMark + 1).getType();

		// e.g., class Foo<T, ?> or class Foo<T, ? extends Bar> or class Foo<T, ? super Bar>
		return predecessorTokenType == ETokenType.COMMA && (successorTokenType == ETokenType.GT
				|| successorTokenType == ETokenType.COMMA || successorTokenType == ETokenType.EXTENDS
				|| successorTokenType == ETokenType.SUPER);
	}

	/**
	 * In TypeScript a question mark directly followed by a colon marks an optional declaration, e.g.:
	 * {@code foo?: Bar}
	 */
	private static boolean isTypescriptVariableDeclaration(int indexQuestionMark, int indexColon) {
		// Example: in "foo?: Bar" the '?' is at 3 and the colon at 4, so 4 == 3 + 1.
		return indexColon == indexQuestionMark + 1;
	}

	/** Checks, if the ?:-Operator was thrown in the context of an object constructor. */
	private static boolean isInJavascriptObjectDeclaration(List<IToken> tokens, int indexQuestionMark, int indexColon) {
		int propertyIndex = indexColon - 1;

		// The property name needs a token before it, so index 0 also fails.
		if (propertyIndex <= 0) {
			return false;
		}
		ETokenType predecessorTokenType = tokens.get(propertyIndex).getType();

		// The name of the property might be written as "Name": Value
		if (!EnumSet.of(ETokenType.IDENTIFIER, ETokenType.STRING_LITERAL).contains(predecessorTokenType)) {
			// Or as [Name]: Value
			if (predecessorTokenType != ETokenType.RBRACK) {
				return false;
			}

			// For a computed key "[expr]", steps back to the matching '[' so the check below looks
			// before the whole key.
			propertyIndex = TokenStreamUtils.findMatchingOpeningToken(tokens, propertyIndex - 1, ETokenType.LBRACK,
					ETokenType.RBRACK);

			if (propertyIndex <= 0) {
				return false;
			}
		}

		// A property is always started by , or {
		ETokenType tokenBeforeProperty = tokens.get(propertyIndex - 1).getType();

		// Example: in "{ a ? b : c }" the '?' is preceded by '{' and followed by "b", so it could
		// be a property; the brace check below then decides.
		if (!EnumSet.of(ETokenType.LBRACE, ETokenType.COMMA).contains(tokenBeforeProperty)) {
			return false;
		}

		// a { between the question mark and the colon makes the colon part of an object
		return !TokenStreamUtils.contains(tokens, indexQuestionMark, indexColon, ETokenType.LBRACE);
	}

}
