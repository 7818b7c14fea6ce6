package eu.galriro.check.framework.scanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Splits a text into tokens, following the {@link LanguageProperties} of a language: comments, string and number
 * literals, preprocessor lines, keywords, identifiers and operators (longest match).
 */
public class Scanner {

	/** The common operators and delimiters, longest first. */
	private static final Map<String, ETokenType> OPERATORS = new TreeMap<>(
			(a, b) -> a.length() != b.length() ? b.length() - a.length() : a.compareTo(b));

	static {
		String[] table = { ">>>=", "URSHIFTEQ", "<<=", "LSHIFTEQ", ">>=", "RSHIFTEQ", "===", "EQEQEQ", "!==",
				"NOTEQEQ", "...", "ELLIPSIS", "->*", "ARROWSTAR", "..=", "RANGE_OPERATOR", "&&", "ANDAND", "||", "OROR",
				"==", "EQEQ", "!=", "NOTEQ", "<=", "LTEQ", ">=", "GTEQ", "++", "PLUSPLUS", "--", "MINUSMINUS", "+=",
				"PLUSEQ", "-=", "MINUSEQ", "*=", "MULTEQ", "/=", "DIVEQ", "%=", "MODEQ", "&=", "ANDEQ", "|=", "OREQ",
				"^=", "XOREQ", "<<", "LSHIFT", "->", "ARROW", "=>", "DOUBLE_ARROW", "::", "SCOPE", ".*", "DOTSTAR",
				"..", "RANGE_OPERATOR", "##", "CONCATENATION", "?.", "QUESTIONDOT", "**", "POWER", "(", "LPAREN", ")",
				"RPAREN", "{", "LBRACE", "}", "RBRACE", "[", "LBRACK", "]", "RBRACK", ";", "SEMICOLON", ",", "COMMA",
				".", "DOT", ":", "COLON", "<", "LT", ">", "GT", "=", "EQ", "!", "NOT", "~", "TILDE", "?", "QUESTION",
				"+", "PLUS", "-", "MINUS", "*", "MULT", "/", "DIV", "%", "MOD", "&", "AND", "|", "OR", "^", "XOR", "#",
				"HASH", "$", "DOLLAR", "\\", "BACKSLASH", "@", "AT_OPERATOR", "`", "BACKTICK", ":=", "COLONEQ" };
		for (int i = 0; i < table.length; i += 2) {
			OPERATORS.put(table[i], ETokenType.valueOf(table[i + 1]));
		}
	}

	/** A declared name after a contextual keyword: a name followed by "(", "<" or "=". */
	private static final Pattern DECLARED_NAME = Pattern.compile("\\s+[\\p{L}_$][\\w$]*\\s*[(<=]");

	private final LanguageProperties properties;

	private final ELanguage language;

	private final String text;

	private final String originId;

	private final List<IToken> tokens = new ArrayList<>();

	private int position = 0;

	private int line = 0;

	/** Whether only whitespace stands between the start of the current line and the position. */
	private boolean atLineStart = true;

	/** Constructor. */
	public Scanner(ELanguage language, String text, String originId) {
		this.properties = LanguageProperties.of(language);
		this.language = language;
		this.text = text;
		this.originId = originId;
	}

	/** Scans the whole text and returns its tokens. */
	public List<IToken> scan() {
		while (position < text.length()) {
			char c = text.charAt(position);
			if (c == '\n') {
				if (properties.hasSignificantNewlines()) {
					add(ETokenType.EOL, position, position + 1);
				} else {
					position++;
				}
				line++;
				atLineStart = true;
			} else if (Character.isWhitespace(c)) {
				position++;
			} else {
				scanToken(c);
				atLineStart = false;
			}
		}
		return tokens;
	}

	private void scanToken(char c) {
		int start = position;
		if (atLineStart && c == '#' && properties.hasPreprocessor()) {
			scanPreprocessorDirective();
		} else if (properties.hasBlockComments() && text.startsWith("/*", position)) {
			int end = text.indexOf("*/", position + 2);
			end = end < 0 ? text.length() : end + 2;
			boolean documentation = text.startsWith("/**", position) && end - start > 4;
			add(documentation ? ETokenType.DOCUMENTATION_COMMENT : ETokenType.TRADITIONAL_COMMENT, start, end);
		} else if (isLineCommentStart()) {
			int end = endOfLine(position);
			String comment = text.substring(start, end);
			boolean documentation = comment.startsWith("///") || comment.startsWith("\"!");
			add(documentation ? ETokenType.DOCUMENTATION_COMMENT : ETokenType.END_OF_LINE_COMMENT, start, end);
		} else if (language == ELanguage.MATLAB && text.startsWith("%{", position)) {
			int end = text.indexOf("%}", position);
			add(ETokenType.MULTILINE_COMMENT, start, end < 0 ? text.length() : end + 2);
		} else if (Character.isDigit(c) || c == '.' && position + 1 < text.length()
				&& Character.isDigit(text.charAt(position + 1))) {
			scanNumber();
		} else if (isLifetime(c)) {
			position++;
			add(ETokenType.LIFETIME, start, endOfWord(position));
		} else if (c == '@' && position + 1 < text.length() && isAtKeyword()) {
			int end = endOfWord(position + 1);
			add(properties.getAtKeywordType(text.substring(position + 1, end)), start, end);
		} else if (c == '@' && text.startsWith("@\"", position) && properties.getStringQuotes().indexOf('"') >= 0
				&& LanguageGroups.OBJECTIVE_C_AND_OBJECTIVE_CPP.contains(language)) {
			position++;
			scanString('"');
			tokens.set(tokens.size() - 1, new Token(ETokenType.STRING_LITERAL, start, tokens.getLast().getLineNumber(),
					text.substring(start, position), originId, language));
		} else if (c == '"' && language == ELanguage.PLSQL) {
			// a quoted identifier such as "HR"
			int end = text.indexOf('"', position + 1);
			add(ETokenType.IDENTIFIER, start, end < 0 ? endOfLine(position) : end + 1);
		} else if (isStringStart(c)) {
			scanString(c);
		} else if (Character.isJavaIdentifierStart(c) || endOfAbapNamespace(position) > position) {
			scanWord();
		} else if (c == '/' && language == ELanguage.JAVASCRIPT && endOfRegex() > 0) {
			add(ETokenType.REGEX_LITERAL, start, endOfRegex());
		} else {
			scanOperator();
		}
	}

	private boolean isLineCommentStart() {
		if (LanguageGroups.SAP_LANGUAGES.contains(language) && atLineStart && text.charAt(position) == '*'
				&& (position == 0 || text.charAt(position - 1) == '\n')) {
			return true;
		}
		for (String start : properties.getLineCommentStarts()) {
			if (text.startsWith(start, position)) {
				return !(language == ELanguage.MATLAB && text.startsWith("%{", position));
			}
		}
		return false;
	}

	/** Whether an Objective-C keyword such as "@interface" starts at the position. */
	private boolean isAtKeyword() {
		int end = endOfWord(position + 1);
		return end > position + 1 && properties.getAtKeywordType(text.substring(position + 1, end)) != null;
	}

	/** Rust lifetimes such as 'a, which are not character literals like 'a'. */
	private boolean isLifetime(char c) {
		if (language != ELanguage.RUST || c != '\'' || position + 2 >= text.length()) {
			return false;
		}
		return Character.isJavaIdentifierStart(text.charAt(position + 1)) && text.charAt(position + 2) != '\'';
	}

	private boolean isStringStart(char c) {
		if (properties.getStringQuotes().indexOf(c) < 0) {
			return false;
		}
		if (language == ELanguage.MATLAB && c == '\'' && !tokens.isEmpty()) {
			// after an operand, a quote is the transpose operator
			IToken previous = tokens.getLast();
			ETokenType type = previous.getType();
			return previous.getEndOffset() + 1 != position || !(type == ETokenType.IDENTIFIER
					|| type == ETokenType.RPAREN || type == ETokenType.RBRACK || type.isLiteral());
		}
		return true;
	}

	/**
	 * Returns the end of the JavaScript regular expression literal (with its flags) starting at the position, or -1 if
	 * the slash there divides (after an operand), closes a JSX tag (after "<") or no slash closes it on its line.
	 */
	private int endOfRegex() {
		ETokenType previous = tokens.isEmpty() ? null : tokens.getLast().getType();
		if (previous != null && (previous.isIdentifier() || previous.isLiteral() || previous == ETokenType.RPAREN
				|| previous == ETokenType.RBRACK || previous == ETokenType.RBRACE || previous == ETokenType.LT)) {
			return -1;
		}
		boolean inClass = false;
		for (int end = position + 1; end < text.length() && text.charAt(end) != '\n'; end++) {
			char c = text.charAt(end);
			if (c == '\\') {
				end++;
			} else if (c == '[' || c == ']') {
				inClass = c == '[';
			} else if (c == '/' && !inClass) {
				return end > position + 1 ? endOfWord(end + 1) : -1;
			}
		}
		return -1;
	}

	/** Returns the end of the JavaScript template literal starting at the offset. */
	private int endOfTemplate(int from) {
		int end = from + 1;
		while (end < text.length() && text.charAt(end) != '`') {
			if (text.charAt(end) == '\\') {
				end++;
			} else if (text.startsWith("${", end)) {
				end = endOfTemplateExpression(end + 2) - 1;
			}
			end++;
		}
		return Math.min(end + 1, text.length());
	}

	/**
	 * Returns the end of a template literal's expression starting at the offset (after its "${"), behind the brace
	 * closing it: the expression is scanned as code, with the strings, regular expressions and templates in it.
	 */
	private int endOfTemplateExpression(int from) {
		Scanner expression = new Scanner(language, text, originId);
		expression.position = from;
		int depth = 1;
		while (depth > 0 && expression.position < text.length()) {
			char c = text.charAt(expression.position);
			if (Character.isWhitespace(c)) {
				expression.position++;
				continue;
			}
			expression.scanToken(c);
			ETokenType type = expression.tokens.getLast().getType();
			depth += type == ETokenType.LBRACE ? 1 : type == ETokenType.RBRACE ? -1 : 0;
		}
		return expression.position;
	}

	/**
	 * Scans an ABAP string template: a template without embedded expressions is one string literal; otherwise its
	 * pieces are string literals (those bordering an expression end with "{" or start with "}") and each expression's
	 * tokens stand between them.
	 */
	private void scanStringTemplate() {
		int start = position;
		int end = position + 1;
		while (end < text.length() && text.charAt(end) != '\n') {
			char c = text.charAt(end);
			if (c == '\\') {
				end += 2;
				continue;
			}
			end++;
			if (c == '|') {
				break;
			}
			if (c == '{') {
				add(ETokenType.STRING_LITERAL, start, end);
				while (position < text.length() && tokens.getLast().getType() != ETokenType.RBRACE) {
					char next = text.charAt(position);
					if (Character.isWhitespace(next)) {
						line += next == '\n' ? 1 : 0;
						atLineStart = next == '\n' || atLineStart;
						position++;
					} else {
						scanToken(next);
						atLineStart = false;
					}
				}
				if (tokens.getLast().getType() != ETokenType.RBRACE) {
					return;
				}
				start = tokens.removeLast().getOffset();
				end = position;
			}
		}
		add(ETokenType.STRING_LITERAL, start, Math.min(end, text.length()));
	}

	private void scanPreprocessorDirective() {
		int start = position;
		int end = position;
		while (end < text.length() && text.charAt(end) != '\n') {
			if (text.startsWith("/*", end)) {
				int commentEnd = text.indexOf("*/", end + 2);
				end = commentEnd < 0 ? text.length() : commentEnd + 2;
				continue;
			}
			if (text.charAt(end) == '\\' && end + 1 < text.length()
					&& (text.charAt(end + 1) == '\n' || text.startsWith("\r\n", end + 1))) {
				end += text.charAt(end + 1) == '\n' ? 2 : 3;
				continue;
			}
			if (text.startsWith("//", end)) {
				break;
			}
			end++;
		}
		String directive = text.substring(start, end).stripTrailing();
		String keyword = directive.substring(1).stripLeading();
		ETokenType type = ETokenType.PREPROCESSOR_DIRECTIVE;
		if (keyword.startsWith("include") || keyword.startsWith("import")) {
			type = ETokenType.PREPROCESSOR_INCLUDE;
		} else if (keyword.startsWith("pragma") && language == ELanguage.OBJECTIVE_C) {
			type = ETokenType.PRAGMA_DIRECTIVE;
		}
		add(type, start, start + directive.length());
	}

	private void scanNumber() {
		int start = position;
		int end = position;
		boolean floating = false;
		if (text.startsWith("0x", end) || text.startsWith("0X", end) || text.startsWith("0b", end)
				|| text.startsWith("0B", end)) {
			end += 2;
			while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_'
					|| text.charAt(end) == '\'')) {
				end++;
			}
		} else {
			while (end < text.length()) {
				char c = text.charAt(end);
				if (c == '.' && !floating && end + 1 < text.length() && text.charAt(end + 1) != '.'
						&& !Character.isJavaIdentifierStart(text.charAt(end + 1))
						&& (!LanguageGroups.SAP_LANGUAGES.contains(language)
								|| Character.isDigit(text.charAt(end + 1)))) {
					floating = true;
				} else if ((c == 'e' || c == 'E') && end + 1 < text.length()
						&& (Character.isDigit(text.charAt(end + 1)) || "+-".indexOf(text.charAt(end + 1)) >= 0)) {
					floating = true;
					end++;
				} else if (!(Character.isLetterOrDigit(c) || c == '_' || c == '\'' && language != ELanguage.RUST)) {
					break;
				}
				end++;
			}
			String literal = text.substring(start, end).toLowerCase();
			floating |= !literal.startsWith("0x") && (literal.endsWith("f") || literal.endsWith("d"))
					&& !LanguageGroups.C_AND_DERIVATIVES.contains(language) || literal.contains("f32")
					|| literal.contains("f64");
		}
		add(floating ? ETokenType.FLOATING_POINT_LITERAL : ETokenType.INTEGER_LITERAL, start, end);
	}

	private void scanString(char quote) {
		int start = position;
		if (quote == '`' && language == ELanguage.JAVASCRIPT) {
			add(ETokenType.TEMPLATE_LITERAL, start, endOfTemplate(start));
			return;
		}
		if (quote == '|' && LanguageGroups.SAP_LANGUAGES.contains(language)) {
			scanStringTemplate();
			return;
		}
		boolean triple = text.startsWith(String.valueOf(quote).repeat(3), position)
				&& (language == ELanguage.PYTHON || language == ELanguage.GROOVY || language == ELanguage.JAVA
						|| language == ELanguage.SWIFT || language == ELanguage.KOTLIN || language == ELanguage.CS);
		// C#'s verbatim (@"...", $@"...", @$"...") and raw ("""...""") strings have no escapes and may span lines
		boolean verbatim = language == ELanguage.CS && quote == '"' && (triple
				|| text.startsWith("@", Math.max(0, start - 1)) || text.startsWith("@$", Math.max(0, start - 2)));
		int end = position + (triple ? 3 : 1);
		// the SAP strings (templates are scanned apart) and PL/SQL's have no escapes but doubled quotes
		boolean escapes = quote != '`' && !LanguageGroups.SAP_LANGUAGES.contains(language)
				&& language != ELanguage.MATLAB && language != ELanguage.PLSQL && !verbatim;
		while (end < text.length()) {
			char c = text.charAt(end);
			if (escapes && c == '\\') {
				end += 2;
				continue;
			}
			if (triple ? text.startsWith(String.valueOf(quote).repeat(3), end) : c == quote) {
				if (!triple && !escapes && end + 1 < text.length() && text.charAt(end + 1) == quote) {
					end += 2;
					continue;
				}
				end += triple ? 3 : 1;
				break;
			}
			if (c == '\n' && !triple && quote != '`' && !verbatim) {
				break;
			}
			end++;
		}
		ETokenType type = ETokenType.STRING_LITERAL;
		if (quote == '\'' && (LanguageGroups.C_AND_DERIVATIVES.contains(language) || language == ELanguage.JAVA
				|| language == ELanguage.CS || language == ELanguage.RUST || language == ELanguage.GO
				|| language == ELanguage.ABAP)) {
			type = ETokenType.CHARACTER_LITERAL;
		} else if (quote == '`' && language == ELanguage.GO) {
			type = ETokenType.BACKTICK_STRING_LITERAL;
		}
		add(type, start, Math.min(end, text.length()));
	}

	private void scanWord() {
		int start = position;
		int end = endOfWord(endOfAbapNamespace(position));
		if (LanguageGroups.SAP_LANGUAGES.contains(language)) {
			// ABAP names may contain dashes, e.g. "authority-check", and namespaces, e.g. "ls_row-/bic/field"
			while (end + 1 < text.length() && text.charAt(end) == '-' && (Character.isJavaIdentifierStart(
					text.charAt(end + 1)) || endOfAbapNamespace(end + 1) > end + 1)) {
				end = endOfWord(endOfAbapNamespace(end + 1));
			}
		}
		String word = text.substring(start, end);
		if (language == ELanguage.PLSQL && (word.equalsIgnoreCase("q") || word.equalsIgnoreCase("nq"))
				&& end + 1 < text.length() && text.charAt(end) == '\'') {
			// a q-quoted string such as q'[it's]', closed by the closing bracket (or the same character) and a quote
			int open = "[{(<".indexOf(text.charAt(end + 1));
			String close = (open < 0 ? text.charAt(end + 1) : "]})>".charAt(open)) + "'";
			int closeStart = text.indexOf(close, end + 2);
			add(ETokenType.STRING_LITERAL, start, closeStart < 0 ? text.length() : closeStart + 2);
			return;
		}
		if ((language == ELanguage.CS || language == ELanguage.JAVASCRIPT) && end < text.length()
				&& (word.equals("$") || word.equals("@")) && text.charAt(end) == '"') {
			position = end;
			scanString('"');
			return;
		}
		if (LanguageGroups.C_AND_DERIVATIVES.contains(language) && text.startsWith("\"", end)
				&& word.matches("(u8|u|U|L)?R") && text.indexOf('(', end) > 0) {
			// a raw string R"delimiter(...)delimiter"
			int open = text.indexOf('(', end);
			String close = ")" + text.substring(end + 1, open) + "\"";
			int closeStart = text.indexOf(close, open);
			add(ETokenType.STRING_LITERAL, start, closeStart < 0 ? text.length() : closeStart + close.length());
			return;
		}
		ETokenType type = isWorkItemKey(end) ? ETokenType.KEY : classifyWord(word);
		if (properties.isContextualKeyword(word)
				&& !DECLARED_NAME.matcher(text).region(end, text.length()).lookingAt()) {
			type = ETokenType.IDENTIFIER;
		}
		add(type, start, end);
	}

	/** Whether a word ending at the position is the key of a work item attribute, i.e. followed by a colon. */
	private boolean isWorkItemKey(int end) {
		if (language != ELanguage.NL_REQUIREMENTS && language != ELanguage.NL_TESTS
				&& language != ELanguage.NL_ISSUES) {
			return false;
		}
		int next = end;
		while (next < text.length() && (text.charAt(next) == ' ' || text.charAt(next) == '\t')) {
			next++;
		}
		return next < text.length() && text.charAt(next) == ':';
	}

	private ETokenType classifyWord(String word) {
		if (language == ELanguage.TEXT) {
			return ETokenType.WORD;
		}
		String lower = word.toLowerCase();
		if (lower.equals("true") || lower.equals("false")) {
			return language.isCaseSensitive() && !word.equals(lower) && language != ELanguage.PYTHON
					? ETokenType.IDENTIFIER : ETokenType.BOOLEAN_LITERAL;
		}
		if (word.equals("null") || word.equals("nullptr") || word.equals("nil") || word.equals("None")
				|| word.equals("NULL") && !LanguageGroups.C_AND_DERIVATIVES.contains(language)) {
			return ETokenType.NULL_LITERAL;
		}
		ETokenType keyword = properties.getKeywordType(word);
		return keyword != null ? keyword : ETokenType.IDENTIFIER;
	}

	private void scanOperator() {
		if (text.charAt(position) == '.' && (language == ELanguage.PYTHON
				|| language == ELanguage.JAVA && text.startsWith(".*", position))) {
			// Python has no operators of several dots ("from .. import"), Java's "a.*" is a DOT and a MULT
			add(ETokenType.DOT, position, position + 1);
			return;
		}
		String longestOverride = null;
		for (String operator : properties.getOverriddenOperators()) {
			if (text.startsWith(operator, position)
					&& (longestOverride == null || operator.length() > longestOverride.length())) {
				longestOverride = operator;
			}
		}
		for (Map.Entry<String, ETokenType> entry : OPERATORS.entrySet()) {
			if (longestOverride != null && entry.getKey().length() <= longestOverride.length()) {
				add(properties.getOperatorOverride(longestOverride), position, position + longestOverride.length());
				return;
			}
			if (text.startsWith(entry.getKey(), position)) {
				ETokenType override = properties.getOperatorOverride(entry.getKey());
				add(override != null ? override : entry.getValue(), position, position + entry.getKey().length());
				return;
			}
		}
		if (longestOverride != null) {
			add(properties.getOperatorOverride(longestOverride), position, position + longestOverride.length());
			return;
		}
		add(ETokenType.ERROR, position, position + 1);
	}

	/**
	 * Returns the end of the ABAP namespace (such as "/abc/" in "/abc/cl_price") starting at the offset, i.e. behind
	 * its second slash, or the offset itself if none starts a name there.
	 */
	private int endOfAbapNamespace(int from) {
		if (!LanguageGroups.SAP_LANGUAGES.contains(language) || text.charAt(from) != '/'
				|| from > 0 && Character.isJavaIdentifierPart(text.charAt(from - 1))) {
			return from;
		}
		int end = endOfWord(from + 1);
		return end > from + 1 && end + 1 < text.length() && text.charAt(end) == '/'
				&& Character.isJavaIdentifierPart(text.charAt(end + 1)) ? end + 1 : from;
	}

	private int endOfWord(int from) {
		int end = from;
		while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))
				&& !Character.isIdentifierIgnorable(text.charAt(end))) {
			end++;
		}
		return end;
	}

	private int endOfLine(int from) {
		int end = text.indexOf('\n', from);
		if (end < 0) {
			return text.length();
		}
		return end > from && text.charAt(end - 1) == '\r' ? end - 1 : end;
	}

	private void add(ETokenType type, int start, int end) {
		String tokenText = text.substring(start, end);
		tokens.add(new Token(type, start, line, tokenText, originId, language));
		for (int i = start; i < end; i++) {
			if (text.charAt(i) == '\n' && type != ETokenType.EOL) {
				line++;
			}
		}
		position = end;
	}
}
