package eu.galriro.check.matlab;

import eu.galriro.check.framework.scanner.IToken;

import java_cup.runtime.Symbol;

/** Class for shared helper functions used by the Matlab action parser. */
public class MatlabActionNodeParsingUtils {

	/**
	 * Creates a {@link MatlabActionParserException} describing the erroneous token by its line (+1, because it
	 * starts counting at 0) if it can be extracted from the error info object. Tokens carry no column, so the
	 * column of the exception is unknown (-1).
	 *
	 * If the error info does not contain Symbol info (that contains the erroneous token),
	 * the exception will only contain the string message.
	 */
	static MatlabActionParserException createException(String message, Object errorInfo) {
		if (errorInfo instanceof Symbol symbol && symbol.value instanceof IToken token) {
			// The scanner stores token indexes in left and right, so the line is taken from the
			// token itself.
			int line = token.getLineNumber() + 1;
			return new MatlabActionParserException(message + " at line: " + line, line, -1);
		}
		return new MatlabActionParserException(message);
	}

	/** Creates a {@link MatlabActionAstNode} of a binary operator. */
	static MatlabActionAstNode createBinaryOperationNode(EMatlabActionEntityType nodeType,
			MatlabActionAstNode leftOperand, IToken operator, MatlabActionAstNode rightOperand) {
		MatlabActionAstNode result = new MatlabActionAstNode(nodeType);
		// Adding left operand, operator, then right operand keeps the token order that
		// extractBinaryOperatorTokens depends on.
		result.addChild(leftOperand);
		result.addToken(operator);
		result.addChild(rightOperand);
		return result;
	}
}
