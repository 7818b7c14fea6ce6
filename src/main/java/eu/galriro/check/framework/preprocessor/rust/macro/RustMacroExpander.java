package eu.galriro.check.framework.preprocessor.rust.macro;

import eu.galriro.check.framework.preprocessor.rust.RustPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.rust.macro.BindingValue.RepetitionCaptures;
import eu.galriro.check.framework.preprocessor.rust.macro.BindingValue.SingleCapture;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroMatcher.MacroMatchResult;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroTranscriber.TranscriberElement;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Expands Rust <code>macro_rules!</code> macro invocations by using the
 * {@link RustMacroMatcher} and {@link RustMacroTranscriber} components to
 * produce expanded token streams.
 *
 * <p>Supports recursive expansion (macro output containing further macro
 * invocations), bounded by a token budget and a maximum nesting depth
 * tracked via {@link RustMacroExpansionContext}.</p>
 */
public class RustMacroExpander {

	/**
	 * Maximum macro expansion nesting depth.
	 */
	private static final int MAX_EXPANSION_DEPTH = 128;

	private RustMacroExpander() {
	}

	/**
	 * Convenience overload that returns {@code Optional<List<IToken>>}
	 * instead of the full {@link MacroExpansionResult}.
	 *
	 * @param argumentTokens     the argument tokens between the opening and
	 *                           closing delimiter of the invocation
	 * @param expansionContext   tracks nesting depth and token budget
	 *                           exceeding
	 * @param hygieneContext     optional hygiene tracker for macro-local
	 *                           renaming; may be {@code null}
	 * @param macroNameToken     the token referencing the macro by name,
	 *                           used for position and origin tracking on
	 *                           synthetic tokens
	 * @param qualifyingCrateName optional crate name from path qualification
	 *                            (e.g., "serde" for serde::forward_to_deserialize_any);
	 *                            may be {@code null}
	 * @param macroRegistry      the registry to look up macro definitions from
	 * @return the expanded token list, or {@link Optional#empty()} if no
	 *         macro with the given name was found, no arm matched, a token
	 *         budget overflow occurred, or the expansion depth was exceeded
	 */
	public static Optional<List<IToken>> expand(List<IToken> argumentTokens,
			RustMacroExpansionContext expansionContext,
			@Nullable MacroHygieneContext hygieneContext,
			IToken macroNameToken,
			@Nullable String qualifyingCrateName,
			RustMacroRegistry macroRegistry) {
		MacroExpansionResult result = expandWithResult(
				argumentTokens, expansionContext, hygieneContext,
				macroNameToken, qualifyingCrateName, macroRegistry);
		if (result instanceof MacroExpansionResult.Success success) {
			return Optional.of(success.tokens());
		}
		return Optional.empty();
	}

	/**
	 * Expands a macro invocation and returns the result as a
	 * {@link MacroExpansionResult} with fine-grained failure information.
	 *
	 * @param argumentTokens     the argument tokens between the opening and
	 *                           closing delimiter of the invocation
	 * @param expansionContext   tracks nesting depth and token budget
	 * @param hygieneContext     optional hygiene tracker; may be {@code null}
	 * @param macroNameToken     the source token for synthetic token creation
	 * @param qualifyingCrateName optional crate name from path qualification
	 *                            (e.g., "serde" for serde::forward_to_deserialize_any);
	 *                            may be {@code null}
	 * @param macroRegistry      the registry to look up macro definitions from
	 * @return a {@link MacroExpansionResult} describing the outcome
	 */
	public static MacroExpansionResult expandWithResult(
			List<IToken> argumentTokens,
			RustMacroExpansionContext expansionContext,
			@Nullable MacroHygieneContext hygieneContext,
			IToken macroNameToken,
			@Nullable String qualifyingCrateName,
			RustMacroRegistry macroRegistry) {

		// Fail fast when expansion depth or token budget has already been exceeded
		if (expansionContext.getDepth() >= MAX_EXPANSION_DEPTH) {
			// Setting the flag lets an enclosing expansion, which sees this failure only as an
			// empty Optional from expand, report DepthLimitReached once its nested pass returns.
			expansionContext.setDepthLimitReached();
			return new MacroExpansionResult.DepthLimitReached();
		}

		if (expansionContext.isTokenLimitExceeded()) {
			return new MacroExpansionResult.TokenLimitExceeded();
		}

		// Step 1: Look up macro definition(s) from registry
		String macroName = macroNameToken.getText();
		Optional<RustMacroDefinition> definition =
				lookupMacroDefinition(macroName, qualifyingCrateName, macroRegistry);
		if (definition.isEmpty()) {
			return new MacroExpansionResult.NotFound();
		}

		// Step 2: Match the arguments against the definition's arms
		Optional<MacroMatchResult> matchResult =
				RustMacroMatcher.match(definition.get(), argumentTokens);
		if (matchResult.isEmpty()) {
			return new MacroExpansionResult.NoMatchingArm();
		}

		// Track which definitions are actually expanded
		expansionContext.recordUsedDefinition(definition.get());

		// pushMacro comes after the lookup and match succeed, so a missing macro or failed match
		// never changes depth; the finally block keeps push and pop paired even when expansion
		// throws.
		expansionContext.pushMacro();
		try {
			return expandMatchedArm(matchResult.get(),
					definition.get(), expansionContext,
					hygieneContext, macroNameToken, macroRegistry);
		} finally {
			expansionContext.popMacro();
		}
	}

	/**
	 * Looks up a macro definition from the registry using the appropriate
	 * qualification strategy.
	 *
	 * <ul>
	 *   <li>No qualifier: looks up by simple name (for {@code use}-imported macros)</li>
	 *   <li>Local path qualifiers such as {@code crate::}, {@code super::},
	 *       {@code self::}: uses the path-based lookup</li>
	 *   <li>Explicit crate name: looks up the definition from that crate</li>
	 * </ul>
	 */
	private static Optional<RustMacroDefinition> lookupMacroDefinition(
			String macroName,
			@Nullable String qualifyingCrateName,
			RustMacroRegistry macroRegistry) {
		if (qualifyingCrateName != null) {
			if (RustMacroRegistry.LOCAL_PATH_QUALIFIERS.contains(qualifyingCrateName)) {
				return macroRegistry.getPathBasedDefinition(macroName);
			}
			return macroRegistry.getDefinitionFromCrate(macroName, qualifyingCrateName);
		}
		return macroRegistry.getDefinition(macroName);
	}

	/**
	 * Expands a successfully matched macro rule arm: applies hygiene,
	 * transcribes the output tokens, and recursively expands any nested
	 * macro invocations.
	 */
	private static MacroExpansionResult expandMatchedArm(MacroMatchResult match,
			RustMacroDefinition definition,
			RustMacroExpansionContext expansionContext,
			@Nullable MacroHygieneContext hygieneContext,
			IToken macroNameToken,
			RustMacroRegistry macroRegistry) {
		// Step 3: Transcribe output tokens
		RustMacroTranscriber transcriber = match.matchedArm().transcriber();
		Map<String, BindingValue> bindings = match.bindings();

		Map<String, String> renames = applyHygiene(
				hygieneContext, bindings, transcriber);

		String sourceCrateName = definition.getSourceCrateName();
		List<IToken> expanded = substitute(transcriber, bindings, renames,
				macroNameToken, sourceCrateName);

		// Step 4: Recursively expand nested macro invocations
		expansionContext.recordExpandedTokens(expanded.size());
		// The budget is checked before nested expansion, so an arm that alone produces too many
		// tokens is never scanned for inner invocations.
		if (expansionContext.isTokenLimitExceeded()) {
			return new MacroExpansionResult.TokenLimitExceeded();
		}

		// Resolve local_inner_macros from source crate
		String localInnerMacrosCrateName = definition.isLocalInnerMacros()
				? sourceCrateName : null;

		// Nested expansion calls expand, which re-enters expandWithResult one level deeper;
		// recursion ends at MAX_EXPANSION_DEPTH or when the token budget runs out.
		expanded = expandNestedMacroInvocations(expanded, expansionContext,
				hygieneContext, localInnerMacrosCrateName, macroRegistry);

		// Nested failures are only visible as the original tokens kept in place, so the shared
		// context flags are read again to turn them into a failure of the whole arm.
		if (expansionContext.isTokenLimitExceeded()) {
			return new MacroExpansionResult.TokenLimitExceeded();
		}
		if (expansionContext.isDepthLimitReached()) {
			return new MacroExpansionResult.DepthLimitReached();
		}

		return new MacroExpansionResult.Success(expanded);
	}

	/**
	 * Applies hygiene renaming to binding-site identifiers from the
	 * transcriber. Returns an empty map if hygiene is disabled.
	 */
	private static Map<String, String> applyHygiene(
			@Nullable MacroHygieneContext hygieneContext,
			Map<String, BindingValue> bindings,
			RustMacroTranscriber transcriber) {
		if (hygieneContext == null) {
			return Map.of();
		}
		// beginExpansion runs before identifiers are added and bindings registered, so each
		// expansion starts its own hygiene scope.
		hygieneContext.beginExpansion();
		Set<String> identifiers = collectIdentifiersFromBindings(bindings);
		hygieneContext.addCapturedIdentifiers(identifiers);
		return computeHygieneRenames(
				transcriber.getBindingSiteIdentifiers(), hygieneContext);
	}

	/**
	 * Collects all IDENTIFIER token texts from all meta-variable bindings
	 * (both single captures and nested repetition captures).
	 * These identifiers are protected by hygiene — binding-site identifiers
	 * that collide with them should be renamed to prevent capture.
	 */
	private static Set<String> collectIdentifiersFromBindings(
			Map<String, BindingValue> bindings) {
		Set<String> identifiers = new HashSet<>();
		for (BindingValue value : bindings.values()) {
			collectIdentifiersFromBinding(value, identifiers);
		}
		return identifiers;
	}

	private static void collectIdentifiersFromBinding(BindingValue value,
			Set<String> identifiers) {
		switch (value) {
			case SingleCapture single ->
				identifiers.addAll(TokenStreamUtils.getTokenTextsByType(
						single.tokens(), ETokenType.IDENTIFIER));
			case RepetitionCaptures rep -> {
				for (BindingValue child : rep.captures()) {
					collectIdentifiersFromBinding(child, identifiers);
				}
			}
		}
	}

	/**
	 * Computes hygiene renames for a set of binding-site identifiers.
	 *
	 * @return a map from original identifier name to renamed form
	 */
	private static Map<String, String> computeHygieneRenames(
			Set<String> bindingSiteIdentifiers, MacroHygieneContext hygieneContext) {
		Map<String, String> renames = new HashMap<>();
		for (String name : bindingSiteIdentifiers) {
			String renamed = hygieneContext.registerBinding(name);
			// Only names that change are stored, so an empty map means no literal token is
			// rewritten.
			if (!renamed.equals(name)) {
				renames.put(name, renamed);
			}
		}
		return renames;
	}

	/**
	 * Substitutes bindings and renamed identifiers into the transcriber tree,
	 * producing a flat token list.
	 */
	private static List<IToken> substitute(RustMacroTranscriber transcriber,
			Map<String, BindingValue> bindings,
			Map<String, String> renames,
			IToken macroNameToken,
			@Nullable String sourceCrateName) {
		List<IToken> result = new ArrayList<>();
		RepetitionState repState = new RepetitionState();

		for (TranscriberElement element : transcriber.getElements()) {
			substituteElement(element, bindings, renames, repState, result,
					macroNameToken, sourceCrateName);
		}

		return result;
	}

	/**
	 * Substitutes a single transcriber element into the result list.
	 * Implements pattern-matching on TranscriberElement variants.
	 */
	private static void substituteElement(TranscriberElement element,
			Map<String, BindingValue> bindings,
			Map<String, String> renames,
			RepetitionState repState,
			List<IToken> result,
			IToken macroNameToken,
			@Nullable String sourceCrateName) {
		switch (element) {
			case RustMacroTranscriber.TranscriberElement.LiteralToken literal ->
				substituteLiteral(literal, renames, result, macroNameToken);
			case RustMacroTranscriber.TranscriberElement.MetaVariableRef ref ->
				substituteMetaVariable(ref, bindings, repState, result,
						macroNameToken, sourceCrateName);
			case RustMacroTranscriber.TranscriberElement.Repetition repetition ->
				substituteRepetition(repetition, bindings, renames,
						repState, result, macroNameToken, sourceCrateName);
		}
	}

	/**
	 * Substitutes a literal token, applying hygiene renames for identifiers.
	 */
	private static void substituteLiteral(
			RustMacroTranscriber.TranscriberElement.LiteralToken literal,
			Map<String, String> renames,
			List<IToken> result,
			IToken macroNameToken) {
		String text = literal.text();
		// Renames apply only to literal identifiers from the transcriber; tokens captured from the
		// call site are inserted unchanged by substituteMetaVariable.
		if (literal.type() == ETokenType.IDENTIFIER && renames.containsKey(text)) {
			text = renames.get(text);
		}
		result.add(createSyntheticToken(literal.type(), text, macroNameToken));
	}

	/**
	 * Substitutes a meta-variable reference with its bound value.
	 */
	private static void substituteMetaVariable(
			RustMacroTranscriber.TranscriberElement.MetaVariableRef ref,
			Map<String, BindingValue> bindings,
			RepetitionState repState,
			List<IToken> result,
			IToken macroNameToken,
			@Nullable String sourceCrateName) {
		BindingValue binding = bindings.get(ref.name());
		if (binding != null) {
			// The current iteration path picks the capture; for example, path [1, 0] picks the
			// first capture inside the second outer repetition. A null result adds no tokens.
			BindingValue.SingleCapture resolved =
					binding.resolve(repState.getIterationPath());
			if (resolved != null) {
				// Captured tokens keep their own positions and origin, unlike literal tokens,
				// which take the macro name token's position.
				result.addAll(resolved.tokens());
			}
		} else if ("crate".equals(ref.name()) && sourceCrateName != null) {
			// Resolve $crate to the source crate name
			result.add(createSyntheticToken(
					ETokenType.IDENTIFIER, sourceCrateName, macroNameToken));
		}
		// Unbound variables other than $crate produce no tokens
	}

	/**
	 * Expands a repetition by repeating its inner tokens for each iteration
	 * of the repetition binding, inserting separators between iterations.
	 */
	private static void substituteRepetition(
			RustMacroTranscriber.TranscriberElement.Repetition repetition,
			Map<String, BindingValue> bindings,
			Map<String, String> renames,
			RepetitionState repState,
			List<IToken> result,
			IToken macroNameToken,
			@Nullable String sourceCrateName) {
		// Find the repetition binding to determine iteration count
		int repeatCount = findRepetitionCount(repetition.inner(),
				bindings, repState.getIterationPath());

		List<TranscriberElement> innerElements = repetition.inner().getElements();

		// A count of 0 emits nothing, not even a separator, so a repetition with no
		// repetition-bound variable disappears from the output.
		for (int i = 0; i < repeatCount; i++) {
			// Insert separator before each iteration except the first
			if (i > 0 && repetition.separatorType() != null) {
				result.add(createSyntheticToken(repetition.separatorType(),
						repetition.separatorText(), macroNameToken));
			}

			// Push and pop surround each iteration so nested meta-variables resolve against this
			// index and the path is back to its earlier state for the next one.
			repState.pushIteration(i);
			for (TranscriberElement innerElement : innerElements) {
				substituteElement(innerElement, bindings, renames,
						repState, result, macroNameToken, sourceCrateName);
			}
			repState.popIteration();
		}
	}

	/**
	 * Finds the repetition count by inspecting the meta-variables referenced
	 * in the repetition's inner transcriber. Returns the count of the first
	 * repetition-length binding found.
	 */
	private static int findRepetitionCount(RustMacroTranscriber inner,
			Map<String, BindingValue> bindings,
			List<Integer> currentPath) {
		for (TranscriberElement element : inner.getElements()) {
			if (element instanceof RustMacroTranscriber.TranscriberElement.MetaVariableRef(String name)) {
				BindingValue binding = bindings.get(name);
				if (binding == null) {
					continue;
				}
				BindingValue current = navigateToPath(binding, currentPath);
				// Only a RepetitionCaptures node at the current depth gives a count; a single
				// capture at this path is skipped, and the search moves on to later elements.
				if (current instanceof RepetitionCaptures rep) {
					return rep.size();
				}
			} else if (element instanceof RustMacroTranscriber.TranscriberElement.Repetition rep) {
				int count = findRepetitionCount(rep.inner(), bindings, currentPath);
				// A nested repetition counts only if it reports more than 0, so an inner one with
				// no bindings does not stop the search.
				if (count > 0) {
					return count;
				}
			}
		}
		return 0;
	}

	/**
	 * Navigates a BindingValue tree to the given path. Returns null if the
	 * path does not exist.
	 */
	private static @Nullable BindingValue navigateToPath(BindingValue binding, List<Integer> path) {
		BindingValue current = binding;
		for (int index : path) {
			if (current instanceof RepetitionCaptures rep) {
				// An index beyond the captures gives null, which findRepetitionCount treats as no
				// count for that variable.
				if (index >= rep.size()) return null;
				current = rep.get(index);
			} else {
				return null;
			}
		}
		return current;
	}

	/**
	 * Creates a synthetic token for macro expansion output. The token's
	 * offset and line number are set to the macro invocation position.
	 * The originId is taken from the reference token for origin tracking.
	 */
	private static IToken createSyntheticToken(ETokenType type, String text,
			IToken referenceToken) {
		return referenceToken.newToken(type, referenceToken.getOffset(),
				referenceToken.getLineNumber(), text, referenceToken.getOriginId());
	}

	/**
	 * Replaces macro invocations within the given tokens by their expansions.
	 * Invocations that cannot be expanded are kept as they are.
	 */
	private static List<IToken> expandNestedMacroInvocations(
			List<IToken> tokens, RustMacroExpansionContext expansionContext,
			@Nullable MacroHygieneContext hygieneContext,
			@Nullable String localInnerMacrosCrateName,
			RustMacroRegistry macroRegistry) {
		List<IToken> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			if (!isMacroInvocation(tokens, i)) {
				result.add(tokens.get(i));
				continue;
			}

			IToken macroNameToken = tokens.get(i);
			// isMacroInvocation has already checked that i + 2 holds an opening delimiter, with
			// the ! at i + 1.
			int delimStart = i + 2;
			Integer delimEnd = findMatchingDelimiter(tokens, delimStart);
			if (delimEnd == null) {
				// An unbalanced delimiter keeps the name token; the ! and the rest are copied one
				// by one by later loop steps.
				result.add(tokens.get(i));
				continue;
			}

			// Extract the qualifying crate name from the path prefix (if any).
			// For qualified paths like serde::forward_to_deserialize_any!,
			// this extracts "serde" so we can look up the macro by crate name.
			String qualifyingCrateName = extractQualifyingCrateName(tokens, i);

			// local_inner_macros: bare inner macro calls inside the definition
			// are implicitly qualified with the definition's source crate
			if (qualifyingCrateName == null && localInnerMacrosCrateName != null) {
				qualifyingCrateName = localInnerMacrosCrateName;
			}

			// subList is a view of tokens; the argument list includes neither delimiter.
			List<IToken> argumentTokens = tokens.subList(delimStart + 1, delimEnd);
			Optional<List<IToken>> expanded = expand(
					argumentTokens, expansionContext, hygieneContext,
					macroNameToken, qualifyingCrateName, macroRegistry);

			if (expanded.isEmpty()) {
				// On failure only the name is emitted here; the ! and arguments follow unchanged
				// on later steps, so the invocation remains as written.
				result.add(tokens.get(i));
			} else {
				// Strip any path-qualifying prefix tokens (e.g., serde::
				// in serde::forward_to_deserialize_any) that were emitted
				// into result before we discovered the macro was expandable.
				if (qualifyingCrateName != null) {
					// Prefix tokens were already copied to result as plain tokens on earlier
					// steps; they are removed only when expansion succeeds.
					stripTrailingPathPrefix(result);
				}
				result.addAll(expanded.get());
				// The loop increment then moves past the closing delimiter.
				i = delimEnd;
			}
		}
		return result;
	}

	/**
	 * Extracts the qualifying crate name from a macro invocation path.
	 * Recognizes patterns like {@code serde::forward_to_deserialize_any!} or
	 * {@code syn::custom_keyword!} where the macro is referenced through a
	 * path. For multi-segment paths the first segment is returned, which
	 * may also be a local qualifier such as {@code crate}, {@code super} or
	 * {@code self}. Returns {@code null} for unqualified invocations.
	 *
	 * @param tokens   the full token list
	 * @param nameIdx  index of the macro name token (before the {@code !})
	 * @return the first path segment, or {@code null} if unqualified
	 */
	private static @Nullable String extractQualifyingCrateName(
			List<IToken> tokens, int nameIdx) {
		// Walk backwards through possible path prefixes: identifier::
		// to handle multi-segment paths like some::crate::macro_name!
		int pos = nameIdx;
		// Each step consumes one segment and "::"; for a::b::m! the walk stops at a, the first
		// segment.
		while (pos >= 2
				&& tokens.get(pos - 1).getType() == ETokenType.SCOPE
				&& isPathSegmentToken(tokens.get(pos - 2))) {
			pos -= 2;
		}

		if (pos < nameIdx) {
			return tokens.get(pos).getText();
		}

		return null;
	}

	/**
	 * Returns {@code true} if the token can serve as a path segment in a
	 * macro invocation path (e.g., crate name, module name, keyword like
	 * {@code crate}, {@code super}, {@code self}).
	 */
	private static boolean isPathSegmentToken(IToken token) {
		ETokenType type = token.getType();
		return type == ETokenType.IDENTIFIER
				|| type.getTokenClass() == ETokenType.ETokenClass.KEYWORD;
	}

	/**
	 * Strips any {@code identifier::} path prefix tokens from the end of
	 * the result list. Called when a macro invocation with a qualified path
	 * is successfully expanded, to remove the path tokens that were emitted
	 * before the expansion.
	 */
	private static void stripTrailingPathPrefix(
			List<IToken> result) {
		int count = 0;
		int pos = result.size() - 1;

		// The walk mirrors extractQualifyingCrateName, removing segment and "::" pairs from the
		// end of result.
		while (pos >= 1
				&& result.get(pos).getType() == ETokenType.SCOPE
				&& isPathSegmentToken(result.get(pos - 1))) {
			count += 2;
			pos -= 2;
		}

		if (count > 0) {
			result.subList(result.size() - count, result.size()).clear();
		}
	}

	/**
	 * Returns {@code true} if the token at {@code index} starts a macro
	 * invocation: an identifier followed by '{@code !}' followed by an
	 * opening delimiter ('{@code (}', '{@code [}', or '{@code \{}').
	 */
	private static boolean isMacroInvocation(List<IToken> tokens, int index) {
		// This checks three tokens only; delimiter balance is checked separately by
		// findMatchingDelimiter.
		return index + 2 < tokens.size()
				&& tokens.get(index).getType() == ETokenType.IDENTIFIER
				&& tokens.get(index + 1).getType() == ETokenType.NOT
				&& RustPreprocessingUtils.isOpeningDelimiter(tokens.get(index + 2).getType());
	}

	/**
	 * Finds the matching closing delimiter for a macro invocation.
	 * The opening delimiter determines the expected closing delimiter:
	 * '(' matches ')', '[' matches ']', '{' matches '}'.
	 * Delegates to the generic bracket matcher for depth tracking.
	 *
	 * @return the index of the closing delimiter, or null if not found
	 */
	private static @Nullable Integer findMatchingDelimiter(List<IToken> tokens, int startIndex) {
		if (startIndex >= tokens.size()) {
			return null;
		}
		ETokenType openType = tokens.get(startIndex).getType();
		ETokenType closeType = RustPreprocessingUtils.getClosingDelimiter(openType);
		if (closeType == null) {
			return null;
		}
		int result = TokenStreamUtils.findMatchingClosingToken(
				tokens, startIndex + 1, openType, closeType);
		// -1 from the bracket matcher is turned into null so callers have one check for "not
		// found".
		return result == -1 ? null : result;
	}

	/**
	 * Tracks the current iteration indices during nested repetition expansion.
	 */
	private static class RepetitionState {
		private final List<Integer> iterationStack = new ArrayList<>();

		void pushIteration(int index) {
			iterationStack.add(index);
		}

		void popIteration() {
			if (!iterationStack.isEmpty()) {
				iterationStack.removeLast();
			}
		}

		/**
		 * The live list is returned, so callers see later push and pop calls.
		 */
		List<Integer> getIterationPath() {
			return iterationStack;
		}
	}
}
