package org.solmerio.engine.persistence.index.keyed.query.parser;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.keyed.query.error.ExpectedTypeNotFoundException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryLexer;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.keyed.query.tree.BooleanNode;
import org.solmerio.engine.persistence.index.keyed.query.tree.ComparisonNode;
import org.solmerio.engine.persistence.index.keyed.query.tree.FieldOperand;
import org.solmerio.engine.persistence.index.keyed.query.tree.MapAccessorOperand;
import org.solmerio.engine.persistence.index.keyed.query.tree.NotNode;
import org.solmerio.engine.persistence.index.keyed.query.tree.QueryNodeBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Parses queries into syntax trees. Grammar ({@code or} binds weakest):
 *
 * <pre>
 * query      := and ("or" and)*
 * and        := unary ("and" unary)*
 * unary      := "not" unary | "(" query ")" | comparison
 * comparison := operand ( op value | "in" list | "not" "in" list )
 * operand    := LITERAL [ "(" LITERAL ("," LITERAL)* ")" ]
 * op         := "=" | "!=" | "&lt;" | "&lt;=" | "&gt;" | "&gt;=" | "~"
 * value      := LITERAL | list        (a list only after "=" and "!=")
 * list       := "[" [ LITERAL ("," LITERAL)* ] "]"
 * </pre>
 */
public final class QueryParser {

	/** The tokens. */
	private final List<QueryToken> tokens;

	/** The index of the next token. */
	private int index;

	private QueryParser(List<QueryToken> tokens) {
		this.tokens = tokens;
	}

	/** Parses the query. */
	public static QueryNodeBase parse(String query) throws QueryParsingException {
		return parse(QueryLexer.tokenize(query));
	}

	/** Parses the query after applying the preprocessors (in order) to its tokens. */
	public static QueryNodeBase parse(String query, List<? extends IQueryPreprocessor> preprocessors)
			throws QueryParsingException, StorageException {
		List<QueryToken> tokens = QueryLexer.tokenize(query);
		for (IQueryPreprocessor preprocessor : preprocessors) {
			tokens = preprocessor.preprocessQuery(tokens);
		}
		return parse(tokens);
	}

	/** Parses the tokens of a query. */
	public static QueryNodeBase parse(List<QueryToken> tokens) throws QueryParsingException {
		if (tokens.isEmpty()) {
			throw new QueryParsingException("The query is empty", (QueryToken) null);
		}
		QueryParser parser = new QueryParser(tokens);
		QueryNodeBase result = parser.parseOr();
		if (parser.index < tokens.size()) {
			throw new QueryParsingException("Unexpected '" + tokens.get(parser.index).getText() + "'",
					tokens.get(parser.index));
		}
		return result;
	}

	/** Parses a disjunction. */
	private QueryNodeBase parseOr() throws QueryParsingException {
		QueryNodeBase result = parseAnd();
		while (accept(EQueryTokenType.OR) != null) {
			result = new BooleanNode(false, result, parseAnd());
		}
		return result;
	}

	/** Parses a conjunction. */
	private QueryNodeBase parseAnd() throws QueryParsingException {
		QueryNodeBase result = parseUnary();
		while (accept(EQueryTokenType.AND) != null) {
			result = new BooleanNode(true, result, parseUnary());
		}
		return result;
	}

	/** Parses a negation, a parenthesized query or a comparison. */
	private QueryNodeBase parseUnary() throws QueryParsingException {
		if (accept(EQueryTokenType.NOT) != null) {
			return new NotNode(parseUnary());
		}
		if (accept(EQueryTokenType.PAREN_OPEN) != null) {
			QueryNodeBase result = parseOr();
			expect(EQueryTokenType.PAREN_CLOSE);
			return result;
		}
		QueryToken token = peek();
		if (token == null) {
			throw new QueryParsingException("Unexpected end of the query", tokens);
		}
		if (token.getType() == EQueryTokenType.QUERY || token.getType() == EQueryTokenType.ISSUE_QUERY) {
			throw new QueryParsingException("'" + token.getText() + "' cannot be used here", token);
		}
		return parseComparison();
	}

	/** Parses a comparison. */
	private QueryNodeBase parseComparison() throws QueryParsingException {
		FieldOperand operand = parseOperand();
		QueryToken operator = next("a comparison operator");
		if (operator.getType() == EQueryTokenType.IN) {
			return new ComparisonNode(operand, EQueryTokenType.IN, false, parseList());
		}
		if (operator.getType() == EQueryTokenType.NOT) {
			expect(EQueryTokenType.IN);
			return new ComparisonNode(operand, EQueryTokenType.IN, true, parseList());
		}
		if (!operator.getType().isComparisonOperator()) {
			throw new QueryParsingException("Expected a comparison operator but found '" + operator.getText() + "'",
					operator);
		}
		boolean equality = operator.getType() == EQueryTokenType.EQUALS
				|| operator.getType() == EQueryTokenType.NOT_EQUALS;
		boolean negated = operator.getType() == EQueryTokenType.NOT_EQUALS;
		QueryToken value = peek();
		if (equality && value != null && value.getType() == EQueryTokenType.BRACKET_OPEN) {
			return new ComparisonNode(operand, EQueryTokenType.IN, negated, parseList());
		}
		List<String> literal = List.of(expect(EQueryTokenType.LITERAL).getText());
		if (equality) {
			return new ComparisonNode(operand, EQueryTokenType.IN, negated, literal);
		}
		return new ComparisonNode(operand, operator.getType(), false, literal);
	}

	/** Parses a field or map accessor. */
	private FieldOperand parseOperand() throws QueryParsingException {
		QueryToken field = expect(EQueryTokenType.LITERAL);
		if (accept(EQueryTokenType.PAREN_OPEN) == null) {
			return new FieldOperand(field.getText());
		}
		List<String> arguments = new ArrayList<>();
		do {
			arguments.add(expect(EQueryTokenType.LITERAL).getText());
		} while (accept(EQueryTokenType.COMMA) != null);
		expect(EQueryTokenType.PAREN_CLOSE);
		try {
			return new MapAccessorOperand(field.getText(), arguments);
		} catch (QueryCompilationException e) {
			throw new QueryParsingException(e.getMessage(), e, field);
		}
	}

	/** Parses a list of literals. */
	private List<String> parseList() throws QueryParsingException {
		expect(EQueryTokenType.BRACKET_OPEN);
		List<String> values = new ArrayList<>();
		if (accept(EQueryTokenType.BRACKET_CLOSE) != null) {
			return values;
		}
		do {
			values.add(expect(EQueryTokenType.LITERAL).getText());
		} while (accept(EQueryTokenType.COMMA) != null);
		expect(EQueryTokenType.BRACKET_CLOSE);
		return values;
	}

	/** Returns the next token without consuming it, or {@code null} at the end. */
	private @Nullable QueryToken peek() {
		if (index < tokens.size()) {
			return tokens.get(index);
		}
		return null;
	}

	/** Consumes and returns the next token if it has the type, otherwise returns {@code null}. */
	private @Nullable QueryToken accept(EQueryTokenType type) {
		QueryToken token = peek();
		if (token != null && token.getType() == type) {
			index++;
			return token;
		}
		return null;
	}

	/** Consumes and returns the next token, which must exist. */
	private QueryToken next(String expectation) throws QueryParsingException {
		QueryToken token = peek();
		if (token == null) {
			throw new QueryParsingException("Expected " + expectation + " at the end of the query", tokens);
		}
		index++;
		return token;
	}

	/** Consumes and returns the next token, which must have the type. */
	private QueryToken expect(EQueryTokenType type) throws QueryParsingException {
		QueryToken token = next(type.name());
		if (token.getType() != type) {
			throw new ExpectedTypeNotFoundException(type, token);
		}
		return token;
	}
}
