package eu.galriro.check.framework.scanner;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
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

	/**
	 * A declared name after C#'s "record": also one followed by "{", ":" or ";", comments between (not the "with",
	 * "switch", "is", "when", "in", "and" or "or" after a name "record"), or "class" or "struct".
	 */
	private static final Pattern CS_RECORD_NAME = Pattern.compile("\\s+(class\\b|struct\\b|(?!(with|switch|is|when|in"
			+ "|and|or)\\b)[\\p{L}_$][\\w$]*(\\s|//.*|/\\*(?s:.*?)\\*/)*+[(<={:;])");

	/** A name after a word. */
	private static final Pattern NAME = Pattern.compile("\\s+[\\p{L}_$]");

	/** The JavaScript keywords after which an expression starts: other keywords before a "/" or "<" are names. */
	private static final Set<String> EXPRESSION_KEYWORDS = Set.of("return", "typeof", "case", "default", "do", "else",
			"in", "instanceof", "new", "delete", "void", "throw", "yield", "await");

	/**
	 * The type parameters of a generic arrow function, function type or call or construct signature, where no JSX
	 * element starts: {@code <T,>}, {@code <const T,>}, {@code <T extends U>}, {@code <T = string>},
	 * {@code <T>(x: T) =>}, {@code <T>(x: T): T =>} or, where a member starts, {@code <T>(x: T):} (with at most one
	 * level of parentheses in the parameters).
	 */
	private static final Pattern TYPE_PARAMETERS = Pattern.compile("<\\s*(const\\s+)?[\\p{L}_$][\\w$]*\\s*"
			+ "(,|=|extends\\s|>\\s*\\((?:[^()]++|\\([^()]*+\\))*+\\)\\s*(=>|:([^;\\n/]*?=>)?))");

	/** The operators that are postfix operators after an operand (TypeScript's "!" asserts it is not null). */
	private static final Set<ETokenType> POSTFIX_OPERATORS = Set.of(ETokenType.NOT, ETokenType.PLUSPLUS,
			ETokenType.MINUSMINUS);

	/**
	 * The word that is the null literal of these languages ("" for none); in the others null, nullptr, nil, None and
	 * (but in C and its derivatives) NULL are.
	 */
	private static final Map<ELanguage, String> NULL_WORDS = Map.of(ELanguage.JAVA, "null", ELanguage.CS, "null",
			ELanguage.JAVASCRIPT, "null", ELanguage.RUST, "", ELanguage.PYTHON, "None", ELanguage.KOTLIN, "null",
			ELanguage.GO, "nil", ELanguage.SWIFT, "nil");

	/** Visual Basic's comment statement "REM". */
	private static final Pattern REM = Pattern.compile("(?i)rem(\\s|$)");

	/** The files of Fortran's fixed source form, whose comment lines have a C or * in column 1. */
	private static final Pattern FIXED_FORM_FORTRAN = Pattern.compile("(?i).*\\.(f|for|f77)");

	/** The opening and closing lines of Matlab's block comments, which hold nothing else. */
	private static final Pattern MATLAB_BLOCK_COMMENT_START = Pattern.compile("(?m)%\\{[ \\t]*$");

	private static final Pattern MATLAB_BLOCK_COMMENT_END = Pattern.compile("(?m)^[ \\t]*%\\}[ \\t]*$");

	/** A Transact-SQL name in brackets, in which "]]" stands for "]". */
	private static final Pattern BRACKETED_NAME = Pattern.compile("\\[(?:[^\\]\\n]|]])*]");

	/** The start of a PHP heredoc or nowdoc, e.g. {@code <<<EOT} or {@code <<<'EOT'}. */
	private static final Pattern HEREDOC_START = Pattern.compile("<<<[ \\t]*([\"']?)(\\w+)\\1");

	/** The languages whose strings have no escapes (a doubled quote stands for a quote). */
	private static final EnumSet<ELanguage> UNESCAPED = EnumSet.of(ELanguage.VB, ELanguage.COBOL, ELanguage.ADA,
			ELanguage.FORTRAN, ELanguage.DELPHI, ELanguage.TSQL, ELanguage.PLSQL);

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
		// a script's first line "#!/usr/bin/env node" is no code
		position = language == ELanguage.JAVASCRIPT && text.startsWith("#!") ? endOfLine(0) : 0;
		scanCode(false);
		return tokens;
	}

	/** Scans code to the end of the text or, if braced, behind the brace that closes the brace at the position. */
	private void scanCode(boolean braced) {
		int depth = 0;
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
				ETokenType type = tokens.getLast().getType();
				depth += type == ETokenType.LBRACE ? 1 : type == ETokenType.RBRACE ? -1 : 0;
				if (braced && depth == 0) {
					return;
				}
			}
		}
	}

	private void scanToken(char c) {
		int start = position;
		if (language == ELanguage.SWIFT && c == '#' && endOfRawString(position) > 0) {
			add(ETokenType.STRING_LITERAL, start, endOfRawString(position));
		} else if (atLineStart && c == '#' && properties.hasPreprocessor()) {
			scanPreprocessorDirective();
		} else if (endOfBlockComment() > 0) {
			int end = endOfBlockComment();
			boolean documentation = text.startsWith("/**", position) && end - start > 4;
			add(documentation ? ETokenType.DOCUMENTATION_COMMENT : ETokenType.TRADITIONAL_COMMENT, start, end);
		} else if (isLineCommentStart()) {
			int end = endOfLine(position);
			String comment = text.substring(start, end);
			boolean documentation = comment.startsWith("///") || comment.startsWith("\"!");
			add(documentation ? ETokenType.DOCUMENTATION_COMMENT : ETokenType.END_OF_LINE_COMMENT, start, end);
		} else if (language == ELanguage.MATLAB && isMatlabBlockCommentStart()) {
			Matcher end = MATLAB_BLOCK_COMMENT_END.matcher(text);
			add(ETokenType.MULTILINE_COMMENT, start, end.find(position) ? end.end() : text.length());
		} else if (language == ELanguage.MATLAB && !tokens.isEmpty()
				&& tokens.getLast().getType() == ETokenType.ELLIPSIS && tokens.getLast().getLineNumber() == line) {
			// the text after a continuation "..." is a comment
			add(ETokenType.END_OF_LINE_COMMENT, start, endOfLine(position));
		} else if (language == ELanguage.TSQL && c == '[' && lookingAt(BRACKETED_NAME) > 0) {
			add(ETokenType.IDENTIFIER, start, lookingAt(BRACKETED_NAME));
		} else if (language == ELanguage.KOTLIN && c == '`' && text.indexOf('`', position + 1) > 0) {
			// a name in backticks
			add(ETokenType.IDENTIFIER, start, text.indexOf('`', position + 1) + 1);
		} else if (language == ELanguage.PHP && c == '<' && lookingAt(HEREDOC_START) > 0) {
			add(ETokenType.STRING_LITERAL, start, endOfHeredoc());
		} else if (Character.isDigit(c) || c == '.' && position + 1 < text.length()
				&& Character.isDigit(text.charAt(position + 1))) {
			scanNumber();
		} else if (isLifetime(c)) {
			position++;
			add(ETokenType.LIFETIME, start, endOfWord(position));
		} else if (c == '@' && position + 1 < text.length() && isAtKeyword()) {
			int end = endOfWord(position + 1);
			add(properties.getAtKeywordType(text.substring(position + 1, end)), start, end);
		} else if (c == '@' && language == ELanguage.CS && position + 1 < text.length()
				&& (Character.isLetter(text.charAt(position + 1)) || text.charAt(position + 1) == '_')) {
			// a C# verbatim identifier, such as @class, is the name after the "@"
			add(ETokenType.IDENTIFIER, start + 1, endOfWord(start + 1));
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
		} else if (c == '<' && isJsxStart()) {
			scanJsx();
		} else if (c == '/' && language == ELanguage.GROOVY && endOfRegex() > 0) {
			// a slashy string
			add(ETokenType.STRING_LITERAL, start, endOfRegex());
		} else {
			scanOperator();
		}
	}

	private boolean isLineCommentStart() {
		if (LanguageGroups.SAP_LANGUAGES.contains(language) && atLineStart && text.charAt(position) == '*'
				&& (position == 0 || text.charAt(position - 1) == '\n')) {
			return true;
		}
		// COBOL's comment lines have a * or / in column 7, fixed-form Fortran's a C or * in column 1
		int column = language == ELanguage.COBOL || language == ELanguage.FORTRAN
				? position - text.lastIndexOf('\n', position - 1) - 1 : -1;
		if (language == ELanguage.COBOL && column == 6 && "*/".indexOf(text.charAt(position)) >= 0
				|| language == ELanguage.FORTRAN && column == 0 && "Cc*".indexOf(text.charAt(position)) >= 0
						&& FIXED_FORM_FORTRAN.matcher(originId).matches()
				|| language == ELanguage.VB && atLineStart && lookingAt(REM) > 0) {
			return true;
		}
		for (String start : properties.getLineCommentStarts()) {
			if (text.startsWith(start, position)) {
				// PHP's "#[" starts an attribute
				return !(language == ELanguage.MATLAB && isMatlabBlockCommentStart()
						|| language == ELanguage.PHP && text.startsWith("#[", position));
			}
		}
		return false;
	}

	/** Whether a Matlab block comment starts at the position: "%{" alone on its line. */
	private boolean isMatlabBlockCommentStart() {
		return atLineStart && lookingAt(MATLAB_BLOCK_COMMENT_START) > 0;
	}

	/** Returns the end of the pattern's match at the position, or -1 if it does not match there. */
	private int lookingAt(Pattern pattern) {
		Matcher matcher = pattern.matcher(text).region(position, text.length());
		return matcher.lookingAt() ? matcher.end() : -1;
	}

	/**
	 * Returns the end of the block comment starting at the position (behind its closing delimiter, or the end of the
	 * text), or -1 if none starts there. Where block comments nest, each opening delimiter needs its own closing one.
	 */
	private int endOfBlockComment() {
		for (Map.Entry<String, String> delimiters : properties.getBlockComments().entrySet()) {
			String open = delimiters.getKey();
			String close = delimiters.getValue();
			if (!text.startsWith(open, position)) {
				continue;
			}
			int depth = 1;
			for (int end = position + open.length(); end < text.length(); end++) {
				if (text.startsWith(close, end) && --depth == 0) {
					return end + close.length();
				} else if (text.startsWith(close, end)) {
					end += close.length() - 1;
				} else if (properties.hasNestedComments() && text.startsWith(open, end)) {
					depth++;
					end += open.length() - 1;
				}
			}
			return text.length();
		}
		return -1;
	}

	/**
	 * Returns the end of the raw string whose hashes and quote start at the offset (Rust's {@code r#"..."#} after its
	 * "r", Swift's {@code #"..."#}): behind the quote followed by as many hashes; or -1 if no quote follows the hashes.
	 */
	private int endOfRawString(int from) {
		int quote = from;
		while (quote < text.length() && text.charAt(quote) == '#') {
			quote++;
		}
		if (!text.startsWith("\"", quote)) {
			return -1;
		}
		String quotes = language == ELanguage.SWIFT && text.startsWith("\"\"\"", quote) ? "\"\"\"" : "\"";
		String close = quotes + "#".repeat(quote - from);
		int end = text.indexOf(close, quote + quotes.length());
		return end < 0 ? text.length() : end + close.length();
	}

	/** Returns the end of the PHP heredoc or nowdoc starting at the position: behind the line closing it. */
	private int endOfHeredoc() {
		Matcher start = HEREDOC_START.matcher(text).region(position, text.length());
		start.lookingAt();
		Matcher end = Pattern.compile("(?m)^[ \\t]*" + start.group(2) + "\\b").matcher(text);
		return end.find(start.end()) ? end.end() : text.length();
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
		boolean characterLiteral = text.startsWith("'", position + 2)
				|| language == ELanguage.OCAML && text.startsWith("\\", position + 1);
		if ((language == ELanguage.ADA || language == ELanguage.OCAML) && c == '\'' && !characterLiteral) {
			// no character literal: Ada's attribute tick, OCaml's type variable or prime in a name
			return false;
		}
		if ((language == ELanguage.MATLAB || language == ELanguage.ADA) && c == '\'' && !tokens.isEmpty()) {
			// after an operand, a quote is Matlab's transpose operator or Ada's attribute tick
			IToken previous = tokens.getLast();
			ETokenType type = previous.getType();
			return previous.getEndOffset() + 1 != position || !(type == ETokenType.IDENTIFIER
					|| type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE
					|| type.isLiteral());
		}
		return true;
	}

	/**
	 * Returns the end of the JavaScript regular expression literal (with its flags) starting at the position, or -1 if
	 * the slash there divides (after an operand), closes a JSX tag (after "<") or no slash closes it on its line.
	 */
	private int endOfRegex() {
		if (followsOperand() || !tokens.isEmpty() && tokens.getLast().getType() == ETokenType.LT) {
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

	/**
	 * Whether the JavaScript token before the position ends an operand (also before a postfix operator), so that a
	 * "/" there divides and a "<" compares; comments between count for nothing.
	 */
	private boolean followsOperand() {
		List<IToken> code = tokens.reversed().stream().filter(token -> !token.getType().isComment()).limit(2)
				.toList().reversed();
		int last = code.size() - 1;
		if (last > 0 && POSTFIX_OPERATORS.contains(code.get(last).getType())) {
			last--;
		}
		ETokenType previous = last < 0 ? null : code.get(last).getType();
		return previous != null && (previous.isIdentifier() || previous.isLiteral() || previous == ETokenType.RPAREN
				|| previous == ETokenType.RBRACK || previous == ETokenType.RBRACE
				|| previous.isKeyword() && !EXPRESSION_KEYWORDS.contains(code.get(last).getText()));
	}

	/**
	 * Whether a JSX element starts at the position: a "<" before a name or ">" where an expression starts (not in
	 * TypeScript files, whose "<T>" casts, nor before type parameters).
	 */
	private boolean isJsxStart() {
		return language == ELanguage.JAVASCRIPT && !String.valueOf(originId).endsWith("ts")
				&& position + 1 < text.length()
				&& (Character.isLetter(text.charAt(position + 1)) || text.charAt(position + 1) == '>')
				&& !followsOperand() && (lookingAt(TYPE_PARAMETERS) < 0
						|| text.charAt(lookingAt(TYPE_PARAMETERS) - 1) == ':' && !isMemberStart());
	}

	/**
	 * Whether a member of an interface or type literal (where a call or construct signature ends its type parameters
	 * with "):") starts at the position: after "new", "void" or the ">" of type arguments ending the member before,
	 * or after a "{", ";" or "," whose innermost open bracket is a brace (not one in a JSX element); comments between
	 * count for nothing.
	 */
	private boolean isMemberStart() {
		ETokenType previous = tokens.reversed().stream().map(IToken::getType).filter(type -> !type.isComment())
				.findFirst().orElse(null);
		if (previous != ETokenType.LBRACE && previous != ETokenType.SEMICOLON && previous != ETokenType.COMMA) {
			return previous == ETokenType.NEW || previous == ETokenType.VOID || previous == ETokenType.GT;
		}
		int depth = 0;
		for (int i = tokens.size() - 1; i >= 0; i--) {
			ETokenType type = tokens.get(i).getType();
			depth += type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE ? 1 : 0;
			if ((type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) && depth-- == 0) {
				return type == ETokenType.LBRACE && (i == 0 || tokens.get(i - 1).getType() != ETokenType.JSX);
			}
		}
		return false;
	}

	/**
	 * Scans the JSX element at the position: its tags (with the type arguments of a generic element, such as
	 * {@code <Select<string>}) and texts are JSX tokens, the expressions in its braces are scanned as code.
	 */
	private void scanJsx() {
		int start = position;
		int end = position;
		int depth = 0;
		int typeArguments = 0;
		boolean inTag = false;
		boolean closing = false;
		while (end < text.length()) {
			char c = text.charAt(end);
			if (c == '{') {
				if (end > start) {
					add(ETokenType.JSX, start, end);
				}
				position = end;
				scanCode(true);
				start = end = position;
				continue;
			}
			if (c == '<' && inTag) {
				typeArguments++;
			} else if (c == '<') {
				inTag = true;
				closing = text.startsWith("</", end);
				depth += closing ? -1 : 1;
			} else if (inTag && (c == '"' || c == '\'')) {
				end = text.indexOf(c, end + 1) < 0 ? text.length() : text.indexOf(c, end + 1);
			} else if (inTag && c == '>' && typeArguments > 0) {
				typeArguments--;
			} else if (inTag && c == '>') {
				inTag = false;
				depth -= !closing && text.charAt(end - 1) == '/' ? 1 : 0;
				if (depth == 0) {
					end++;
					break;
				}
			}
			end++;
		}
		add(ETokenType.JSX, start, Math.min(end, text.length()));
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
	 * Returns the end of a template literal's or interpolated string's expression starting at the offset (after its
	 * "${" or Swift's "\("), behind the brace or parenthesis closing it: the expression is scanned as code, with the
	 * strings, regular expressions and templates in it.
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
			depth += type == ETokenType.LBRACE || type == ETokenType.LPAREN ? 1
					: type == ETokenType.RBRACE || type == ETokenType.RPAREN ? -1 : 0;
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
		if (quote == '\'' && language == ELanguage.ADA) {
			// a character literal, e.g. ''' for the quote
			add(ETokenType.STRING_LITERAL, start, start + 3);
			return;
		}
		// C#'s verbatim (@"...", $@"...", @$"...") and raw ("""...""", opened and closed by three quotes or more)
		// strings have no escapes and may span lines
		boolean verbatimPrefix = language == ELanguage.CS && quote == '"'
				&& (text.startsWith("@", Math.max(0, start - 1)) || text.startsWith("@$", Math.max(0, start - 2)));
		boolean triple = text.startsWith(String.valueOf(quote).repeat(3), position) && !verbatimPrefix
				&& (language == ELanguage.PYTHON || language == ELanguage.GROOVY || language == ELanguage.JAVA
						|| language == ELanguage.SWIFT || language == ELanguage.KOTLIN || language == ELanguage.CS);
		boolean verbatim = verbatimPrefix || triple && language == ELanguage.CS;
		String delimiter = String.valueOf(quote).repeat(triple ? 3 : 1);
		while (triple && language == ELanguage.CS && text.startsWith(delimiter + quote, position)) {
			delimiter += quote;
		}
		int end = position + delimiter.length();
		// the SAP strings (templates are scanned apart), Kotlin's raw strings and the strings of the languages without
		// escapes have none (a doubled quote stands for a quote)
		boolean escapes = quote != '`' && !LanguageGroups.SAP_LANGUAGES.contains(language)
				&& language != ELanguage.MATLAB && !verbatim && !(triple && language == ELanguage.KOTLIN)
				&& !UNESCAPED.contains(language);
		// Kotlin's and Groovy's "${...}" and Swift's "\(...)" hold expressions, which may hold strings
		String interpolation = language == ELanguage.SWIFT ? "\\("
				: (language == ELanguage.KOTLIN || language == ELanguage.GROOVY) && quote == '"' ? "${" : null;
		while (end < text.length()) {
			char c = text.charAt(end);
			if (interpolation != null && text.startsWith(interpolation, end)) {
				end = endOfTemplateExpression(end + 2);
				continue;
			}
			if (escapes && c == (language == ELanguage.IEC61131 ? '$' : '\\')) {
				end += 2;
				continue;
			}
			if (text.startsWith(delimiter, end)) {
				if (!triple && !escapes && end + 1 < text.length() && text.charAt(end + 1) == quote) {
					end += 2;
					continue;
				}
				end += delimiter.length();
				break;
			}
			if (c == '\n' && !triple && quote != '`' && !verbatim && !(language == ELanguage.RUST && quote == '"')) {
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
		if (language == ELanguage.PYTHON && end < text.length() && isStringStart(text.charAt(end))
				&& word.matches("(?i)[rubf]|rb|br|fr|rf")) {
			// a string's prefix, such as r"..." or rb'...', is part of the string
			position = end;
			scanString(text.charAt(end));
			tokens.set(tokens.size() - 1, new Token(ETokenType.STRING_LITERAL, start, tokens.getLast().getLineNumber(),
					text.substring(start, position), originId, language));
			return;
		}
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
		if (language == ELanguage.RUST && word.matches("[bc]?r") && endOfRawString(end) > 0) {
			add(ETokenType.STRING_LITERAL, start, endOfRawString(end));
			return;
		}
		if (language == ELanguage.GROOVY && word.equals("$") && text.startsWith("/", end)) {
			// a dollar slashy string
			int close = text.indexOf("/$", end + 1);
			add(ETokenType.STRING_LITERAL, start, close < 0 ? text.length() : close + 2);
			return;
		}
		// Rust's "macro_rules!" is one token, before the macro's name
		end += language == ELanguage.RUST && text.startsWith("macro_rules!", start) ? 1 : 0;
		ETokenType type = isWorkItemKey(end) ? ETokenType.KEY : classifyWord(word);
		if (properties.isContextualKeyword(word) && !(language == ELanguage.PYTHON
				? properties.opensSoftKeywordStatement(text, start, end)
				: (language == ELanguage.CS ? CS_RECORD_NAME : DECLARED_NAME).matcher(text).region(end, text.length())
						.lookingAt()) && !isTypeOnlyImport(word, end)) {
			type = ETokenType.IDENTIFIER;
		}
		add(type, start, end);
	}

	/**
	 * Whether the word ending at the position is TypeScript's "type" of a type-only import or export: after "import"
	 * or "export", or before an imported name ("import { a, type B }").
	 */
	private boolean isTypeOnlyImport(String word, int end) {
		ETokenType previous = tokens.isEmpty() ? null : tokens.getLast().getType();
		return word.equals("type") && (previous == ETokenType.IMPORT || previous == ETokenType.EXPORT
				|| (previous == ETokenType.LBRACE || previous == ETokenType.COMMA)
						&& NAME.matcher(text).region(end, text.length()).lookingAt());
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
			if (language == ELanguage.PYTHON) {
				return word.equals("True") || word.equals("False") ? ETokenType.BOOLEAN_LITERAL
						: ETokenType.IDENTIFIER;
			}
			return language.isCaseSensitive() && !word.equals(lower) ? ETokenType.IDENTIFIER
					: ETokenType.BOOLEAN_LITERAL;
		}
		String nullWord = NULL_WORDS.get(language);
		if (nullWord != null ? word.equals(nullWord) : word.equals("null") || word.equals("nullptr")
				|| word.equals("nil") || word.equals("None")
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
