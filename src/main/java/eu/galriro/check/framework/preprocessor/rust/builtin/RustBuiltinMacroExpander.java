package eu.galriro.check.framework.preprocessor.rust.builtin;

import eu.galriro.check.framework.preprocessor.rust.RustPreprocessorConfig;
import eu.galriro.check.framework.preprocessor.rust.conditional.RustConditionalPredicate;
import eu.galriro.check.framework.preprocessor.rust.conditional.RustConditionalPredicateEvaluator;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Optional;

/**
 * Expands built-in Rust macros like {@code cfg!()}, {@code stringify!()}, etc.
 *
 * <p>This class evaluates built-in macros based on their type and returns
 * the expanded tokens to replace the macro call.</p>
 */
public class RustBuiltinMacroExpander {

	private RustBuiltinMacroExpander() {
		// utility class
	}

	/**
	 * Attempts to expand a built-in macro.
	 *
	 * @param macroName     the name of the macro (without !)
	 * @param arguments     the macro arguments (tokens between parentheses)
	 * @param uniformPath   the uniform path of the current file
	 * @param lineNumber    the line number of the macro call (0-indexed)
	 * @param columnNumber  the column number of the macro call (0-indexed)
	 * @param referenceToken a token to use as reference for token creation (position/originId)
	 * @param config        the preprocessor configuration
	 * @return the expanded tokens, or empty if this is not a known builtin or cannot be expanded
	 */
	public static Optional<List<IToken>> tryExpand(String macroName,
										List<IToken> arguments,
										String uniformPath,
										int lineNumber,
										int columnNumber,
										IToken referenceToken,
										RustPreprocessorConfig config) {
		// fromName returning null means the name is not a builtin, so the caller keeps the call as
		// written and may try other expansion paths.
		ERustBuiltinMacro builtin = ERustBuiltinMacro.fromName(macroName);
		if (builtin == null) {
			return Optional.empty();
		}

		// Skip file-access macros by default
		if (builtin.requiresFileAccess()) {
			return Optional.empty(); // Keep unexpanded
		}

		// Every expansion reuses the reference token's offset, line and origin id, so expanded
		// tokens map back to the macro call site rather than to any argument.
		return switch (builtin) {
			case CFG -> expandCfg(arguments, referenceToken, config);
			case STRINGIFY -> expandStringify(arguments, referenceToken);
			case CONCAT -> expandConcat(arguments, referenceToken);
			case FILE -> expandFile(uniformPath, referenceToken);
			case LINE -> expandLine(lineNumber, referenceToken);
			case COLUMN -> expandColumn(columnNumber, referenceToken);
			case MODULE_PATH -> expandModulePath(uniformPath, referenceToken);
			case ENV -> expandEnv(arguments, referenceToken, config);
			case OPTION_ENV -> expandOptionEnv(arguments, referenceToken, config);
			// The call is kept so that a compile_error! under an inactive cfg is not turned into a
			// silent disappearance.
			case COMPILE_ERROR -> Optional.empty(); // Intentionally keep unexpanded
			case CONCAT_IDENTS -> expandConcatIdents(arguments, referenceToken);
			case CONCAT_BYTES -> expandConcatBytes(arguments, referenceToken);
			default -> Optional.empty();
		};
	}

	// ============================================================================
	// cfg!(predicate) expansion
	// ============================================================================

	/**
	 * Expands {@code cfg!(predicate)} to {@code true} or {@code false}.
	 */
	private static Optional<List<IToken>> expandCfg(List<IToken> arguments,
										IToken referenceToken,
										RustPreprocessorConfig config) {
		// Parse the predicate from the arguments
		RustConditionalPredicate predicate = RustConditionalPredicate.parse(
				arguments, 0, arguments.size());

		// A null predicate means the argument tokens did not parse; returning empty keeps
		// cfg!(...) intact instead of guessing true or false.
		if (predicate == null) {
			// Cannot parse predicate - keep unexpanded
			return Optional.empty();
		}

		// Evaluate the predicate
		boolean result = RustConditionalPredicateEvaluator.evaluate(predicate, config);

		// Create the result token
		String literalText = result ? "true" : "false";
		IToken resultToken = referenceToken.newToken(
				ETokenType.BOOLEAN_LITERAL,
				referenceToken.getOffset(),
				referenceToken.getLineNumber(),
				literalText,
				referenceToken.getOriginId());

		return Optional.of(List.of(resultToken));
	}

	// ============================================================================
	// stringify!(...) expansion
	// ============================================================================

	/**
	 * Expands {@code stringify!(...)} to a string literal containing the argument text.
	 */
	private static Optional<List<IToken>> expandStringify(List<IToken> arguments, IToken referenceToken) {
		// Build the string from the argument tokens
		StringBuilder sb = new StringBuilder();
		// Tokens are joined with single spaces regardless of original spacing, so stringify!(a+b)
		// yields "a + b" and empty arguments yield "".
		for (int i = 0; i < arguments.size(); i++) {
			if (i > 0) {
				sb.append(" ");
			}
			sb.append(arguments.get(i).getText());
		}
		String stringContent = sb.toString();

		// Create a string literal token
		String literalText = "\"" + escapeStringLiteral(stringContent) + "\"";
		IToken resultToken = referenceToken.newToken(
				ETokenType.STRING_LITERAL,
				referenceToken.getOffset(),
				referenceToken.getLineNumber(),
				literalText,
				referenceToken.getOriginId());

		return Optional.of(List.of(resultToken));
	}

	// ============================================================================
	// concat!(...) expansion
	// ============================================================================

	/**
	 * Expands {@code concat!("a", "b", 123)} to {@code "ab123"}.
	 *
	 * <p>Concatenates string literals, character literals, numeric literals,
	 * and boolean literals. Fails if any non-literal tokens (identifiers,
	 * expressions) are present.</p>
	 */
	private static Optional<List<IToken>> expandConcat(List<IToken> arguments, IToken referenceToken) {
		// Literal contents are appended without escaping, since string and char texts are already
		// escaped source text; re-escaping would double backslashes.
		StringBuilder sb = new StringBuilder();
		for (IToken token : arguments) {
			ETokenType type = token.getType();
			String text = token.getText();

			if (type == ETokenType.STRING_LITERAL) {
				// Strip quotes
				if (text.startsWith("\"") && text.endsWith("\"") && text.length() >= 2) {
					sb.append(text, 1, text.length() - 1);
				} else {
					// A string literal whose text is not quote-delimited (for example a raw or
					// byte string) keeps the call unexpanded.
					return Optional.empty();
				}
			} else if (type == ETokenType.CHARACTER_LITERAL) {
				// Strip quotes
				if (text.startsWith("'") && text.endsWith("'") && text.length() >= 2) {
					String content = text.substring(1, text.length() - 1);
					sb.append(content.equals("\"") ? "\\\"" : content);
				}
			} else if (type == ETokenType.INTEGER_LITERAL) {
				// Strip Rust numeric type suffixes (e.g. 42i64 -> 42, 3.14f64 -> 3.14)
				sb.append(stripNumericSuffix(text));
			} else if (type == ETokenType.FLOATING_POINT_LITERAL) {
				// A float such as 2.5f32 becomes 2.5; exponents are kept because only i, u and f
				// cut the text.
				sb.append(stripNumericSuffix(text));
			} else if (type == ETokenType.BOOLEAN_LITERAL) {
				sb.append(text);
			} else if (type == ETokenType.COMMA || isComment(token)) {
				// Skip separators and comments
			} else {
				// Unsupported token type (identifier, expression, etc.) - keep unexpanded
				return Optional.empty();
			}
		}

		// Zero literal arguments yield the empty string literal "".
		String literalText = "\"" + sb.toString() + "\"";
		IToken resultToken = referenceToken.newToken(
				ETokenType.STRING_LITERAL,
				referenceToken.getOffset(),
				referenceToken.getLineNumber(),
				literalText,
				referenceToken.getOriginId());

		return Optional.of(List.of(resultToken));
	}

	/**
	 * Strips Rust numeric literal type suffixes (e.g. {@code i64}, {@code u32},
	 * {@code f64}) from a number string.
	 *
	 * <p>Hex literals are excluded from suffix stripping: the letters {@code e}
	 * and {@code f} are valid hex digits ({@code 0xe0}, {@code 0xf0f}), so the
	 * suffix check is too naive there.</p>
	 */
	private static String stripNumericSuffix(String numberText) {
		// Scanning stops at the first i, u, or (outside hex) f, so 42u8 gives 42 and 0xffu8 gives
		// 0xff; a hex literal with an f suffix is left whole.
		boolean isHex = numberText.startsWith("0x") || numberText.startsWith("0X");
		for (int i = 0; i < numberText.length(); i++) {
			char c = numberText.charAt(i);
			if (c == 'i' || c == 'u') {
				return numberText.substring(0, i);
			}
			if (c == 'f' && !isHex) {
				return numberText.substring(0, i);
			}
		}
		return numberText;
	}

	// ============================================================================
	// file!() expansion
	// ============================================================================

	/**
	 * Expands {@code file!()} to the uniform path of the current file.
	 */
	private static Optional<List<IToken>> expandFile(String uniformPath, IToken referenceToken) {
		// The uniform path is used as is, so file!() reports that path rather than the compiler's
		// path.
		String literalText = "\"" + escapeStringLiteral(uniformPath) + "\"";
		IToken resultToken = referenceToken.newToken(
				ETokenType.STRING_LITERAL,
				referenceToken.getOffset(),
				referenceToken.getLineNumber(),
				literalText,
				referenceToken.getOriginId());

		return Optional.of(List.of(resultToken));
	}

	// ============================================================================
	// line!() expansion
	// ============================================================================

	/**
	 * Expands {@code line!()} to the line number (1-indexed).
	 */
	private static Optional<List<IToken>> expandLine(int lineNumber, IToken referenceToken) {
		// Rust line numbers are 1-indexed
		String literalText = String.valueOf(lineNumber + 1);
		// lineNumber arrives 0-indexed, so a call on the first line expands to 1.
		IToken resultToken = referenceToken.newToken(
				ETokenType.INTEGER_LITERAL,
				referenceToken.getOffset(),
				referenceToken.getLineNumber(),
				literalText,
				referenceToken.getOriginId());

		return Optional.of(List.of(resultToken));
	}

	// ============================================================================
	// column!() expansion
	// ============================================================================

	/**
	 * Expands {@code column!()} to the column number (1-indexed).
	 */
	private static Optional<List<IToken>> expandColumn(int columnNumber, IToken referenceToken) {
		// Rust column numbers are 1-indexed
		String literalText = String.valueOf(columnNumber + 1);
		// columnNumber arrives 0-indexed, so a call in the first column expands to 1.
		IToken resultToken = referenceToken.newToken(
				ETokenType.INTEGER_LITERAL,
				referenceToken.getOffset(),
				referenceToken.getLineNumber(),
				literalText,
				referenceToken.getOriginId());

		return Optional.of(List.of(resultToken));
	}

	// ============================================================================
	// module_path!() expansion
	// ============================================================================

	/**
	 * Expands {@code module_path!()} by deriving the module path from the file path.
	 */
	private static Optional<List<IToken>> expandModulePath(String uniformPath, IToken referenceToken) {
		String modulePath = deriveModulePath(uniformPath);
		String literalText = "\"" + escapeStringLiteral(modulePath) + "\"";
		IToken resultToken = referenceToken.newToken(
				ETokenType.STRING_LITERAL,
				referenceToken.getOffset(),
				referenceToken.getLineNumber(),
				literalText,
				referenceToken.getOriginId());

		return Optional.of(List.of(resultToken));
	}

	// ============================================================================
	// env!("VAR") expansion
	// ============================================================================

	/**
	 * Expands {@code env!("VAR")} to the configured environment variable value,
	 * or a marker if the variable is not set.
	 */
	private static Optional<List<IToken>> expandEnv(List<IToken> arguments, IToken referenceToken,
										RustPreprocessorConfig config) {
		// Null means the arguments are not a single plain string literal, and the call is kept
		// unexpanded.
		String varName = extractStringArgument(arguments);
		if (varName == null) {
			return Optional.empty();
		}

		// Get the value from config, or use a marker
		String value = config.getEnvironmentVariable(varName)
				.orElse("<env:" + varName + ">");

		// An unset variable still expands, to the marker text <env:NAME>, so code depending on
		// env! keeps a string literal in its place.
		String literalText = "\"" + escapeStringLiteral(value) + "\"";
		IToken resultToken = referenceToken.newToken(
				ETokenType.STRING_LITERAL,
				referenceToken.getOffset(),
				referenceToken.getLineNumber(),
				literalText,
				referenceToken.getOriginId());

		return Optional.of(List.of(resultToken));
	}

	// ============================================================================
	// option_env!("VAR") expansion
	// ============================================================================

	/**
	 * Expands {@code option_env!("VAR")} to {@code Some("value")} if the variable
	 * is configured, or {@code None} otherwise.
	 */
	private static Optional<List<IToken>> expandOptionEnv(List<IToken> arguments, IToken referenceToken,
										RustPreprocessorConfig config) {
		String varName = extractStringArgument(arguments);
		if (varName == null) {
			return Optional.empty();
		}

		// Unlike env!, an unset variable is not an error here: it yields the identifier None.
		Optional<String> value = config.getEnvironmentVariable(varName);
		if (value.isPresent()) {
			// Produce Some("value")
			return Optional.of(List.of(
					referenceToken.newToken(ETokenType.IDENTIFIER, referenceToken.getOffset(),
							referenceToken.getLineNumber(), "Some", referenceToken.getOriginId()),
					referenceToken.newToken(ETokenType.LPAREN, referenceToken.getOffset(),
							referenceToken.getLineNumber(), "(", referenceToken.getOriginId()),
					referenceToken.newToken(ETokenType.STRING_LITERAL, referenceToken.getOffset(),
							referenceToken.getLineNumber(), "\"" + escapeStringLiteral(value.get()) + "\"",
							referenceToken.getOriginId()),
					referenceToken.newToken(ETokenType.RPAREN, referenceToken.getOffset(),
							referenceToken.getLineNumber(), ")", referenceToken.getOriginId())));
		}

		// Produce None
		return Optional.of(List.of(
				referenceToken.newToken(ETokenType.IDENTIFIER, referenceToken.getOffset(),
						referenceToken.getLineNumber(), "None", referenceToken.getOriginId())));
	}

	// ============================================================================
	// concat_idents!(...) expansion
	// ============================================================================

	/**
	 * Expands {@code concat_idents!(a, b)} to the concatenated identifier {@code ab}.
	 *
	 * <p>Only works when all arguments are identifiers. Fails if any non-identifier
	 * tokens (string literals, numbers, parentheses, etc.) are present.</p>
	 */
	private static Optional<List<IToken>> expandConcatIdents(List<IToken> arguments, IToken referenceToken) {
		// Commas and comments are dropped, so concat_idents!(foo, bar) gives the single identifier
		// foobar.
		StringBuilder sb = new StringBuilder();
		for (IToken token : arguments) {
			if (token.getType() == ETokenType.IDENTIFIER) {
				sb.append(token.getText());
			} else if (token.getType() == ETokenType.COMMA || isComment(token)) {
				// Skip commas and comments
			} else {
				// Non-identifier token - keep unexpanded
				return Optional.empty();
			}
		}

		// An argument list with only commas or comments has nothing to join; an empty identifier
		// token would be invalid, so the call is kept.
		if (sb.isEmpty()) {
			return Optional.empty();
		}

		IToken resultToken = referenceToken.newToken(
				ETokenType.IDENTIFIER,
				referenceToken.getOffset(),
				referenceToken.getLineNumber(),
				sb.toString(),
				referenceToken.getOriginId());

		return Optional.of(List.of(resultToken));
	}

	// ============================================================================
	// concat_bytes!(...) expansion
	// ============================================================================

	/**
	 * Expands {@code concat_bytes!(b"hello", b" ", b"world")} to the concatenated
	 * byte string {@code b"hello world"}.
	 *
	 * <p>Only supports byte string literals ({@code b"..."}), byte character literals
	 * ({@code b'...'}) and integer literals, which are skipped. Fails if the arguments
	 * contain other token types.</p>
	 */
	private static Optional<List<IToken>> expandConcatBytes(List<IToken> arguments, IToken referenceToken) {
		// Byte contents are copied verbatim, including escape sequences, into one b"..." literal.
		StringBuilder sb = new StringBuilder();
		for (IToken token : arguments) {
			if (token.getType() == ETokenType.STRING_LITERAL) {
				String text = token.getText();
				// Byte strings and byte chars both arrive typed as string literals and are told
				// apart only by their b" or b' prefix.
				if (text.startsWith("b\"") && text.endsWith("\"")) {
					// Byte string literal - strip b"..."
					sb.append(text, 2, text.length() - 1);
				} else if (text.startsWith("b'") && text.endsWith("'")) {
					// Byte character literal - strip b'...'
					sb.append(text, 2, text.length() - 1);
				} else {
					// A plain "..." string is rejected here, so concat_bytes!("a") stays
					// unexpanded.
					return Optional.empty();
				}
			} else if (token.getType() == ETokenType.INTEGER_LITERAL) {
				// Integer byte values are not converted and are skipped
			} else if (token.getType() == ETokenType.COMMA || isComment(token)) {
				// Skip commas and comments
			} else {
				return Optional.empty();
			}
		}

		// With integer arguments skipped, concat_bytes!(b"a", 1) gives b"a", dropping the byte
		// value.
		String literalText = "b\"" + sb.toString() + "\"";
		IToken resultToken = referenceToken.newToken(
				ETokenType.STRING_LITERAL,
				referenceToken.getOffset(),
				referenceToken.getLineNumber(),
				literalText,
				referenceToken.getOriginId());

		return Optional.of(List.of(resultToken));
	}

	// ============================================================================
	// Helper methods
	// ============================================================================

	/**
	 * Extracts a string literal argument from the macro arguments.
	 *
	 * @param arguments the macro arguments
	 * @return the string content without quotes, or null if not a valid string literal
	 */
	private static String extractStringArgument(List<IToken> arguments) {
		// Comments before the literal are skipped, and the first string literal is returned
		// without checking what follows it.
		for (IToken token : arguments) {
			if (token.getType() == ETokenType.STRING_LITERAL) {
				String text = token.getText();
				// A string token that is not quote-delimited, such as a raw string, is passed over
				// and the search goes on.
				if (text.startsWith("\"") && text.endsWith("\"") && text.length() >= 2) {
					return text.substring(1, text.length() - 1);
				}
			} else if (!isComment(token)) {
				// Non-comment token that's not a string literal
				return null;
			}
		}
		return null;
	}

	/**
	 * Derives the module path from a uniform file path.
	 * For example {@code "src/foo/bar.rs"} becomes {@code "crate::foo::bar"}.
	 *
	 * @param uniformPath the uniform file path
	 * @return the derived module path
	 */
	private static String deriveModulePath(String uniformPath) {
		// A missing path maps to the crate root rather than failing.
		if (uniformPath == null || uniformPath.isEmpty()) {
			return "crate";
		}

		String path = uniformPath;

		// Remove "src/" prefix
		if (path.startsWith("src/")) {
			// Only a leading src/ is removed; paths under other roots keep every segment, e.g.
			// tests/a.rs gives crate::tests::a.
			path = path.substring(4);
		}

		// Remove ".rs" suffix
		if (path.endsWith(".rs")) {
			path = path.substring(0, path.length() - 3);
		}

		// Remove "/lib", "/main" or "/mod" at the end
		if (path.equals("lib") || path.equals("main") || path.equals("mod")) {
			return "crate";
		}
		// src/foo/mod.rs gives crate::foo, matching the module the directory defines.
		if (path.endsWith("/lib") || path.endsWith("/main") || path.endsWith("/mod")) {
			path = path.substring(0, path.lastIndexOf('/'));
			if (path.isEmpty()) {
				return "crate";
			}
		}

		// Convert path separators to module separators
		path = path.replace("/", "::");

		return "crate::" + path;
	}

	/**
	 * Escapes a string for use in a string literal.
	 *
	 * @param s the string to escape
	 * @return the escaped string
	 */
	private static String escapeStringLiteral(String s) {
		// Backslashes are escaped first; doing it later would double the backslashes added for
		// quotes and control characters.
		return s.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("\n", "\\n")
				.replace("\r", "\\r")
				.replace("\t", "\\t");
	}

	/**
	 * Checks if a token is a comment.
	 *
	 * @param token the token
	 * @return true if it's a comment
	 */
	private static boolean isComment(IToken token) {
		// Comment tokens are recognised by token class, so line, block and doc comments are all
		// skipped alike.
		return token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT;
	}

}
