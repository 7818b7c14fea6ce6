package com.melnevo.index.code_clones.normalization;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.melnevo.index.code_clones.core.StatementUnit;
import com.melnevo.index.code_clones.core.Unit;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.wia.WiaUtils;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Splits elements into normalized units for clone detection (a fast, token-based variant of the unified
 * normalization):
 * <ul>
 * <li>Code is split into statements, which end at ";", "{" and "}", in ABAP at "." only, and at line ends in files
 * that end few lines with ";" (unless the statement goes on inside brackets or, in Go, after an operator). In
 * statements, identifiers are normalized to {@value #IDENTIFIER} and literals to {@value #LITERAL}; comments are
 * ignored. Statements consisting only of braces and import/package declarations are no units. The end of a
 * top-level block (brace depth 0) yields a synthetic unit, so that clones do not span several types.</li>
 * <li>Natural language (work items) is split into words, normalized to lower case.</li>
 * </ul>
 */
public final class FastUnifiedNormalization {

	/** Normalized content of identifiers. */
	public static final String IDENTIFIER = "id";

	/** Normalized content of literals. */
	public static final String LITERAL = "lit";

	/** First tokens of statements that are no units (declarations of imports and packages). */
	private static final Set<String> IGNORED_STATEMENT_STARTS = Set.of("import", "package", "using", "#include",
			"#import", "require_once", "include_once");

	/** Last tokens of a line that end no statement without ";" (besides operators), see hasSemicolonAtLineEnd. */
	private static final Set<ETokenType> NO_STATEMENT_ENDS = Set.of(ETokenType.SEMICOLON, ETokenType.LBRACE,
			ETokenType.RBRACE, ETokenType.COMMA, ETokenType.DOT, ETokenType.LPAREN, ETokenType.LBRACK);

	/** A word in a string literal, or an escape sequence (e.g. "\\n" or "\\u00e9"), which is no word. */
	private static final Pattern STRING_WORD_OR_ESCAPE = Pattern.compile(
			"\\\\(?:u\\p{XDigit}{4}|U\\p{XDigit}{8}|.)|[\\p{L}\\p{N}_]+");

	private FastUnifiedNormalization() {
	}

	/** Returns the normalized units of the element. */
	public static List<Unit> getNormalizedUnits(TokenElementInfo element) {
		List<IToken> tokens = element.getTokens();
		if (WiaUtils.isWiaEnabledLanguage(element.getLanguage())) {
			return getWordUnits(tokens);
		}
		return getStatementUnits(tokens, element.getLanguage());
	}

	/**
	 * Each word (token that is no comment, delimiter or whitespace) is a unit; of a string literal (a text the TOML of
	 * a work item quotes with '"', e.g. for an apostrophe or a line break in it), each word in it is a unit.
	 */
	private static List<Unit> getWordUnits(List<IToken> tokens) {
		List<Unit> units = new ArrayList<>();
		for (IToken token : tokens) {
			ETokenType.ETokenClass tokenClass = token.getType().getTokenClass();
			if (tokenClass == ETokenType.ETokenClass.COMMENT || tokenClass == ETokenType.ETokenClass.WHITESPACE
					|| tokenClass == ETokenType.ETokenClass.DELIMITER || tokenClass == ETokenType.ETokenClass.SYNTHETIC
					|| token.getText().isBlank()) {
				continue;
			}
			if (token.getType() == ETokenType.STRING_LITERAL) {
				Matcher word = STRING_WORD_OR_ESCAPE.matcher(token.getText());
				while (word.find()) {
					if (!word.group().startsWith("\\")) {
						units.add(new Unit(token.getOffset() + word.start(), token.getOffset() + word.end() - 1,
								word.group().toLowerCase(Locale.ROOT), word.group(), units.size()));
					}
				}
				continue;
			}
			units.add(new Unit(token.getOffset(), Math.max(token.getOffset(), token.getEndOffset()),
					token.getText().toLowerCase(Locale.ROOT), token.getText(), units.size()));
		}
		return units;
	}

	private static List<Unit> getStatementUnits(List<IToken> tokens, ELanguage language) {
		boolean endAtDots = language == ELanguage.ABAP;
		boolean splitAtLineEnds = !endAtDots && !hasSemicolonAtLineEnd(tokens);
		List<Unit> units = new ArrayList<>();
		List<IToken> statement = new ArrayList<>();
		int braceDepth = 0;
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			ETokenType.ETokenClass tokenClass = type.getTokenClass();
			if (tokenClass == ETokenType.ETokenClass.COMMENT || tokenClass == ETokenType.ETokenClass.SYNTHETIC) {
				continue;
			}
			if (tokenClass == ETokenType.ETokenClass.WHITESPACE) {
				if (type == ETokenType.EOL && !statement.isEmpty() && !isContinued(statement, language)) {
					addStatement(statement, units);
				}
				continue;
			}
			if (splitAtLineEnds && !statement.isEmpty()
					&& statement.get(statement.size() - 1).getLineNumber() != token.getLineNumber()
					&& !isContinued(statement, language)) {
				addStatement(statement, units);
			}
			statement.add(token);
			if (type == ETokenType.SEMICOLON || type == ETokenType.LBRACE || endAtDots && type == ETokenType.DOT) {
				addStatement(statement, units);
			}
			if (type == ETokenType.LBRACE) {
				braceDepth++;
			} else if (type == ETokenType.RBRACE) {
				addStatement(statement, units);
				braceDepth = Math.max(0, braceDepth - 1);
				if (braceDepth == 0 && !units.isEmpty() && !units.get(units.size() - 1).isSynthetic()) {
					units.add(Unit.createSynthetic(token.getOffset(), units.size()));
				}
			}
		}
		addStatement(statement, units);
		return units;
	}

	/**
	 * Whether the file ends its statements with ";", not at line ends: a ";" ends at least a tenth of the lines that
	 * end with ";" or could end a statement (whose last code token is no "{", "}", ",", ".", "(", "[" or operator),
	 * so that a few ";" do not join the statements of a file written without them.
	 */
	private static boolean hasSemicolonAtLineEnd(List<IToken> tokens) {
		int semicolonEnds = 0;
		int otherEnds = 0;
		IToken previous = null;
		for (IToken token : tokens) {
			ETokenType.ETokenClass tokenClass = token.getType().getTokenClass();
			if (tokenClass == ETokenType.ETokenClass.COMMENT || tokenClass == ETokenType.ETokenClass.SYNTHETIC
					|| tokenClass == ETokenType.ETokenClass.WHITESPACE) {
				continue;
			}
			if (previous != null && previous.getLineNumber() != token.getLineNumber()) {
				semicolonEnds += previous.getType() == ETokenType.SEMICOLON ? 1 : 0;
				otherEnds += NO_STATEMENT_ENDS.contains(previous.getType())
						|| previous.getType().getTokenClass() == ETokenType.ETokenClass.OPERATOR ? 0 : 1;
			}
			previous = token;
		}
		semicolonEnds += previous != null && previous.getType() == ETokenType.SEMICOLON ? 1 : 0;
		return semicolonEnds > 0 && semicolonEnds * 10 >= semicolonEnds + otherEnds;
	}

	/**
	 * Whether the (non-empty) statement goes on after a line end: inside parentheses or brackets, and in Go after a
	 * binary operator, "," or ".". In data and text languages, whose units are lines, it never does.
	 */
	private static boolean isContinued(List<IToken> statement, ELanguage language) {
		if (!ELanguage.languageHasMethods(language) || language == ELanguage.KUBERNETES) {
			return false;
		}
		int depth = 0;
		for (IToken token : statement) {
			ETokenType type = token.getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK) {
				depth--;
			}
		}
		ETokenType last = statement.get(statement.size() - 1).getType();
		return depth > 0 || language == ELanguage.GO && (last == ETokenType.COMMA || last == ETokenType.DOT
				|| last.getTokenClass() == ETokenType.ETokenClass.OPERATOR && last != ETokenType.PLUSPLUS
						&& last != ETokenType.MINUSMINUS);
	}

	/** Adds the statement of the tokens as unit (if it is one) and clears the tokens. */
	private static void addStatement(List<IToken> statement, List<Unit> units) {
		if (statement.isEmpty()) {
			return;
		}
		List<IToken> tokens = new ArrayList<>(statement);
		statement.clear();
		if (isIgnoredStatement(tokens)) {
			return;
		}
		List<Unit> tokenUnits = new ArrayList<>(tokens.size());
		for (IToken token : tokens) {
			tokenUnits.add(new Unit(token.getOffset(), Math.max(token.getOffset(), token.getEndOffset()),
					normalize(token), token.getText(), tokenUnits.size()));
		}
		units.add(new StatementUnit(tokenUnits, units.size()));
	}

	private static boolean isIgnoredStatement(List<IToken> tokens) {
		boolean onlyDelimiters = tokens.stream().allMatch(token -> token.getType() == ETokenType.LBRACE
				|| token.getType() == ETokenType.RBRACE || token.getType() == ETokenType.SEMICOLON);
		return onlyDelimiters || IGNORED_STATEMENT_STARTS.contains(tokens.get(0).getText());
	}

	/** Returns the normalized content of the token. */
	private static String normalize(IToken token) {
		return switch (token.getType().getTokenClass()) {
		case IDENTIFIER -> IDENTIFIER;
		case LITERAL -> LITERAL;
		default -> token.getText();
		};
	}
}
