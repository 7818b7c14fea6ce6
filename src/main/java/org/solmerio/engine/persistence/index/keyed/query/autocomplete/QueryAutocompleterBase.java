package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryLexer;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Suggests completions of a query being typed: field names at the start of a condition, operators after a field,
 * values after an operator (from {@link #getValuesStartingWith}), arguments inside function calls (from
 * {@link #getFunctionArgumentsStartingWith}) and {@code and}/{@code or} after a complete condition.
 */
public abstract class QueryAutocompleterBase {

	/** The operators suggested after a field. */
	private static final List<String> OPERATORS = List.of("=", "!=", "<", "<=", ">", ">=", "~", "in", "not in");

	/** The connectives suggested after a condition. */
	private static final List<String> CONNECTIVES = List.of("and", "or");

	/** The maximal number of suggestions. */
	private final int maxSuggestions;

	/** The known fields with their types. */
	private final PairList<String, EKeyedObjectType> knownColumns;

	/** Constructor. */
	protected QueryAutocompleterBase(int maxSuggestions, PairList<String, EKeyedObjectType> knownColumns) {
		this.maxSuggestions = maxSuggestions;
		this.knownColumns = knownColumns;
	}

	/** Returns the values of the field that start with the prefix (ignoring case). */
	protected abstract List<String> getValuesStartingWith(QueryFieldReference reference, String prefix)
			throws StorageException;

	/**
	 * Returns suggestions for the argument at the index of a function call that start with the prefix. The keyword
	 * is {@link EQueryTokenType#LITERAL} for map accessors ({@code field(key)}).
	 */
	protected abstract List<String> getFunctionArgumentsStartingWith(EQueryTokenType functionKeyword,
			int argumentIndex, String prefix) throws StorageException;

	/** Returns the suggestions for the end of the query term. */
	public AutocompletionResult getSuggestions(String queryTerm) throws StorageException {
		List<QueryToken> tokens;
		try {
			tokens = QueryLexer.tokenize(queryTerm, true);
		} catch (QueryParsingException e) {
			return new AutocompletionResult(queryTerm.length(), "", List.of());
		}
		String prefix = "";
		int replacementStart = queryTerm.length();
		boolean typingWord = !tokens.isEmpty() && !queryTerm.isEmpty()
				&& !Character.isWhitespace(queryTerm.charAt(queryTerm.length() - 1)) && isWord(tokens.getLast());
		if (typingWord) {
			QueryToken last = tokens.removeLast();
			prefix = last.getText();
			replacementStart = last.getPosition();
		}
		return new AutocompletionResult(replacementStart, prefix, suggest(tokens, prefix));
	}

	/** Returns the suggestions for a prefix typed after the tokens. */
	private List<String> suggest(List<QueryToken> tokens, String prefix) throws StorageException {
		int functionParenthesis = findOpenFunctionParenthesis(tokens);
		if (functionParenthesis > 0) {
			QueryToken keyword = tokens.get(functionParenthesis - 1);
			int argumentIndex = 0;
			for (int i = functionParenthesis + 1; i < tokens.size(); i++) {
				if (tokens.get(i).getType() == EQueryTokenType.COMMA) {
					argumentIndex++;
				}
			}
			return limit(getFunctionArgumentsStartingWith(keyword.getType(), argumentIndex, prefix));
		}
		QueryFieldReference valueField = findFieldOfValue(tokens);
		if (valueField != null) {
			return limit(getValuesStartingWith(valueField, prefix));
		}
		EQueryTokenType last = tokens.isEmpty() ? null : tokens.getLast().getType();
		if (last == null || last == EQueryTokenType.AND || last == EQueryTokenType.OR || last == EQueryTokenType.NOT
				|| last == EQueryTokenType.PAREN_OPEN) {
			return filterValuesByPrefix(knownColumns.getFirstList(), prefix);
		}
		if (endsWithOperand(tokens)) {
			return filterValuesByPrefix(OPERATORS, prefix);
		}
		return filterValuesByPrefix(CONNECTIVES, prefix);
	}

	/**
	 * Returns the index of the innermost unclosed parenthesis that follows a function keyword (or a field, for map
	 * accessors), or -1.
	 */
	private static int findOpenFunctionParenthesis(List<QueryToken> tokens) {
		int depth = 0;
		for (int i = tokens.size() - 1; i > 0; i--) {
			EQueryTokenType type = tokens.get(i).getType();
			if (type == EQueryTokenType.PAREN_CLOSE) {
				depth++;
			} else if (type == EQueryTokenType.PAREN_OPEN) {
				if (depth == 0) {
					EQueryTokenType keyword = tokens.get(i - 1).getType();
					boolean isFunction = keyword == EQueryTokenType.LITERAL || keyword == EQueryTokenType.QUERY
							|| keyword == EQueryTokenType.ISSUE_QUERY;
					return isFunction ? i : -1;
				}
				depth--;
			}
		}
		return -1;
	}

	/**
	 * Returns the field whose value is typed after the tokens (after an operator, {@code in} or inside a value list),
	 * or {@code null}.
	 */
	private static @Nullable QueryFieldReference findFieldOfValue(List<QueryToken> tokens) {
		int index = tokens.size() - 1;
		if (index < 0) {
			return null;
		}
		EQueryTokenType lastType = tokens.get(index).getType();
		if (lastType == EQueryTokenType.COMMA || lastType == EQueryTokenType.BRACKET_OPEN) {
			while (index >= 0 && (tokens.get(index).getType() == EQueryTokenType.LITERAL
					|| tokens.get(index).getType() == EQueryTokenType.COMMA)) {
				index--;
			}
			if (index < 1 || tokens.get(index).getType() != EQueryTokenType.BRACKET_OPEN) {
				return null;
			}
			index--;
		}
		EQueryTokenType operator = tokens.get(index).getType();
		if (!operator.isComparisonOperator() && operator != EQueryTokenType.IN) {
			return null;
		}
		int operandEnd = index - 1;
		if (operandEnd >= 0 && tokens.get(operandEnd).getType() == EQueryTokenType.NOT) {
			operandEnd--;
		}
		return findOperandEndingAt(tokens, operandEnd);
	}

	/** Returns the field operand (with map accessor arguments) ending at the index, or {@code null}. */
	private static @Nullable QueryFieldReference findOperandEndingAt(List<QueryToken> tokens, int end) {
		if (end < 0) {
			return null;
		}
		if (tokens.get(end).getType() == EQueryTokenType.LITERAL) {
			return new QueryFieldReference(tokens.get(end).getText(), List.of());
		}
		if (tokens.get(end).getType() != EQueryTokenType.PAREN_CLOSE) {
			return null;
		}
		List<String> arguments = new ArrayList<>();
		int index = end - 1;
		while (index >= 0 && tokens.get(index).getType() != EQueryTokenType.PAREN_OPEN) {
			if (tokens.get(index).getType() == EQueryTokenType.LITERAL) {
				arguments.addFirst(tokens.get(index).getText());
			}
			index--;
		}
		if (index < 1 || tokens.get(index - 1).getType() != EQueryTokenType.LITERAL) {
			return null;
		}
		return new QueryFieldReference(tokens.get(index - 1).getText(), arguments);
	}

	/** Whether the tokens end with a field operand at the start of a condition. */
	private static boolean endsWithOperand(List<QueryToken> tokens) {
		QueryFieldReference operand = findOperandEndingAt(tokens, tokens.size() - 1);
		if (operand == null) {
			return false;
		}
		int operandStart = tokens.size() - 1;
		if (tokens.getLast().getType() == EQueryTokenType.PAREN_CLOSE) {
			while (tokens.get(operandStart).getType() != EQueryTokenType.PAREN_OPEN) {
				operandStart--;
			}
			operandStart--;
		}
		if (operandStart == 0) {
			return true;
		}
		EQueryTokenType before = tokens.get(operandStart - 1).getType();
		return before == EQueryTokenType.AND || before == EQueryTokenType.OR || before == EQueryTokenType.NOT
				|| before == EQueryTokenType.PAREN_OPEN;
	}

	/** Whether the token is a word (a literal or a keyword), which may still be being typed. */
	private static boolean isWord(QueryToken token) {
		return switch (token.getType()) {
		case LITERAL, AND, OR, NOT, IN, QUERY, ISSUE_QUERY -> true;
		default -> false;
		};
	}

	/** Returns the canonical name of the known field (ignoring case), or {@code null} if it is unknown. */
	protected @Nullable String resolveAttributeName(String attributeName) {
		for (String column : knownColumns.getFirstList()) {
			if (column.equalsIgnoreCase(attributeName)) {
				return column;
			}
		}
		return null;
	}

	/** Returns the distinct values starting with the prefix (ignoring case), sorted, at most the maximal number. */
	protected List<String> filterValuesByPrefix(Collection<String> values, String prefix) {
		String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
		TreeSet<String> matching = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (String value : values) {
			if (value != null && value.toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) {
				matching.add(value);
			}
		}
		return limit(new ArrayList<>(matching));
	}

	/** Returns at most the maximal number of the suggestions. */
	private List<String> limit(List<String> suggestions) {
		if (suggestions.size() <= maxSuggestions) {
			return suggestions;
		}
		return new ArrayList<>(suggestions.subList(0, maxSuggestions));
	}
}
