package eu.galriro.check.framework.preprocessor.rust;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.preprocessor.rust.builtin.RustBuiltinMacroExpander;
import eu.galriro.check.framework.preprocessor.rust.builtin.RustKnownUnexpandableMacros;
import eu.galriro.check.framework.preprocessor.rust.conditional.RustConditionalCompilationProcessor;
import eu.galriro.check.framework.preprocessor.rust.macro.MacroExpansionResult;
import eu.galriro.check.framework.preprocessor.rust.macro.MacroHygieneContext;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroDefinition;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroExpander;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroExpansionContext;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

/**
 * Handles macro invocation expansion during Rust preprocessing.
 *
 * <p>This class finds macro invocations (e.g., {@code name!(...)}) in the token stream,
 * expands them using {@link RustMacroExpander}, handles nested macro expansion within
 * arguments, and evaluates conditional compilation ({@code cfg}) guards that
 * the macro expansion makes visible.</p>
 *
 * <p>This class is not part of the public API.</p>
 */
class RustMacroInvocationExpander {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Token types that indicate the macro expands to an item (vs. an expression).
	 * When a macro expansion starts with one of these tokens, the invocation should
	 * be treated as an item and any trailing semicolon should be consumed.
	 */
	private static final Set<ETokenType> ITEM_KEYWORDS = Set.of(ETokenType.FN,
			ETokenType.STRUCT, ETokenType.ENUM, ETokenType.IMPL,
			ETokenType.TRAIT, ETokenType.MODULE, ETokenType.TYPE,
			ETokenType.CONST, ETokenType.STATIC, ETokenType.USE,
			ETokenType.EXTERN, ETokenType.PUB, ETokenType.UNSAFE,
			ETokenType.ASYNC);

	/** Maximum number of fixed-point iterations when re-expanding nested macro definitions. */
	private static final int MAX_EXPANSION_PASSES = 10;

	/** Prevents instantiation. */
	private RustMacroInvocationExpander() {
	}


	// ========== Entry Point ==========

	/**
	 * Find and expand macro invocations in the token stream.
	 *
	 * <p>This performs a single pass over the tokens to find macro invocations matching
	 * {@code identifier!(...)}, {@code identifier![...]}, or {@code identifier!{...}}
	 * patterns. For each invocation, nested macro invocations within the arguments are
	 * also expanded before the outer macro is expanded with the already-expanded arguments.</p>
	 *
	 * <p>When a macro expansion produces conditional compilation guards (e.g. {@code #[cfg(...)]}
	 * on statements), these guards are evaluated in the expanded tokens.</p>
	 *
	 * @param tokens The tokens to process (must not be modified).
	 * @param fileContext Context about the currently processed file.
	 * @param expansionContext The macro expansion context.
	 * @param cfgReplacements Pre-existing replacements from conditional compilation processing.
	 *            Tokens within these replaced ranges are skipped during macro scanning.
	 * @return List of replacements, one for each expanded macro invocation.
	 */
	static List<PreprocessorTokenReplacement> expandMacroInvocations(
			List<IToken> tokens, RustPreprocessor.RustFileContext fileContext,
			RustMacroExpansionContext expansionContext,
			List<PreprocessorTokenReplacement> cfgReplacements) {
		List<PreprocessorTokenReplacement> replacements = new ArrayList<>();
		MacroHygieneContext hygieneContext = new MacroHygieneContext();
		// Seed the hygiene context with every identifier of the whole input before any expansion,
		// so generated names cannot collide with a name that appears later in the file.
		hygieneContext.addUsedIdentifiers(collectIdentifiers(tokens));

		for (int i = 0; i < tokens.size(); i++) {
			// Tokens inside ranges already replaced by conditional compilation are never scanned;
			// jumping past them keeps these replacements from overlapping the cfg replacements.
			i = RustPreprocessor.skipPastCfgReplacements(i, cfgReplacements);
			if (i >= tokens.size()) {
				break;
			}

			// Skip macro_rules! definitions to avoid treating their internals as invocations
			int definitionEnd;
			if (tokens.get(i).getType() == ETokenType.MACRO_RULES
					&& (definitionEnd = RustMacroDefinition.findDefinitionEnd(tokens, i)) > i) {
				// Only jump when a definition end beyond the keyword is found; otherwise the
				// MACRO_RULES token is treated like any other token and scanning goes on at the
				// next index.
				i = definitionEnd - 1; // -1 because loop will increment
				continue;
			}

			PreprocessorTokenReplacement result = tryExpandInvocationAt(tokens, i,
					fileContext, expansionContext, hygieneContext);
			if (result != null) {
				replacements.add(result);
				// Skip past the invocation
				i = result.originalTokensEndIndex - 1; // -1 because loop will increment
			}
		}

		return replacements;
	}


	/**
	 * Try to expand a macro invocation starting at the given position.
	 *
	 * <p>Checks if the token at {@code nameIndex} starts a macro invocation pattern,
	 * expands nested macros in arguments, expands the macro itself and evaluates
	 * conditional compilation guards in the result.</p>
	 *
	 * @param tokens The full token list.
	 * @param nameIndex Index of the potential macro name token.
	 * @param fileContext Context about the currently processed file.
	 * @param expansionContext The macro expansion context.
	 * @param hygieneContext The hygiene context for generating unique symbols.
	 * @return A replacement if the invocation was expanded, or {@code null} otherwise.
	 */
	private static @Nullable PreprocessorTokenReplacement tryExpandInvocationAt(
			List<IToken> tokens, int nameIndex,
			RustPreprocessor.RustFileContext fileContext,
			RustMacroExpansionContext expansionContext,
			MacroHygieneContext hygieneContext) {
		// A negative result means the token is not an identifier followed by ! and an opening
		// delimiter, possibly with comments in between.
		int delimStart = findMacroInvocationDelimiter(tokens, nameIndex);
		if (delimStart < 0) {
			return null;
		}

		int delimEnd = RustPreprocessingUtils.findMatchingDelimiter(tokens, delimStart);
		// An unbalanced delimiter leaves the invocation untouched rather than guessing where the
		// body ends.
		if (delimEnd == -1) {
			return null;
		}

		// Extract invocation arguments (tokens inside the delimiters)
		List<IToken> invocationBodyTokens = new ArrayList<>(tokens.subList(delimStart + 1, delimEnd));

		// Try to expand the macro
		IToken macroNameToken = tokens.get(nameIndex);
		int pathPrefixStart = findPathPrefixStart(tokens, nameIndex);
		// For a qualified call like foo::bar!, the first path segment is passed as the crate name
		// and the replacement starts at that segment, so the whole path is replaced together with
		// the invocation.
		String qualifyingCrateName = pathPrefixStart < nameIndex ? tokens.get(pathPrefixStart).getText() : null;

		MacroExpansionResult expansionResult;
		try {
			expansionResult = tryExpandMacro(invocationBodyTokens, macroNameToken,
					fileContext, expansionContext, hygieneContext, qualifyingCrateName);
		} catch (OutOfMemoryError | StackOverflowError e) {
			// The line is logged one-based, while getLineNumber is passed unchanged to the other
			// messages.
			LOGGER.error("Expanding macro '{}' in '{}' at line {} aborted due to {}: {}. Leaving this invocation unexpanded.",
					macroNameToken.getText(), fileContext.uniformPath(),
					macroNameToken.getLineNumber() + 1,
					e.getClass().getSimpleName(), e.getMessage());
			return null;
		}

		if (expansionResult instanceof MacroExpansionResult.Success(List<IToken> expandedTokens)) {
			return buildExpansionReplacement(tokens, expandedTokens,
					pathPrefixStart, delimEnd, macroNameToken, fileContext);
		}

		// Every non-success result ends here; the logger decides which results are silent.
		logUnexpandedMacro(macroNameToken, fileContext.uniformPath(), expansionResult);
		return null;
	}


	/**
	 * Build a replacement for an expanded macro invocation.
	 *
	 * <p>Evaluates conditional compilation in the expanded tokens, re-expands nested
	 * macro definitions, and creates the replacement entry. If the expansion is an item,
	 * the replacement also covers a trailing semicolon.</p>
	 *
	 * @param tokens The full token list.
	 * @param rawExpandedTokens The raw macro expansion result.
	 * @param pathPrefixStart Index of the start of the path prefix (or the macro name).
	 * @param delimEnd Index of the closing delimiter of the invocation.
	 * @param macroNameToken The macro name token (for replacement metadata).
	 * @param fileContext Context about the currently processed file.
	 * @return The replacement entry.
	 */
	private static PreprocessorTokenReplacement buildExpansionReplacement(
			List<IToken> tokens, List<IToken> rawExpandedTokens,
			int pathPrefixStart, int delimEnd, IToken macroNameToken,
			RustPreprocessor.RustFileContext fileContext) {
		// Cfg guards are evaluated first so definitions or invocations hidden behind an inactive
		// cfg are not registered or expanded by the re-expansion step.
		List<IToken> expandedTokens = evaluateCfgInExpandedTokens(rawExpandedTokens, fileContext.effectiveConfig());
		expandedTokens = reexpandIfContainsNewDefinitions(expandedTokens, fileContext);

		// When the expansion is an item, also absorb a trailing semicolon
		// that follows the macro invocation, e.g. impl_atomic!(AtomicBool);
		int replacementEnd = delimEnd + 1;
		if (expandsToItem(expandedTokens)) {
			int nextSignificant = RustAttributeUtils.skipComments(tokens, replacementEnd);
			if (nextSignificant < tokens.size()
					&& tokens.get(nextSignificant).getType() == ETokenType.SEMICOLON) {
				replacementEnd = nextSignificant + 1;
			}
		}

		PreprocessorTokenReplacement replacement = createExpansionReplacement(
				pathPrefixStart, replacementEnd, expandedTokens);
		// The expanded tokens take their origin and offset from the macro name, not from the path
		// prefix start.
		replacement.setTokensOriginAndOffset(macroNameToken);

		return replacement;
	}


	// ========== Macro Expansion Logic ==========

	/**
	 * Try to expand a macro invocation.
	 *
	 * @param invocationBodyTokens The tokens inside the macro invocation delimiters
	 *            (e.g., for {@code map!(RUNS, ...)}, this is the tokens of {@code RUNS, ...}).
	 * @param macroNameToken The macro name token (provides position info).
	 * @param fileContext Context about the currently processed file.
	 * @param expansionContext The macro expansion context for tracking.
	 * @param hygieneContext The hygiene context for generating unique symbols.
	 * @param qualifyingCrateName The crate name from a path prefix (e.g., {@code foo::bar!}
	 *            → {@code "foo"}), or {@code null} for unqualified invocations.
	 * @return The expansion result.
	 */
	private static MacroExpansionResult tryExpandMacro(
			List<IToken> invocationBodyTokens, IToken macroNameToken,
			RustPreprocessor.RustFileContext fileContext,
			RustMacroExpansionContext expansionContext,
			MacroHygieneContext hygieneContext,
			@Nullable String qualifyingCrateName) {
		// First, recursively expand any nested macro invocations in the arguments.
		// Propagates ArgumentContainsUnexpandableMacro so the outer invocation is also skipped.
		MacroExpansionResult argResult = expandNestedMacrosInArguments(
				invocationBodyTokens, fileContext, expansionContext, hygieneContext);
		// Arguments are expanded inside out: nested invocations first, then the outer macro sees
		// the already-expanded arguments. Any non-success argument result is returned unchanged at
		// the end of the method.
		if (argResult instanceof MacroExpansionResult.Success(List<IToken> expandedArgs)) {
			// Try built-in macros first (they take priority and cannot be overridden)
			String macroName = macroNameToken.getText();
			// Built-ins are checked before the registry, so a user macro with a built-in's name is
			// never used.
			Optional<List<IToken>> builtinExpanded = RustBuiltinMacroExpander.tryExpand(
					macroName, expandedArgs, fileContext.uniformPath(),
					macroNameToken.getLineNumber(), macroNameToken.getOffset(),
					macroNameToken, fileContext.effectiveConfig());
			if (builtinExpanded.isPresent()) {
				return new MacroExpansionResult.Success(builtinExpanded.get());
			}

			// Try user-defined macros
			return RustMacroExpander.expandWithResult(expandedArgs,
					expansionContext, hygieneContext, macroNameToken, qualifyingCrateName,
					fileContext.macroRegistry());
		}

		return argResult;
	}


	/**
	 * Recursively expand nested macro invocations within the given tokens.
	 *
	 * <p>For each identifier followed by {@code !} and a delimiter, tries to expand
	 * it as a macro invocation. On success, replaces the invocation with its expanded
	 * value. On failure (e.g., macro not found), keeps the original tokens.</p>
	 *
	 * <p>If any nested macro is known to be unexpandable (see
	 * {@link RustKnownUnexpandableMacros}), returns {@code ArgumentContainsUnexpandableMacro}
	 * because finding e.g. members nested in this macro invocation will not work if this
	 * is not expanded properly.</p>
	 *
	 * @return {@code Success} with the expanded tokens, {@code ArgumentContainsUnexpandableMacro}
	 *         if a known-unexpandable macro was found, or {@code Success} with original
	 *         tokens if any individual expansion failed.
	 */
	private static MacroExpansionResult expandNestedMacrosInArguments(
			List<IToken> tokens, RustPreprocessor.RustFileContext fileContext,
			RustMacroExpansionContext expansionContext,
			MacroHygieneContext hygieneContext) {
		List<IToken> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			int delimStart = findMacroInvocationDelimiter(tokens, i);
			if (delimStart < 0) {
				result.add(tokens.get(i));
				continue;
			}

			int delimEnd = RustPreprocessingUtils.findMatchingDelimiter(tokens, delimStart);
			if (delimEnd == -1) {
				result.add(tokens.get(i));
				continue;
			}

			IToken nestedMacroNameToken = tokens.get(i);
			String nestedMacroName = nestedMacroNameToken.getText();
			// One known-unexpandable nested macro aborts the whole argument list, even if earlier
			// nested invocations already expanded, so the outer invocation is skipped too.
			if (RustKnownUnexpandableMacros.isKnownUnexpandable(nestedMacroName)) {
				return new MacroExpansionResult.ArgumentContainsUnexpandableMacro(nestedMacroName);
			}

			List<IToken> nestedBody = new ArrayList<>(tokens.subList(delimStart + 1, delimEnd));
			int nestedPathStart = findPathPrefixStart(tokens, i);
			// Qualified nested calls still add their path prefix tokens to the result one by one
			// before the name is reached, because only the name token triggers expansion.
			String nestedQualifyingCrateName = nestedPathStart < i
					? tokens.get(nestedPathStart).getText() : null;
			MacroExpansionResult expandedNested = tryExpandMacro(nestedBody,
					nestedMacroNameToken, fileContext, expansionContext, hygieneContext,
					nestedQualifyingCrateName);

			if (expandedNested instanceof MacroExpansionResult.Success(List<IToken> expandedTokens)) {
				if (nestedQualifyingCrateName != null) {
					// The path prefix tokens were already copied into the result, so they are
					// removed before the expansion is appended; otherwise foo:: would remain in
					// front of the expanded tokens.
					stripTrailingPathPrefix(result);
				}
				result.addAll(expandedTokens);
			} else if (expandedNested instanceof MacroExpansionResult.ArgumentContainsUnexpandableMacro) {
				// This result reaches here from deeper nesting and is passed up unchanged so every
				// enclosing invocation is skipped.
				return expandedNested;
			} else {
				// Other failures keep the invocation text as is, from the name through the closing
				// delimiter, and the outer expansion continues with it.
				for (int j = i; j <= delimEnd; j++) {
					result.add(tokens.get(j));
				}
			}

			// Continue after the closing delimiter; the loop increment moves past it.
			i = delimEnd;
		}
		return new MacroExpansionResult.Success(result);
	}


	// ========== Conditional Compilation in Expanded Macros ==========

	/**
	 * Re-expand nested macro definitions in tokens that were produced by a macro expansion.
	 *
	 * <p>When a macro expansion produces a {@code macro_rules!} definition, this method
	 * detects it via a token scan and re-processes the expanded tokens to register the
	 * inner definition and expand its invocations. Repeats until no more definitions are
	 * found, no further invocation is expanded, or {@link #MAX_EXPANSION_PASSES} is reached.</p>
	 *
	 * @param expandedTokens The expanded macro body tokens to check.
	 * @param fileContext Context about the currently processed file.
	 * @return The (possibly transformed) expanded tokens.
	 */
	private static List<IToken> reexpandIfContainsNewDefinitions(
			List<IToken> expandedTokens,
			RustPreprocessor.RustFileContext fileContext) {
		List<IToken> current = expandedTokens;
		// Passes stop after MAX_EXPANSION_PASSES even if definitions remain, bounding macros that
		// keep generating definitions.
		for (int depth = 0; depth < MAX_EXPANSION_PASSES && containsMacroDefinition(current); depth++) {
			// Inner definitions are registered in the shared file registry, so they also become
			// visible to later invocations in the file.
			RustPreprocessor.collectLocalMacroDefinitions(current, fileContext.uniformPath(),
					fileContext.macroRegistry(), List.of());
			List<PreprocessorTokenReplacement> nestedReplacements = expandMacroInvocations(
					current, fileContext, new RustMacroExpansionContext(), List.of());
			if (nestedReplacements.isEmpty()) {
				// A definition without any expandable invocation would otherwise repeat the same
				// pass until the limit.
				break;
			}
			current = CPreprocessingUtils.applyReplacements(nestedReplacements, current);
		}
		return current;
	}


	/**
	 * Check if the token list contains a {@code macro_rules} keyword,
	 * indicating a macro definition that needs processing.
	 *
	 * @param tokens The tokens to check.
	 * @return {@code true} if a {@code macro_rules} keyword is found.
	 */
	private static boolean containsMacroDefinition(List<IToken> tokens) {
		return tokens.stream().anyMatch(t -> t.getType() == ETokenType.MACRO_RULES);
	}


	/**
	 * Evaluate conditional compilation ({@code #[cfg(...)]} and {@code #[cfg_attr(...)]})
	 * in macro-expanded tokens.
	 *
	 * <p>Macro expansion may produce {@code #[cfg(...)]} guarded items or expressions.
	 * This method runs the conditional compilation processor on the expanded tokens
	 * repeatedly until no more replacements are produced, evaluating cfg guards and
	 * stripping/including items accordingly.</p>
	 *
	 * @param tokens The expanded tokens to process.
	 * @param effectiveConfig The precomputed effective preprocessor configuration to use.
	 * @return The token list with cfg guards evaluated (items removed or unwrapped).
	 */
	private static List<IToken> evaluateCfgInExpandedTokens(
			List<IToken> tokens, RustPreprocessorConfig effectiveConfig) {
		RustConditionalCompilationProcessor cfgProcessor = new RustConditionalCompilationProcessor(effectiveConfig);
		List<IToken> result = tokens;
		// Runs until a pass produces no replacement, since unwrapping one guard can expose another
		// guard inside it. This loop has no pass limit.
		while (true) {
			List<PreprocessorTokenReplacement> replacements = cfgProcessor.processConditionalBlocks(result);
			if (replacements.isEmpty()) {
				return result;
			}
			result = CPreprocessingUtils.applyReplacements(replacements, result);
		}
	}


	// ========== Identifier Collection ==========

	/**
	 * Collect all identifier texts appearing in the given tokens.
	 *
	 * <p>Used to seed the hygiene context so that gensym renaming never collides
	 * with an identifier already present in the source code.</p>
	 *
	 * @param tokens The tokens to scan.
	 * @return Set of all identifier texts found.
	 */
	private static Set<String> collectIdentifiers(List<IToken> tokens) {
		Set<String> identifiers = new HashSet<>();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			// Skip over macro_rules! definitions — their internals use metavariables
			// and FRAG_SPEC tokens, not real identifiers that need hygiene renaming
			int definitionEnd;
			if (token.getType() == ETokenType.MACRO_RULES
					&& (definitionEnd = RustMacroDefinition.findDefinitionEnd(tokens, i)) > i) {
				// Only a definition end beyond the keyword causes a jump; the loop increment then
				// continues at that end.
				i = definitionEnd - 1;
			} else if (token.getType() == ETokenType.IDENTIFIER) {
				identifiers.add(token.getText());
			}
		}
		return identifiers;
	}


	// ========== Helper Methods ==========

	/**
	 * Find the start index of an optional path prefix before a macro name.
	 *
	 * <p>Given {@code m3r_vec_ptr!}, returns the index of {@code m3r_vec_ptr}.
	 * Given {@code foo::bar::baz!}, returns the index of {@code foo}.
	 * If the macro name is not preceded by a path prefix, returns {@code macroNameIndex}.
	 *
	 * @param tokens The token list.
	 * @param macroNameIndex Index of the macro name token.
	 * @return Index of the path prefix start, or {@code macroNameIndex} if no prefix exists.
	 */
	private static int findPathPrefixStart(List<IToken> tokens, int macroNameIndex) {
		int pos = macroNameIndex;
		// Walk backwards over segment :: pairs; pos >= 2 keeps both lookups in range. For a::b::m!
		// at index 4, the walk returns 0.
		while (pos >= 2 && tokens.get(pos - 1).getType() == ETokenType.SCOPE
				&& isPathSegmentToken(tokens.get(pos - 2))) {
			pos -= 2;
		}
		return pos;
	}

	/**
	 * Check if a token can be a path segment (identifier or keyword like {@code crate}, {@code self}).
	 */
	private static boolean isPathSegmentToken(IToken token) {
		ETokenType type = token.getType();
		// Keywords count as segments so paths like crate::m! or self::m! are recognized.
		return type == ETokenType.IDENTIFIER || type.getTokenClass() == ETokenType.ETokenClass.KEYWORD;
	}

	/**
	 * Remove trailing path prefix ({@code segment :: segment :: ...}) from a result list.
	 *
	 * <p>Used when expanding qualified macro invocations like {@code foo::bar!(...)}: the result
	 * list accumulated while processing preceding tokens may contain the path prefix tokens that
	 * must be removed and replaced by the expanded macro output.</p>
	 *
	 * @param result The result token list to strip (modified in place).
	 */
	private static void stripTrailingPathPrefix(List<IToken> result) {
		int end = result.size();
		// Mirrors findPathPrefixStart on the end of the result list, removing trailing segment ::
		// pairs.
		while (end >= 2 && result.get(end - 1).getType() == ETokenType.SCOPE
				&& isPathSegmentToken(result.get(end - 2))) {
			end -= 2;
		}
		if (end < result.size()) {
			result.subList(end, result.size()).clear();
		}
	}


	/**
	 * Find the index of the delimiter that starts a macro invocation body.
	 *
	 * <p>Only returns the index of parentheses, square brackets, or
	 * curly braces following the {@code identifier!} pattern. Skips comment tokens
	 * between the name, {@code !}, and the delimiter (e.g.
	 * {@code impl_atomic!( /* comment *\/ AtomicBool, u32, ...)}).</p>
	 *
	 * <p>Returns the index of the opening delimiter, or -1 if not found.</p>
	 *
	 * @param tokens The token list.
	 * @param index Index of the potential macro name token.
	 * @return The index of the opening delimiter, or -1 if not a macro invocation.
	 */
	private static int findMacroInvocationDelimiter(List<IToken> tokens, int index) {
		// The index check lets callers pass a position at or past the end.
		if (index >= tokens.size() || tokens.get(index).getType() != ETokenType.IDENTIFIER) {
			return -1;
		}

		int notIndex = RustAttributeUtils.skipComments(tokens, index + 1);
		if (notIndex >= tokens.size() || tokens.get(notIndex).getType() != ETokenType.NOT) {
			return -1;
		}

		// Skip comments between NOT and delimiter:
		// name!  /* comment */  ( ... )
		int delimIndex = RustAttributeUtils.skipComments(tokens, notIndex + 1);
		if (delimIndex < tokens.size()
				&& RustPreprocessingUtils.isOpeningDelimiter(tokens.get(delimIndex).getType())) {
			return delimIndex;
		}

		return -1;
	}


	/**
	 * Check if the given token list, starting from the first non-comment token, is
	 * an item (function, struct, enum, impl, etc). Comment tokens
	 * are skipped so that an expanded macro body led by a short explanation comment
	 * (e.g. {@code /* SAFETY: ... *\/ unsafe { ... }}) is still recognized as an
	 * item (e.g. a function).
	 *
	 * @param expandedTokens The expanded macro body tokens.
	 * @return {@code true} if the expansion is an item, {@code false} if it is an
	 *         expression.
	 */
	private static boolean expandsToItem(List<IToken> expandedTokens) {
		for (IToken token : expandedTokens) {
			// Only leading comments are skipped; the first other token alone decides.
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				continue;
			}
			return ITEM_KEYWORDS.contains(token.getType());
		}
		// An empty expansion, or one made only of comments, is an expression, so no semicolon is
		// absorbed.
		return false;
	}


	/**
	 * Log a failed macro expansion for debugging purposes.
	 *
	 * <p>Nothing is logged for known-unexpandable macros or for
	 * {@link MacroExpansionResult.ArgumentContainsUnexpandableMacro} results.</p>
	 *
	 * <p>For all other failures, logs a message describing the failure at the
	 * appropriate level.</p>
	 *
	 * @param macroNameToken The name of the macro that could not be expanded.
	 * @param uniformPath The Uniform Path of the file.
	 * @param failureResult The failure result containing the explanation.
	 */
	private static void logUnexpandedMacro(IToken macroNameToken, String uniformPath,
			MacroExpansionResult failureResult) {
		String macroName = macroNameToken.getText();
		// Known-unexpandable macros are silent whatever the failure kind.
		if (RustKnownUnexpandableMacros.isKnownUnexpandable(macroName)) {
			return;
		}
		int line = macroNameToken.getLineNumber();
		switch (failureResult) {
			case MacroExpansionResult.NotFound _ ->
					LOGGER.debug("Could not expand macro '{}!' at {}:{}: macro definition not found. " +
									"This may be a procedural macro or a macro from an external crate.",
							macroName, uniformPath, line);
			case MacroExpansionResult.NoMatchingArm _ ->
					LOGGER.debug("Could not expand macro '{}!' at {}:{}: no pattern arm matched the " +
									"invocation arguments. This may indicate a bug in the macro definition or " +
									"invalid invocation syntax.",
							macroName, uniformPath, line);
			case MacroExpansionResult.DepthLimitReached _ ->
					LOGGER.warn("Could not expand macro '{}!' at {}:{}: recursion depth limit reached.",
							macroName, uniformPath, line);
			case MacroExpansionResult.TokenLimitExceeded _ ->
					LOGGER.warn("Could not expand macro '{}!' at {}:{}: expansion produced too many tokens. " +
									"This can happen with deeply recursive macros whose arguments grow each level.",
							macroName, uniformPath, line);
			case MacroExpansionResult.ArgumentContainsUnexpandableMacro _ -> {
				// Suppressed: no message for invocations whose arguments contain unexpandable macros.
			}
			case MacroExpansionResult.Success _ ->
					throw new IllegalArgumentException("logUnexpandedMacro called with Success result");
		}
	}


	/**
	 * Create a replacement for a macro expansion.
	 *
	 * @param startIndex The start index in the original token list.
	 * @param endIndex The end index (exclusive) in the original token list.
	 * @param expandedTokens The expanded tokens that should replace the macro invocation.
	 * @return The replacement to insert into the token list.
	 */
	private static PreprocessorTokenReplacement createExpansionReplacement(int startIndex,
			int endIndex, List<IToken> expandedTokens) {
		// The expanded tokens are copied into a new list for the replacement.
		return new PreprocessorTokenReplacement(new ArrayList<>(expandedTokens),
				startIndex, endIndex, new CPreprocessor.PreprocessorUsageInformation());
	}

}
