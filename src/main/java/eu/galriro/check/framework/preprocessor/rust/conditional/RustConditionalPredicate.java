package eu.galriro.check.framework.preprocessor.rust.conditional;

import eu.galriro.check.framework.preprocessor.rust.RustAttributeUtils;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Sealed interface representing a Rust conditional predicate (the contents of
 * a {@code #[cfg(...)]} or similar attribute).
 */
public sealed interface RustConditionalPredicate
		permits RustConditionalPredicate.All, RustConditionalPredicate.Any, RustConditionalPredicate.Not,
		RustConditionalPredicate.KeyValue, RustConditionalPredicate.Flag {

	/**
	 * These names count as compound only when directly followed by (. A bare any or not is parsed
	 * as an ordinary flag.
	 */
	public static final Set<String> COMPOUND_KEYWORDS = Set.of("all", "any", "not");

	/**
	 * Represents a conjunction predicate: {@code all(pred1, pred2, ...)}.
	 * Evaluates to true only if all sub-predicates evaluate to true.
	 * Empty all is vacuously true.
	 */
	public record All(List<RustConditionalPredicate> predicates) implements RustConditionalPredicate {
	}

	/**
	 * Represents a disjunction predicate: {@code any(pred1, pred2, ...)}.
	 * Evaluates to true if any sub-predicate evaluates to true.
	 * Empty any is vacuously false.
	 */
	public record Any(List<RustConditionalPredicate> predicates) implements RustConditionalPredicate {
	}

	/**
	 * Represents a negation predicate: {@code not(pred)}.
	 * Evaluates to true if the inner predicate evaluates to false.
	 */
	public record Not(RustConditionalPredicate inner) implements RustConditionalPredicate {
	}

	/**
	 * Represents a key-value test: {@code feature = "std"}.
	 * Tests whether a configuration key has a specific value.
	 */
	public record KeyValue(String key, String value) implements RustConditionalPredicate {
	}

	/**
	 * Represents a flag test: {@code test}, {@code debug_assertions}, {@code unix}.
	 * Tests whether a configuration flag is enabled.
	 */
	public record Flag(String name) implements RustConditionalPredicate {
	}

	/**
	 * Parses a conditional predicate from a token range within a {@code #[cfg(...)]}
	 * or {@code #[cfg_attr(...)]} attribute's content section.
	 */
	static @Nullable RustConditionalPredicate parse(List<IToken> tokens, int start, int end) {
		// Returns null unless the whole range is exactly one predicate. Extra tokens, a missing
		// string value or an unclosed parenthesis all make it null, and one null sub-predicate
		// makes the enclosing compound null.
		int index = RustAttributeUtils.skipComments(tokens, start);
		if (index >= end) {
			return null;
		}

		IToken firstToken = tokens.get(index);
		if (firstToken.getType() != ETokenType.IDENTIFIER) {
			return null;
		}

		String identifier = firstToken.getText();
		int afterIdentifier = RustAttributeUtils.skipComments(tokens, index + 1);

		if (COMPOUND_KEYWORDS.contains(identifier)
				&& afterIdentifier < end && tokens.get(afterIdentifier).getType() == ETokenType.LPAREN) {
			return parseCompoundPredicate(tokens, identifier, afterIdentifier, end);
		}

		if (afterIdentifier < end && tokens.get(afterIdentifier).getType() == ETokenType.EQ) {
			int afterEq = RustAttributeUtils.skipComments(tokens, afterIdentifier + 1);
			if (afterEq < end && tokens.get(afterEq).getType() == ETokenType.STRING_LITERAL) {
				if (hasTrailingTokens(tokens, afterEq + 1, end)) {
					return null;
				}
				return new KeyValue(identifier, extractStringLiteralValue(tokens.get(afterEq).getText()));
			}
			return null;
		}

		// A flag must be the only token in its range apart from comments.
		return afterIdentifier >= end ? new Flag(identifier) : null;
	}

	private static @Nullable RustConditionalPredicate parseCompoundPredicate(List<IToken> tokens,
			String keyword, int afterIdentifier, int end) {
		int parenClose = TokenStreamUtils.findMatchingClosingToken(tokens, afterIdentifier + 1,
				ETokenType.LPAREN, ETokenType.RPAREN);
		// A closing parenthesis at or past end means it belongs to an outer construct.
		if (parenClose == -1 || parenClose >= end) {
			return null;
		}

		if (hasTrailingTokens(tokens, parenClose + 1, end)) {
			return null;
		}

		if ("not".equals(keyword)) {
			// not takes the whole parenthesised content as one predicate, so not(a, b) fails to
			// parse.
			RustConditionalPredicate inner = parse(tokens, afterIdentifier + 1, parenClose);
			return inner != null ? new Not(inner) : null;
		}

		List<RustConditionalPredicate> predicates = parseCommaSeparated(tokens, afterIdentifier + 1, parenClose);
		if (predicates == null) {
			return null;
		}

		if ("all".equals(keyword)) {
			return new All(predicates);
		}
		return new Any(predicates);
	}

	private static boolean hasTrailingTokens(List<IToken> tokens, int index, int end) {
		return RustAttributeUtils.skipComments(tokens, index) < end;
	}

	private static String extractStringLiteralValue(String literalText) {
		// Raw strings: for r#"x"#, hashCount is 1, start is 3 and end is 5, which gives x. A
		// malformed raw literal gives the empty string.
		if (literalText.startsWith("r")) {
			int hashCount = 0;
			int i = 1;
			while (i < literalText.length() && literalText.charAt(i) == '#') {
				hashCount++;
				i++;
			}
			int start = i + 1;
			int end = literalText.length() - 1 - hashCount;
			return start <= end ? literalText.substring(start, end) : "";
		}
		// A plain literal loses its first and last character, its quotes. Escape sequences are
		// kept as written.
		if (literalText.length() >= 2) {
			return literalText.substring(1, literalText.length() - 1);
		}
		return literalText;
	}

	private static @Nullable List<RustConditionalPredicate> parseCommaSeparated(List<IToken> tokens, int start, int end) {
		List<RustConditionalPredicate> result = new ArrayList<>();
		int partStart = start;
		int depth = 0;

		for (int i = start; i < end; i++) {
			ETokenType type = tokens.get(i).getType();

			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				depth--;
			} else if (type == ETokenType.COMMA && depth == 0) {
				RustConditionalPredicate predicate = parse(tokens, partStart, i);
				if (predicate == null) {
					return null;
				}
				result.add(predicate);
				partStart = i + 1;
			}
		}

		// A trailing comma, or an empty list, adds no element, so all() and any() yield empty
		// lists.
		int lastPartStart = RustAttributeUtils.skipComments(tokens, partStart);
		if (lastPartStart < end) {
			RustConditionalPredicate predicate = parse(tokens, partStart, end);
			if (predicate == null) {
				return null;
			}
			result.add(predicate);
		}

		return result;
	}
}
