package org.solmerio.engine.sourcecode.coverage.volume.condition;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Computes the canonical representation of conditions: the condition is split at the boolean operators (with the
 * usual precedence: negation, conjunction, disjunction, parentheses), boolean constants and comparisons of two
 * literals are evaluated, other parts are atoms, and the result is simplified (e.g. {@code x || true} is
 * {@code true}, {@code x && !x} is {@code false}).
 */
public abstract class ConditionEvaluatorBase {

	/** The comparison operators evaluated between literals. */
	private static final Set<String> COMPARISON_OPERATORS = Set.of("==", "===", "!=", "!==", "<", "<=", ">", ">=");

	/** Whether the token is the conjunction operator. */
	protected abstract boolean isAndOperator(IToken token);

	/** Whether the token is the disjunction operator. */
	protected abstract boolean isOrOperator(IToken token);

	/** Whether the token is the negation operator. */
	protected abstract boolean isNotOperator(IToken token);

	/** Returns the boolean value of the token if it is a constant of the language, otherwise {@code null}. */
	protected abstract @Nullable Boolean getBooleanConstant(IToken token);

	/** Returns the canonical representation of the condition. */
	public IConditionTreeNode getCanonicalRepresentation(Condition condition) {
		List<IToken> tokens = condition.getTokens();
		return parse(tokens, 0, tokens.size());
	}

	/** Returns the representation of the tokens from the start (inclusive) to the end (exclusive). */
	private IConditionTreeNode parse(List<IToken> tokens, int start, int end) {
		List<int[]> disjuncts = split(tokens, start, end, this::isOrOperator);
		if (disjuncts.size() > 1) {
			return junction(false, tokens, disjuncts);
		}
		List<int[]> conjuncts = split(tokens, start, end, this::isAndOperator);
		if (conjuncts.size() > 1) {
			return junction(true, tokens, conjuncts);
		}
		if (start < end && isNotOperator(tokens.get(start))) {
			return parse(tokens, start + 1, end).negate();
		}
		if (end - start >= 2 && tokens.get(start).getType() == ETokenType.LPAREN
				&& findClosingParenthesis(tokens, start) == end - 1) {
			return parse(tokens, start + 1, end - 1);
		}
		return parsePrimary(tokens.subList(start, end));
	}

	/** Returns the junction of the parts. */
	private IConditionTreeNode junction(boolean conjunction, List<IToken> tokens, List<int[]> parts) {
		List<IConditionTreeNode> operands = new ArrayList<>();
		for (int[] part : parts) {
			operands.add(parse(tokens, part[0], part[1]));
		}
		return ConditionTreeNodeJunction.of(conjunction, operands);
	}

	/** Returns the representation of tokens without top-level boolean operators. */
	private IConditionTreeNode parsePrimary(List<IToken> tokens) {
		if (tokens.size() == 1) {
			Boolean constant = getBooleanConstant(tokens.getFirst());
			if (constant != null) {
				return constant ? new ConditionTreeNodeTrue() : new ConditionTreeNodeFalse();
			}
		}
		if (tokens.size() == 3 && isLiteral(tokens.get(0)) && isLiteral(tokens.get(2))
				&& COMPARISON_OPERATORS.contains(tokens.get(1).getText())) {
			return compareLiterals(tokens.get(0).getText(), tokens.get(1).getText(), tokens.get(2).getText());
		}
		return new ConditionTreeNodeAtom(tokens.stream().map(IToken::getText).collect(Collectors.joining(" ")), false);
	}

	/** Returns the constant result of comparing two literals. */
	private static IConditionTreeNode compareLiterals(String left, String operator, String right) {
		int comparison;
		try {
			comparison = Double.compare(Double.parseDouble(left), Double.parseDouble(right));
		} catch (NumberFormatException e) {
			comparison = left.compareTo(right);
		}
		boolean result = switch (operator) {
		case "==", "===" -> comparison == 0;
		case "!=", "!==" -> comparison != 0;
		case "<" -> comparison < 0;
		case "<=" -> comparison <= 0;
		case ">" -> comparison > 0;
		default -> comparison >= 0;
		};
		return result ? new ConditionTreeNodeTrue() : new ConditionTreeNodeFalse();
	}

	/** Whether the token is a literal. */
	private static boolean isLiteral(IToken token) {
		return token.getType().getTokenClass() == ETokenType.ETokenClass.LITERAL;
	}

	/** Splits the range at the top-level operators matching the predicate; returns [start, end) ranges. */
	private static List<int[]> split(List<IToken> tokens, int start, int end, Predicate<IToken> isOperator) {
		List<int[]> parts = new ArrayList<>();
		int depth = 0;
		int partStart = start;
		for (int i = start; i < end; i++) {
			IToken token = tokens.get(i);
			if (isOpening(token)) {
				depth++;
			} else if (isClosing(token)) {
				depth--;
			} else if (depth == 0 && isOperator.test(token)) {
				parts.add(new int[] { partStart, i });
				partStart = i + 1;
			}
		}
		parts.add(new int[] { partStart, end });
		return parts;
	}

	/** Returns the index of the parenthesis closing the one at the index, or -1. */
	private static int findClosingParenthesis(List<IToken> tokens, int openIndex) {
		int depth = 0;
		for (int i = openIndex; i < tokens.size(); i++) {
			if (isOpening(tokens.get(i))) {
				depth++;
			} else if (isClosing(tokens.get(i)) && --depth == 0) {
				return i;
			}
		}
		return -1;
	}

	/** Whether the token opens a nesting. */
	private static boolean isOpening(IToken token) {
		return token.getType() == ETokenType.LPAREN || token.getType() == ETokenType.LBRACK
				|| token.getType() == ETokenType.LBRACE;
	}

	/** Whether the token closes a nesting. */
	private static boolean isClosing(IToken token) {
		return token.getType() == ETokenType.RPAREN || token.getType() == ETokenType.RBRACK
				|| token.getType() == ETokenType.RBRACE;
	}
}
