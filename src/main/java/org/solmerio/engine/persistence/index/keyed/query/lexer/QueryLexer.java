package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;

/**
 * Splits a query into tokens. Literals are words or quoted texts ({@code "..."} or {@code '...'}, with backslash
 * escapes); a word directly followed by {@code ()} is one literal (e.g. {@code currentUser()}). The words
 * {@code and}, {@code or}, {@code not}, {@code in}, {@code query} and {@code issue_query} are keywords (ignoring case).
 */
public final class QueryLexer {

	/** The keywords by their lower case text. */
	private static final Map<String, EQueryTokenType> KEYWORDS = Map.of("and", EQueryTokenType.AND, "or",
			EQueryTokenType.OR, "not", EQueryTokenType.NOT, "in", EQueryTokenType.IN, "query", EQueryTokenType.QUERY,
			"issue_query", EQueryTokenType.ISSUE_QUERY);

	/** The characters that end a word. */
	private static final String WORD_DELIMITERS = "()[],=!<>~\"'";

	private QueryLexer() {
		// utility class
	}

	/** Returns the tokens of the query. */
	public static List<QueryToken> tokenize(String query) throws QueryParsingException {
		return tokenize(query, false);
	}

	/**
	 * Returns the tokens of the query. If lenient, an unterminated quoted text at the end becomes a literal (as
	 * needed for autocompletion of a query being typed).
	 */
	public static List<QueryToken> tokenize(String query, boolean lenient) throws QueryParsingException {
		List<QueryToken> tokens = new ArrayList<>();
		int index = 0;
		while (index < query.length()) {
			char c = query.charAt(index);
			if (Character.isWhitespace(c)) {
				index++;
			} else if (c == '"' || c == '\'') {
				index = readQuoted(query, index, lenient, tokens);
			} else if (WORD_DELIMITERS.indexOf(c) >= 0) {
				index = readSymbol(query, index, tokens);
			} else {
				index = readWord(query, index, tokens);
			}
		}
		return tokens;
	}

	/** Reads the quoted text starting at the index and returns the index after it. */
	private static int readQuoted(String query, int start, boolean lenient, List<QueryToken> tokens)
			throws QueryParsingException {
		char quote = query.charAt(start);
		StringBuilder text = new StringBuilder();
		int index = start + 1;
		while (index < query.length() && query.charAt(index) != quote) {
			if (query.charAt(index) == '\\' && index + 1 < query.length()) {
				index++;
			}
			text.append(query.charAt(index));
			index++;
		}
		if (index >= query.length() && !lenient) {
			throw new QueryParsingException("Unterminated quoted text",
					new QueryToken(EQueryTokenType.LITERAL, query.substring(start), start));
		}
		tokens.add(new QueryToken(EQueryTokenType.LITERAL, text.toString(), start));
		return index + 1;
	}

	/** Reads the operator or punctuation at the index and returns the index after it. */
	private static int readSymbol(String query, int start, List<QueryToken> tokens) throws QueryParsingException {
		char c = query.charAt(start);
		char next = start + 1 < query.length() ? query.charAt(start + 1) : '\0';
		EQueryTokenType type;
		int length = 1;
		switch (c) {
		case '(' -> type = EQueryTokenType.PAREN_OPEN;
		case ')' -> type = EQueryTokenType.PAREN_CLOSE;
		case '[' -> type = EQueryTokenType.BRACKET_OPEN;
		case ']' -> type = EQueryTokenType.BRACKET_CLOSE;
		case ',' -> type = EQueryTokenType.COMMA;
		case '~' -> type = EQueryTokenType.MATCHES;
		case '=' -> {
			type = EQueryTokenType.EQUALS;
			length = next == '=' ? 2 : 1;
		}
		case '!' -> {
			if (next != '=') {
				throw new QueryParsingException("Expected '!='", new QueryToken(EQueryTokenType.LITERAL, "!", start));
			}
			type = EQueryTokenType.NOT_EQUALS;
			length = 2;
		}
		case '<' -> {
			if (next == '>') {
				type = EQueryTokenType.NOT_EQUALS;
				length = 2;
			} else if (next == '=') {
				type = EQueryTokenType.LESS_EQUAL;
				length = 2;
			} else {
				type = EQueryTokenType.LESS;
			}
		}
		default -> {
			type = next == '=' ? EQueryTokenType.GREATER_EQUAL : EQueryTokenType.GREATER;
			length = next == '=' ? 2 : 1;
		}
		}
		tokens.add(new QueryToken(type, query.substring(start, start + length), start));
		return start + length;
	}

	/** Reads the word starting at the index and returns the index after it. */
	private static int readWord(String query, int start, List<QueryToken> tokens) {
		int index = start;
		while (index < query.length() && !Character.isWhitespace(query.charAt(index))
				&& WORD_DELIMITERS.indexOf(query.charAt(index)) < 0) {
			index++;
		}
		String word = query.substring(start, index);
		if (query.startsWith("()", index)) {
			tokens.add(new QueryToken(EQueryTokenType.LITERAL, word + "()", start));
			return index + 2;
		}
		EQueryTokenType keyword = KEYWORDS.get(word.toLowerCase(Locale.ROOT));
		tokens.add(new QueryToken(keyword == null ? EQueryTokenType.LITERAL : keyword, word, start));
		return index;
	}
}
