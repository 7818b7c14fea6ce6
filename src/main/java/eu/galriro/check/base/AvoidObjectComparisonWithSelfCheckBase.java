package eu.galriro.check.base;

import static eu.galriro.check.framework.scanner.ETokenType.ASSERT;
import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.ELIF;
import static eu.galriro.check.framework.scanner.ETokenType.IF;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.RETURN;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.scanner.ETokenType.WHILE;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Base class for check implementations which explore if a variable or object is compared with itself
 */
public abstract class AvoidObjectComparisonWithSelfCheckBase extends CheckImplementationBase {

	/** All Boolean operators are stored in here */
	private static final Set<ETokenType> BOOLEAN_OPERATORS = EnumSet.of(ETokenType.ANDAND, ETokenType.OROR);

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			processEntity(statement);
		}
	}

	/**
	 * Find the respective comparisons which are then checked to be self-comparisons
	 */
	private void processEntity(ShallowEntity entity) {
		// Only the entity's own start tokens are scanned, so comparisons inside nested child
		// entities are not seen here.
		List<IToken> tokens = entity.ownStartTokens();
		for (int index : getIndicesOfComparisonExpression(tokens)) {
			checkOperands(tokens, index);
		}
	}

	/**
	 * Returns whether the comparison is part of a complex expression, i.e. the tokens around it are not among the
	 * tokens allowed for the language. For complex expressions the check is not performed
	 */
	private boolean isComplexExpression(List<IToken> tokens, int comparisonOperatorIndex, int secondOperandIndex) {
		Set<ETokenType> expectedTokenBefore;
		Set<ETokenType> expectedTokenAfter;

		switch (context.getLanguage()) {
		case PYTHON:
			expectedTokenBefore = EnumSet
					.of(LPAREN, ASSERT, ELIF, IF, RETURN, WHILE);
			expectedTokenAfter = EnumSet.of(COLON, COMMA, RPAREN);
			break;
		case OBJECTIVE_C:
		case OBJECTIVE_CPP:
			expectedTokenBefore = EnumSet.of(LPAREN, LBRACK, RETURN, SEMICOLON);
			expectedTokenAfter = EnumSet.of(RPAREN, RBRACK, SEMICOLON);
			break;
		default:
			expectedTokenBefore = EnumSet.of(LPAREN, RETURN, SEMICOLON);
			expectedTokenAfter = EnumSet.of(RPAREN, SEMICOLON);
		}

		// Outside Python, an operand at the very end of the statement has no closing token, so the
		// expression counts as complex and is skipped.
		if ((context.getLanguage() != ELanguage.PYTHON) && ((secondOperandIndex + 1) >= tokens.size())) {
			return true;
		}

		// Looks two tokens before the operator, the token before the first operand; the caller
		// guarantees that index is at least 0.
		return !isTokenExpectedType(tokens, comparisonOperatorIndex - 2, expectedTokenBefore)
				|| (((secondOperandIndex + 1) != tokens.size()) && !isTokenExpectedType(tokens, secondOperandIndex + 1,
						expectedTokenAfter));
	}

	/**
	 * Returns true if the token at tokenIndex in the given token list is of one of the expected
	 * {@link ETokenType}s or is a boolean operator
	 */
	private static boolean isTokenExpectedType(List<IToken> tokens, int tokenIndex,
			Set<ETokenType> expectedTokenTypes) {
		// Besides the listed types, && and || on either side also count as a simple boundary.
		ETokenType tokenBefore = tokens.get(tokenIndex).getType();
		return expectedTokenTypes.contains(tokenBefore) || BOOLEAN_OPERATORS.contains(tokenBefore);
	}

	private void checkOperands(List<IToken> tokens, int comparisonOperatorIndex) {
		int secondOperandIndex = getSecondOperandIndex(comparisonOperatorIndex);

		// Index 1 or less leaves no room for the token before the first operand that
		// isComplexExpression reads.
		if (comparisonOperatorIndex <= 1 || secondOperandIndex >= tokens.size()) {
			return;
		}

		/*
		 * Python check has some special due to the keywords, 'is' and 'is not'. If 'is' is used, its
		 * connected to 'not', so its excluded and jumps the 'not'.
		 */
		if (context.getLanguage() == ELanguage.PYTHON && tokens.get(comparisonOperatorIndex).getType() == ETokenType.IS
				&& tokens.get(comparisonOperatorIndex + 1).getType() == ETokenType.NOT) {
			// For Python "x is not x" the operand sits one token further, after NOT.
			secondOperandIndex += 1;
			if (secondOperandIndex >= tokens.size()) {
				return;
			}
		}

		IToken firstOperand = tokens.get(comparisonOperatorIndex - 1);
		IToken secondOperand = tokens.get(secondOperandIndex);

		if (firstOperand.getType() != ETokenType.IDENTIFIER || secondOperand.getType() != ETokenType.IDENTIFIER) {
			return;
		}

		if (isComplexExpression(tokens, comparisonOperatorIndex, secondOperandIndex)) {
			return;
		}

		// Only identifier pairs with identical text are reported; subclasses can exclude operands
		// through isRuleException.
		if (firstOperand.getText().equals(secondOperand.getText()) && !isRuleException(firstOperand)) {
			buildFinding(MarkupUtils.formatAsSourceCode(firstOperand.getText()) + " is compared with itself",
					buildLocation().betweenTokens(firstOperand, secondOperand)).createAndStore();
		}

	}

	/**
	 * Tells whether the respective comparison is an exemption
	 */
	protected boolean isRuleException(IToken operand) {
		// Default has no exceptions; override to suppress findings for specific operands.
		return false;
	}

	/**
	 * Returns a {@link List} of {@link Integer}, which represents indeed where the comparison is in the expression and
	 * returns it back as a {@link List} for iteration
	 */
	protected abstract List<Integer> getIndicesOfComparisonExpression(List<IToken> tokens);

	/**
	 * Returns the index of second operand, left operand is just index -1
	 */
	protected abstract int getSecondOperandIndex(int comparisonOperatorIndex);

}
