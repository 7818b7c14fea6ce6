package eu.galriro.check.framework.util.clike;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CLikeCheckUtils {

	/**
	 * Returns the return type of a function as list of tokens. Returns an empty
	 * list for constructors / lambda. If the method returns, for example, void,
	 * this function contains the void token in the list.
	 */
	public static List<IToken> getMethodReturnType(ShallowEntity method) {
		List<IToken> methodModifiersAndReturnType = getMethodModifiersAndReturnType(method);
		if (methodModifiersAndReturnType.isEmpty()) {
			return Collections.emptyList();
		}

		List<IToken> returnTypeTokens = new ArrayList<>();
		int bracketsLevel = 0;
		int angleBracketsLevel = 0;

		// Scans from right to left, because the return type ends just before the method name.
		// Closing brackets raise the nesting level and opening ones lower it.
		List<IToken> reversed = methodModifiersAndReturnType.reversed();
		for (int i = 0; i < reversed.size(); i++) {
			IToken tokenFromRight = reversed.get(i);
			ETokenType type = tokenFromRight.getType();
			if (type == ETokenType.LBRACK) {
				bracketsLevel--;
			} else if (type == ETokenType.RBRACK) {
				bracketsLevel++;
			} else if (type == ETokenType.LT) {
				angleBracketsLevel--;
			} else if (type == ETokenType.GT) {
				angleBracketsLevel++;
			} else if (tokenFromRight.getType() != ETokenType.DOT) {
				// A non-identifier, non-literal token outside any brackets ends the type, for
				// example a modifier keyword.
				if (i > 0 && !tokenFromRight.getType().isIdentifier() && !tokenFromRight.getType().isLiteral()
						&& bracketsLevel == 0 && angleBracketsLevel == 0) {
					// This should not happen!
					break;
				}

				// Outside generics, a token not preceded by a dot is the first token of the type,
				// so it is kept and the scan stops. For "java.util.List<T>" the dotted parts and
				// the generic arguments are all collected.
				if (angleBracketsLevel == 0 && i + 1 < reversed.size()
						&& reversed.get(i + 1).getType() != ETokenType.DOT) {
					returnTypeTokens.add(tokenFromRight);
					break;
				}
			}
			returnTypeTokens.add(tokenFromRight);
		}

		// Restores source order, since the tokens were collected from right to left.
		return returnTypeTokens.reversed().stream().toList();
	}

	/**
	 * Returns the modifiers and return type as list of tokens. Since we cannot
	 * distinguish if the last token is the method name or the return type, this
	 * function returns the entire signature minus the parameters.
	 */
	public static List<IToken> getMethodModifiersAndReturnType(ShallowEntity method) {
		List<IToken> methodDefinition = method.includedTokens();
		// The first opening parenthesis is taken to start the parameter list, with the method name
		// as the token just before it.
		int parenthesisIndex = TokenStreamUtils.firstTokenOfType(methodDefinition, ETokenType.LPAREN);
		int methodNameIndex = parenthesisIndex - 1;
		if (methodNameIndex < 0) {
			return Collections.emptyList();
		}
		// Cuts off the method name as well as the parameters. For "static int foo(", the paren is
		// at 3 and the result is "static int".
		return methodDefinition.subList(0, methodNameIndex);
	}

	/**
	 * Returns the arguments of the given method as token lists. The arguments are
	 * represented by a list of tokens separated by a comma. This also removes the
	 * parentheses surrounding the arguments of a c-like function.
	 */
	public static List<List<IToken>> getMethodDeclarationArguments(ShallowEntity method) {
		return getMethodArguments(method, 0);
	}

	/**
	 * Returns the arguments of the given method as token lists. The arguments are
	 * represented by a list of tokens separated by a comma. This also removes the
	 * parentheses surrounding the arguments of a c-like function.
	 */
	public static List<List<IToken>> getMethodArguments(ShallowEntity methodOrStatement, int startOffset) {
		// Tokens before startOffset are dropped, so a statement's arguments can be searched from a
		// given position.
		List<IToken> tokens = methodOrStatement.includedTokens().stream()
				.filter(token -> token.getOffset() >= startOffset).toList();

		List<IToken> parameterTokens = TokenStreamUtils.tokensBetweenWithNesting(tokens, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if (parameterTokens.isEmpty()) {
			return Collections.emptyList();
		}

		// Commas inside nested parentheses or braces do not split arguments, so "f(a, g(b, c))"
		// yields two arguments.
		return TokenStreamUtils.splitWithNesting(parameterTokens, ETokenType.COMMA, List.of(ETokenType.LPAREN, ETokenType.LBRACE), List.of(ETokenType.RPAREN, ETokenType.RBRACE));
	}

}
