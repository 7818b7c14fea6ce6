package org.solmerio.engine.index.configuration.analyses;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

/**
 * Validates the syntax of entity selection expressions, which select code entities by combining predicates (e.g.
 * {@code public}, {@code method} or {@code annotated(Override)}) with {@code &} (and), {@code |} (or), {@code !} (not)
 * and parentheses, e.g. {@code public & (type | method) & !simpleGetter}.
 */
public class EntitySelectionExpressionValidator implements ConfigExposed.IOptionValueValidator {

	/** The expression being validated. */
	private String expression = "";

	/** The position of the next character to read. */
	private int position;

	@Override
	public void validate(String value) throws ProjectConfigurationException {
		if (value == null || value.isBlank()) {
			throw new ProjectConfigurationException("The selection expression must not be empty.");
		}
		expression = value;
		position = 0;
		parseDisjunction();
		skipWhitespace();
		if (position < expression.length()) {
			throw error("Unexpected '" + expression.charAt(position) + "'");
		}
	}

	/** Parses terms combined with '|'. */
	private void parseDisjunction() throws ProjectConfigurationException {
		parseConjunction();
		while (consume('|')) {
			parseConjunction();
		}
	}

	/** Parses terms combined with '&'. */
	private void parseConjunction() throws ProjectConfigurationException {
		parseNegation();
		while (consume('&')) {
			parseNegation();
		}
	}

	/** Parses an optionally negated term: a parenthesized expression or a predicate with an optional argument. */
	private void parseNegation() throws ProjectConfigurationException {
		if (consume('!')) {
			parseNegation();
			return;
		}
		if (consume('(')) {
			parseDisjunction();
			expect(')');
			return;
		}
		skipWhitespace();
		int start = position;
		while (position < expression.length() && Character.isJavaIdentifierPart(expression.charAt(position))) {
			position++;
		}
		if (start == position) {
			throw error("Expected a predicate");
		}
		if (consume('(')) {
			// the argument of a predicate, e.g. the annotation name in annotated(Override)
			while (position < expression.length() && expression.charAt(position) != ')') {
				position++;
			}
			expect(')');
		}
	}

	/** Consumes the given character after optional whitespace and returns whether it was there. */
	private boolean consume(char character) {
		skipWhitespace();
		if (position < expression.length() && expression.charAt(position) == character) {
			position++;
			return true;
		}
		return false;
	}

	/** Consumes the given character or fails. */
	private void expect(char character) throws ProjectConfigurationException {
		if (!consume(character)) {
			throw error("Expected '" + character + "'");
		}
	}

	private void skipWhitespace() {
		while (position < expression.length() && Character.isWhitespace(expression.charAt(position))) {
			position++;
		}
	}

	/** Returns the exception for a syntax error at the current position. */
	private ProjectConfigurationException error(String message) {
		return new ProjectConfigurationException(
				message + " at position " + position + " of selection expression '" + expression + "'.");
	}
}
