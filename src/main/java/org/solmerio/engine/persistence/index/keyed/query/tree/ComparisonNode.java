package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.ValueDescriber;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;

/**
 * Compares a field with literal values. The comparison holds if it holds for one of the field's comparable values
 * (list elements, map values). {@code =} and {@code in} hold if a value equals one of the literals ({@code = ""}
 * also holds for fields without value); {@code !=} and {@code not in} are their negations. Texts are compared
 * ignoring case, numbers numerically, and dates only as precisely as the literal is given (so
 * {@code created = "2020-01-01"} holds for the whole day). {@code ~} matches a regular expression (ignoring case).
 */
public class ComparisonNode extends QueryNodeBase {

	/** The compared field. */
	private final FieldOperand operand;

	/** The operator ({@link EQueryTokenType#IN} for {@code in} and for {@code =} with a list). */
	private final EQueryTokenType operator;

	/** Whether the comparison is negated ({@code !=}, {@code not in}). */
	private final boolean negated;

	/** The literal values. */
	private final List<String> literals;

	/** Constructor. */
	public ComparisonNode(FieldOperand operand, EQueryTokenType operator, boolean negated, List<String> literals) {
		this.operand = operand;
		this.operator = operator;
		this.negated = negated;
		this.literals = List.copyOf(literals);
	}

	@Override
	public void collectFieldOperands(List<FieldOperand> operands) {
		operands.add(operand);
	}

	@Override
	public Predicate<IFieldValues> compile(IFieldResolver resolver) throws QueryCompilationException {
		String field = resolver.resolve(operand.getFieldName());
		EKeyedObjectType type = resolver.getType(field);
		if (!operand.isApplicableTo(type)) {
			throw new QueryCompilationException("Field " + operand.getFieldName() + " of type " + type
					+ " cannot be used as " + operand, operand.getFieldName());
		}
		Predicate<List<String>> valuesPredicate = compileValuesPredicate(type.getElementType());
		Predicate<IFieldValues> predicate = values -> valuesPredicate
				.test(operand.getComparableValues(type, values.getValue(field)));
		if (negated) {
			return predicate.negate();
		}
		return predicate;
	}

	/** Returns the predicate on the comparable values of the field. */
	private Predicate<List<String>> compileValuesPredicate(EKeyedObjectType type) throws QueryCompilationException {
		if (operator == EQueryTokenType.EQUALS || operator == EQueryTokenType.NOT_EQUALS
				|| operator == EQueryTokenType.IN) {
			checkNumbers(type);
			boolean matchesMissingValue = literals.contains("");
			return values -> values.isEmpty() ? matchesMissingValue
					: values.stream().anyMatch(value -> literals.stream().anyMatch(literal -> equal(type, value, literal)));
		}
		String literal = literals.getFirst();
		if (operator == EQueryTokenType.MATCHES) {
			try {
				Pattern pattern = Pattern.compile(literal, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
				return values -> values.stream().anyMatch(value -> pattern.matcher(value).find());
			} catch (PatternSyntaxException e) {
				throw new QueryCompilationException("Invalid regular expression '" + literal + "': "
						+ e.getDescription(), literal);
			}
		}
		checkNumbers(type);
		BiPredicate<String, String> order = switch (operator) {
		case LESS -> (value, bound) -> compare(type, value, bound) < 0;
		case LESS_EQUAL -> (value, bound) -> compare(type, value, bound) <= 0;
		case GREATER -> (value, bound) -> compare(type, value, bound) > 0;
		case GREATER_EQUAL -> (value, bound) -> compare(type, value, bound) >= 0;
		default -> throw new QueryCompilationException("Unsupported operator " + operator, literal);
		};
		return values -> values.stream().anyMatch(value -> order.test(value, literal));
	}

	/** Checks that the literals are numbers if the field is numeric. */
	private void checkNumbers(EKeyedObjectType type) throws QueryCompilationException {
		if (type != EKeyedObjectType.NUMBER) {
			return;
		}
		for (String literal : literals) {
			if (!literal.isEmpty() && ValueDescriber.parseNumber(literal) == null) {
				throw new QueryCompilationException(
						"'" + literal + "' is not a number, but field " + operand.getFieldName() + " is numeric",
						literal);
			}
		}
	}

	/** Whether the value equals the literal. */
	private static boolean equal(EKeyedObjectType type, String value, String literal) {
		if (type == EKeyedObjectType.DATE) {
			return literal.isEmpty() ? value.isEmpty()
					: value.toLowerCase(Locale.ROOT).startsWith(literal.toLowerCase(Locale.ROOT));
		}
		return compare(type, value, literal) == 0;
	}

	/** Compares the value with the literal; dates only as precisely as the literal is given. */
	private static int compare(EKeyedObjectType type, String value, String literal) {
		if (type == EKeyedObjectType.DATE && value.length() > literal.length()) {
			return ValueDescriber.compareValues(type, value.substring(0, literal.length()), literal);
		}
		return ValueDescriber.compareValues(type, value, literal);
	}

	@Override
	public String toString() {
		return operand + (negated ? " not " : " ") + operator + " " + literals;
	}
}
