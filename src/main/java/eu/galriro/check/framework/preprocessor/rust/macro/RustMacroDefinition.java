package eu.galriro.check.framework.preprocessor.rust.macro;

import eu.galriro.check.framework.preprocessor.rust.RustAttributeUtils;
import eu.galriro.check.framework.preprocessor.rust.RustPreprocessingUtils;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.Nullable;

/**
 * Represents a parsed Rust {@code macro_rules!} definition.
 */
public class RustMacroDefinition {

	private static final String MACRO_EXPORT_ATTRIBUTE = "macro_export";
	private static final String RUSTC_BUILTIN_MACRO_ATTRIBUTE = "rustc_builtin_macro";
	private static final String LOCAL_INNER_MACROS_ARGUMENT = "local_inner_macros";

	private final String name;
	private final List<RustMacroArm> arms;
	private final @Nullable TextRegionLocation location;
	private final boolean isExported;
	private final @Nullable String sourceCrateName;
	private final boolean localInnerMacros;

	private RustMacroDefinition(String name, List<RustMacroArm> arms, @Nullable TextRegionLocation location,
			boolean isExported, @Nullable String sourceCrateName, boolean localInnerMacros) {
		this.name = name;
		// The copy makes the arms immutable, so withName can share it with a new definition
		// without copying again.
		this.arms = List.copyOf(arms);
		this.location = location;
		this.isExported = isExported;
		this.sourceCrateName = sourceCrateName;
		this.localInnerMacros = localInnerMacros;
	}

	public String getName() {
		return name;
	}

	public List<RustMacroArm> getArms() {
		return arms;
	}

	/**
	 * Returns the source location (file, offsets, line numbers) where this macro
	 * is defined.
	 */
	public @Nullable TextRegionLocation getLocation() {
		return location;
	}

	/**
	 * Whether this macro is exported. Set only when the definition carries
	 * {@code #[macro_export]}.
	 */
	public boolean isExported() {
		return isExported;
	}

	/**
	 * The crate name from which this macro originates, or {@code null} if none was
	 * given when parsing.
	 */
	public @Nullable String getSourceCrateName() {
		return sourceCrateName;
	}

	/**
	 * Whether this macro is exported with
	 * {@code #[macro_export(local_inner_macros)]}.
	 */
	public boolean isLocalInnerMacros() {
		return localInnerMacros;
	}

	/**
	 * Returns a copy of this definition with a different macro name. All other
	 * state is preserved.
	 */
	public RustMacroDefinition withName(String newName) {
		return new RustMacroDefinition(newName, arms, location, isExported, sourceCrateName, localInnerMacros);
	}

	/**
	 * Attempts to parse a Rust {@code macro_rules!} definition starting at the
	 * {@code macro_rules} keyword token at {@code macroRulesIndex}.
	 *
	 * @param tokens
	 *            the full token list
	 * @param macroRulesIndex
	 *            the index of the {@code MACRO_RULES} token
	 * @param uniformPath
	 *            the uniform path of the file containing this definition (for
	 *            {@link TextRegionLocation})
	 * @return the parsed definition, or {@code null} if parsing fails
	 */
	public static @Nullable RustMacroDefinition parse(List<IToken> tokens, int macroRulesIndex, String uniformPath) {
		return parse(tokens, macroRulesIndex, uniformPath, null);
	}

	/**
	 * Variant of {@link #parse(List, int, String)} that stamps the given
	 * {@code sourceCrateName} onto the resulting definition.
	 */
	public static @Nullable RustMacroDefinition parse(List<IToken> tokens, int macroRulesIndex, String uniformPath,
			@Nullable String sourceCrateName) {
		// Must start with MACRO_RULES keyword
		if (macroRulesIndex >= tokens.size() || tokens.get(macroRulesIndex).getType() != ETokenType.MACRO_RULES) {
			return null;
		}

		// Skip comments after macro_rules
		int nameIndex = skipComments(tokens, macroRulesIndex + 1, tokens.size());
		// A definition must be named right after macro_rules apart from comments; the bang between
		// them is not a comment, so input whose lexer keeps it as a separate token fails here.
		if (nameIndex >= tokens.size() || tokens.get(nameIndex).getType() != ETokenType.IDENTIFIER) {
			return null;
		}

		// Find the opening delimiter for the body: {, (, or [
		int bodyStart = findFirstDelimiter(tokens, nameIndex + 1);
		if (bodyStart == -1) {
			return null;
		}

		int bodyEnd = findMatchingClose(tokens, bodyStart);
		if (bodyEnd == -1) {
			return null;
		}

		// One unparsable arm rejects the whole definition instead of keeping the arms that parsed.
		List<RustMacroArm> arms = parseArms(tokens, bodyStart + 1, bodyEnd);
		if (arms == null) {
			return null;
		}

		String name = tokens.get(nameIndex).getText();
		TextRegionLocation location = buildLocation(tokens, macroRulesIndex, bodyEnd, uniformPath);
		boolean isExported = hasMacroExportAttribute(tokens, macroRulesIndex);
		// local_inner_macros only counts when the definition is exported, which
		// hasLocalInnerMacrosArgument also enforces per attribute.
		boolean localInnerMacros = isExported && hasLocalInnerMacrosArgument(tokens, macroRulesIndex);
		return new RustMacroDefinition(name, arms, location, isExported, sourceCrateName, localInnerMacros);
	}

	private static int findFirstDelimiter(List<IToken> tokens, int startIndex) {
		for (int i = startIndex; i < tokens.size(); i++) {
			if (RustPreprocessingUtils.isOpeningDelimiter(tokens.get(i).getType())) {
				return i;
			}
		}
		return -1;
	}

	private static TextRegionLocation buildLocation(List<IToken> tokens, int startIndex, int endIndex,
			String uniformPath) {
		IToken startToken = tokens.get(startIndex);
		IToken endToken = tokens.get(endIndex);
		// The end offset is exclusive: a closing brace at offset 120 with text length 1 gives 121.
		return new TextRegionLocation(uniformPath, startToken.getOffset(),
				endToken.getOffset() + endToken.getText().length(), startToken.getLineNumber(),
				endToken.getLineNumber());
	}

	/**
	 * Returns {@code true} if the macro definition at {@code macroRulesIndex} is
	 * preceded by an attribute containing {@code rustc_builtin_macro}.
	 */
	public static boolean hasRustcBuiltinMacroAttribute(List<IToken> tokens, int macroRulesIndex) {
		return hasPrecedingAttributeMatching(tokens, macroRulesIndex,
				attrStart -> RustAttributeUtils.attributeContainsToken(tokens, attrStart, RUSTC_BUILTIN_MACRO_ATTRIBUTE));
	}

	/**
	 * Returns {@code true} if the macro definition at {@code macroRulesIndex} is
	 * preceded by a {@code #[macro_export]} attribute.
	 */
	private static boolean hasMacroExportAttribute(List<IToken> tokens, int macroRulesIndex) {
		return hasPrecedingAttributeMatching(tokens, macroRulesIndex,
				attrStart -> RustAttributeUtils.attributeContainsToken(tokens, attrStart, MACRO_EXPORT_ATTRIBUTE));
	}

	/**
	 * Returns {@code true} if the macro definition at {@code macroRulesIndex} is
	 * preceded by a {@code #[macro_export(local_inner_macros)]} attribute. Both
	 * {@code macro_export} and {@code local_inner_macros} must appear in the same
	 * attribute.
	 */
	private static boolean hasLocalInnerMacrosArgument(List<IToken> tokens, int macroRulesIndex) {
		return hasPrecedingAttributeMatching(tokens, macroRulesIndex, attrStart -> {
			if (!RustAttributeUtils.attributeContainsToken(tokens, attrStart, MACRO_EXPORT_ATTRIBUTE)) {
				return false;
			}
			return RustAttributeUtils.attributeContainsToken(tokens, attrStart, LOCAL_INNER_MACROS_ARGUMENT);
		});
	}

	/**
	 * Walks backward from {@code macroRulesIndex} through comments and attribute
	 * groups; returns {@code true} if {@code attributePredicate} returns
	 * {@code true} for any attribute start. Returns {@code false} as soon as a
	 * non-comment, non-{@code ]} token is reached.
	 */
	private static boolean hasPrecedingAttributeMatching(List<IToken> tokens, int macroRulesIndex,
			IntPredicate attributePredicate) {
		for (int i = macroRulesIndex - 1; i >= 0; i--) {
			ETokenType type = tokens.get(i).getType();
			if (type.getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				continue;
			}
			// Any non-comment token other than a closing bracket ends the attribute run, so
			// attributes above a doc line that is not a comment token are not seen.
			if (type != ETokenType.RBRACK) {
				return false;
			}
			int attrStart = RustAttributeUtils.findAttributeStartBackward(tokens, i);
			if (attrStart < 0) {
				return false;
			}
			if (attributePredicate.test(attrStart)) {
				return true;
			}
			// The loop then decrements past the attribute start, continuing with the token just
			// before it.
			i = attrStart;
		}
		return false;
	}

	private static @Nullable List<RustMacroArm> parseArms(List<IToken> tokens, int start, int end) {
		List<RustMacroArm> arms = new ArrayList<>();
		int i = start;

		while (i < end) {
			// Skip comments
			i = skipComments(tokens, i, end);
			if (i >= end) {
				break;
			}

			// Parse pattern: ( ... ) or [ ... ] or { ... }
			Pair<RustMacroPattern, Integer> patternResult = parsePattern(tokens, i, end);
			if (patternResult == null) {
				return null;
			}
			i = patternResult.getSecond();

			// Expect =>
			if (i >= end || tokens.get(i).getType() != ETokenType.DOUBLE_ARROW) {
				return null;
			}
			i = skipComments(tokens, i + 1, end);

			// Parse transcriber: ( ... ) or [ ... ] or { ... }
			Pair<RustMacroTranscriber, Integer> transcriberResult = parseTranscriber(tokens, i, end);
			if (transcriberResult == null) {
				return null;
			}
			arms.add(new RustMacroArm(patternResult.getFirst(), transcriberResult.getFirst()));
			i = transcriberResult.getSecond();

			// Optional trailing semicolon after the arm
			if (i < end && tokens.get(i).getType() == ETokenType.SEMICOLON) {
				i++;
			}
		}

		return arms;
	}

	private static @Nullable Pair<RustMacroPattern, Integer> parsePattern(List<IToken> tokens, int position, int end) {
		// findMatchingClose returns -1 when the token at position is not an opening delimiter, so
		// a stray token where a pattern belongs rejects the definition.
		int patternEnd = findMatchingClose(tokens, position);
		if (patternEnd == -1) {
			return null;
		}
		// The sublist excludes the delimiters and is a view on tokens, so the pattern parser sees
		// only the inner tokens.
		RustMacroPattern pattern = RustMacroPattern.parse(tokens.subList(position + 1, patternEnd));
		if (pattern == null) {
			return null;
		}
		return Pair.createPair(pattern, skipComments(tokens, patternEnd + 1, end));
	}

	private static @Nullable Pair<RustMacroTranscriber, Integer> parseTranscriber(List<IToken> tokens, int position,
			int end) {
		// A => at the end of the body with no transcriber after it fails here, before
		// findMatchingClose would index past end.
		if (position >= end) {
			return null;
		}
		int transcriberEnd = findMatchingClose(tokens, position);
		if (transcriberEnd == -1) {
			return null;
		}
		RustMacroTranscriber transcriber = RustMacroTranscriber.parse(tokens.subList(position + 1, transcriberEnd));
		if (transcriber == null) {
			return null;
		}
		// The returned position has comments skipped, so the caller's semicolon check sees the
		// real next token.
		return Pair.createPair(transcriber, skipComments(tokens, transcriberEnd + 1, end));
	}

	private static int skipComments(List<IToken> tokens, int index, int end) {
		while (index < end && tokens.get(index).getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
			index++;
		}
		return index;
	}

	private static int findMatchingClose(List<IToken> tokens, int openIndex) {
		ETokenType openType = tokens.get(openIndex).getType();
		ETokenType closeType = RustPreprocessingUtils.getClosingDelimiter(openType);
		// A null closing type means the token does not open a group, which callers treat as a
		// parse failure.
		if (closeType == null) {
			return -1;
		}
		return TokenStreamUtils.findMatchingClosingToken(tokens, openIndex + 1, openType, closeType);
	}

	/**
	 * Finds the end index of a {@code macro_rules!} definition (the index after the
	 * closing delimiter of the body), or the token count if there is none.
	 */
	public static int findDefinitionEnd(List<IToken> tokens, int macroRulesIndex) {
		int i = macroRulesIndex + 1;
		while (i < tokens.size()) {
			// Unlike parse, this takes the first delimiter without checking the name, so a
			// malformed definition still yields an end position for skipping.
			if (RustPreprocessingUtils.isOpeningDelimiter(tokens.get(i).getType())) {
				int closeIndex = findMatchingClose(tokens, i);
				return closeIndex != -1 ? closeIndex + 1 : tokens.size();
			}
			i++;
		}
		return tokens.size();
	}

}
