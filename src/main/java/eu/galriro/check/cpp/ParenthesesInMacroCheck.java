package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Creates finding if mandatory parentheses in macro definition are missing.
 * 
 * A macro definition whose replacement list contains a binary operator between
 * two operands has to be enclosed in parentheses.
 */
@Check(
		id = "cqse-cpp-parentheses-in-macro",
		languages = {ELanguage.CPP, ELanguage.C, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.CPP_MS_CLI}, 
		parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class ParenthesesInMacroCheck extends CheckImplementationBase {
	
	/** These operators do not lead to a finding when they occur in a definition without parentheses.
	 *  
	 *  Other operators only count if the preceding token can end an operand
	 *  and the subsequent token can start an operand. (Problem example: &(OperatorName))
	 *   
	 *	Excluded Operators also have a meaning that makes them different from the included 
	 *  operators (i.e. the binary operators):
	 *	++   (increment operator)
	 *	--	 (decrement operator)
	 *	...	 (ellipsis)
	 *	:	 (colon)
	 *	::	 (scope operator)
	 *	~	 (complement)
	 *	?    (ternary operator)	
	 *	!	 (not)
	 *	@	 (at)
	 *	=	 (no compound assignment)
	 *	->	 (points-to member)
	 *	.*	 (dereference pointer- object type)
	 *	->*	 (dereference pointer- pointer type)
	 *	*	 (i.e. asterisk)
	 */
	private static final EnumSet<ETokenType> EXCLUDED_OPERATORS = EnumSet.of(ETokenType.CONCATENATION,
			ETokenType.ELLIPSIS, ETokenType.PLUSPLUS, ETokenType.MINUSMINUS, ETokenType.COLON, ETokenType.SCOPE,
			ETokenType.QUESTION, ETokenType.COMP, ETokenType.NOT, ETokenType.AT, ETokenType.EQ, ETokenType.POINTERTO,
			ETokenType.DOTSTAR, ETokenType.ARROWSTAR, ETokenType.MULT);
	
	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {

		for (IToken token : context.getTokens(ECodeViewOption.FILTERED)) {
			if (!MacroDefinition.isMacroDefinition(token)) {
				continue;
			}
			checkMacroFormatting(token);
		}
	}
	
	private void checkMacroFormatting(IToken defineToken) {
		MacroDefinition definition = MacroDefinition.fromToken(defineToken);
		// the replacement list (i.e. the tokens between defineToken and its newline):
		List<IToken> replacements = definition.replacementList;
		if(shouldFilter(replacements)) {
			return;
		}
		
		// Only operator tokens outside the excluded set are candidates, so "a * b" alone never
		// produces a finding because MULT is excluded.
		Predicate<IToken> isIncludedOperator = token -> 
			token.getType().isOperator() && !EXCLUDED_OPERATORS.contains(token.getType());
		
		// sizeof operator has been excluded but can be at start of the operand on the right side of an operator
		Predicate<IToken> isValidLeftSide = token -> 
			token.getType().isLiteral() || token.getType().isIdentifier() || token.getType() == ETokenType.RPAREN;
		Predicate<IToken> isValidRightSide = token -> 
			token.getType().isLiteral() || token.getType().isIdentifier() || token.getType() == ETokenType.LPAREN
			|| token.getType() == ETokenType.SIZEOF;
		
		
		Set<IToken> operators = new HashSet<IToken>();

		// The first and last tokens are skipped because a binary operator needs a token on both
		// sides, which also keeps i - 1 and i + 1 in range.
		for (int i = 1; i < replacements.size() - 1; i++) {
			IToken current = replacements.get(i);
			
			// check for included operators:
			if(isIncludedOperator.test(current)) {
				// check for valid left and right side operand:
				if(isValidLeftSide.test(replacements.get(i - 1)) && isValidRightSide.test(replacements.get(i + 1))) {
					operators.add(current);
				}

				// special handling for `>`:
				if (current.getType() == ETokenType.GT && isValidLeftSide.test(replacements.get(i - 1)) 
						&& replacements.get(i + 1).getType() == ETokenType.GT) {
					operators.add(current);
				}
			}
		}

		checkIfEnclosedInParenthesesAndCreateFinding(operators, defineToken, replacements);
	}

	/**
	 * method checks that "easy" way - if first and last element of replacements 
	 * are parentheses then no finding is thrown.
	 * If the parentheses in the replacements are unbalanced, no finding is created.
	 * 
	 * @param operators the list of operators included in the token 
	 * @param defineToken the define token
	 */
	private void checkIfEnclosedInParenthesesAndCreateFinding(Set<IToken> operators, IToken defineToken,
			List<IToken> replacements) {
		// Any unbalanced parenthesis ends the check with no finding, even when operators were
		// found.
		for (int i = 0; i < replacements.size(); i++) {
			// Case (a) * (b == y);
			if (replacements.get(i).getType() == ETokenType.LPAREN) {
				int closingParenthIndex = TokenStreamUtils.findMatchingClosingToken(replacements, i + 1,
						ETokenType.LPAREN, ETokenType.RPAREN);

				if (closingParenthIndex == -1) {
					return;
				}
			}

			// Case (a * b) == y;
			if (replacements.get(i).getType() == ETokenType.RPAREN) {
				int closingParenthIndex = TokenStreamUtils.findMatchingOpeningToken(replacements, i - 1,
						ETokenType.LPAREN, ETokenType.RPAREN);

				if (closingParenthIndex == -1) {
					return;
				}
			}
		}

		// Only the first and last tokens are compared, so "(a) + (b)" is reported as unenclosed
		// while "(a + b)" passes.
		if (!operators.isEmpty() && (replacements.get(0).getType() != ETokenType.LPAREN
				|| replacements.get(replacements.size() - 1).getType() != ETokenType.RPAREN)) {
			buildFinding("Macro definition should be enclosed in parentheses", buildLocation().forToken(defineToken))
					.createAndStore();
		}
	}

	/**
	 * Check for certain cases in which the macro definition can be safely ignored.
	 * E.g.:
	 * a function call with parameters within parentheses (e.g. function(a*b))
	 * is indistinguishable from an expression and should therefore be filtered out for this check (for now).
	 */
	private static boolean shouldFilter(List<IToken> replacements) {
		// An empty replacement list, as in "#define FLAG", is skipped before any index access.
		if(replacements.isEmpty()) {
			return true;
		}
		// check for keywords (e.g. 'return' or 'typedef') at the start there can't be parameters in the macro
		// except for sizeof operator
		if(replacements.get(0).getType().isKeyword() && replacements.get(0).getType() != ETokenType.SIZEOF) {
			return true;
		}
		if(replacements.get(0).getType() == ETokenType.LBRACE) {
			return true;
		}
		
		// if the macro neither starts nor ends with an operator it could either be an expression
		// or the header of a function (without body)
		if(!(replacements.get(0).getType().isOperator() 
				|| replacements.get(replacements.size() - 1).getType().isOperator())) {
			
			// It is a function call if everything starts with a function call:
			// i.e. an identifier followed by an LPAREN, 
			//  which is closed with the same parentheses at the end of the sequence.
			if(isFunctionCall(replacements)) {
				return true;
			}
			
			return replacements.get(replacements.size()-1).getType() == ETokenType.SEMICOLON
					|| replacements.get(replacements.size()-1).getType() == ETokenType.RBRACE;
		}
		return true;
	}

	/**
	 * returns true if replacements contains only a function call starting with an identifier and LPAREN
	 * and ending with the matching RPAREN.
	 */
	private static boolean isFunctionCall(List<IToken> replacements) {
		int firstLeftParen = -1;
		int i = 0;
		while(firstLeftParen == -1 && i < replacements.size()) {
			if(replacements.get(i).getType() == ETokenType.LPAREN) {
				firstLeftParen = i;
			}
			i++;
		}
		// A parenthesis at index 0 or one not preceded by an identifier means the list does not
		// start with a call, so "(a + b)" is not filtered here.
		if(firstLeftParen <= 0 || !replacements.get(firstLeftParen - 1).getType().isIdentifier()) {
			return false;
		}
		// The call must span the whole list, so "f(a) + b" is not treated as a function call and
		// stays subject to the check.
		return(TokenStreamUtils.findMatchingClosingToken(replacements, firstLeftParen + 1, ETokenType.LPAREN,
				ETokenType.RPAREN) == replacements.size() - 1);
	}
	

}
