package eu.galriro.check.framework.preprocessor.rust;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.preprocessor.rust.builtin.RustStdMacroLoader;
import eu.galriro.check.framework.preprocessor.rust.conditional.RustConditionalCompilationProcessor;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroDefinition;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroExpansionContext;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroRegistry;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * A preprocessor implementation for the Rust programming language.
 * <p>
 * It evaluates cfg-Attributes (conditional compilation) and expands
 * {@code macro_rules!} macro invocations, including the standard macros.
 * </p>
 * <p>
 * To configure the cfg-Attributes, use {@link RustPreprocessorConfig}, which
 * allows setting the values a cfg-Attribute can query.
 * </p>
 *
 * @see RustPreprocessorConfig
 * @see IPreprocessor
 */
public class RustPreprocessor implements IPreprocessor {

	protected final RustPreprocessorConfig config;

	public RustPreprocessor(RustPreprocessorConfig config) {
		this.config = config;
	}

	public static RustPreprocessor withDefaultConfig() {
		return new RustPreprocessor(RustPreprocessorConfig.defaultConfig());
	}

	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		List<PreprocessorTokenReplacement> replacements = computeReplacementsForFile(uniformPath, tokens);
		return CPreprocessingUtils.applyReplacements(replacements, tokens);
	}

	/**
	 * Computes the macros used in a file and the cfg-Attributes evaluations on the
	 * tokens, respectively.
	 *
	 * @param uniformPath The uniform path of the input file.
	 * @param tokens      List of tokens to be preprocessed.
	 * @return A list of the corresponding {@link PreprocessorTokenReplacement}s
	 *         describing the preprocessing steps that were performed on the
	 *         {@code tokens}.
	 */
	public List<PreprocessorTokenReplacement> computeReplacementsForFile(String uniformPath, List<IToken> tokens) {
		return computeReplacementsForFile(uniformPath, tokens, new RustMacroRegistry());
	}

	/**
	 * Computes the macros used in a file and the cfg-Attributes evaluations on the
	 * tokens, respectively.
	 *
	 * @param uniformPath The uniform path of the input file.
	 * @param tokens      List of tokens to be preprocessed.
	 * @param macroRegistry The registry which should hold the macros of the file.
	 * @return A list of the corresponding {@link PreprocessorTokenReplacement}s
	 *         describing the preprocessing steps that were performed on the
	 *         {@code tokens}.
	 */
	public List<PreprocessorTokenReplacement> computeReplacementsForFile(String uniformPath, List<IToken> tokens,
			RustMacroRegistry macroRegistry) {
		// The per-file config is resolved once so cfg evaluation and macro expansion both see the
		// same values.
		RustPreprocessorConfig effectiveConfig = getEffectiveConfig(uniformPath);

		// Phase 1: Process #[cfg(...)] conditional compilation
		List<PreprocessorTokenReplacement> cfgReplacements = computeCfgReplacements(tokens, effectiveConfig);

		// Phase 2: Register standard macros and user macros from cfg-filtered tokens
		RustStdMacroLoader.registerStdMacros(macroRegistry);
		// Definitions are collected after cfg evaluation so a macro_rules! inside a cfg-removed
		// item is never registered; std macros go in first, so a local definition is defined into
		// the registry after them.
		collectMacroDefinitions(tokens, uniformPath, macroRegistry, cfgReplacements);

		// Phase 3: Process macro invocations
		RustFileContext fileContext = new RustFileContext(uniformPath, macroRegistry, effectiveConfig);
		// All three phases index into the original token list; the cfg replacements are passed so
		// invocations inside removed regions can be skipped.
		List<PreprocessorTokenReplacement> macroReplacements = RustMacroInvocationExpander
				.expandMacroInvocations(tokens, fileContext, new RustMacroExpansionContext(), cfgReplacements);

		// Combine and sort by position
		List<PreprocessorTokenReplacement> allReplacements = new ArrayList<>(cfgReplacements);
		allReplacements.addAll(macroReplacements);
		// Sorting by start index puts cfg and macro replacements into one position order, which
		// applying them against the original tokens relies on.
		allReplacements.sort(Comparator.comparingInt(r -> r.originalTokensStartIndex));

		return allReplacements;
	}

	/**
	 * Returns the preprocessor configuration that should be used for the given file.
	 * By default, this is always {@link #config}.
	 */
	protected RustPreprocessorConfig getEffectiveConfig(String uniformPath) {
		return config;
	}

	/**
	 * Given a token index {@code index}, returns the index after the end of the
	 * cfg-Attribute Replacement covering that token, or {@code index} itself if it
	 * is not covered by any of the provided Replacements.
	 */
	public static int skipPastCfgReplacements(int index, List<PreprocessorTokenReplacement> cfgReplacements) {
		for (PreprocessorTokenReplacement replacement : cfgReplacements) {
			// Only the original-token range is checked; the end index is exclusive, so an index
			// equal to the end is not covered.
			if (index >= replacement.originalTokensStartIndex && index < replacement.originalTokensEndIndex) {
				return replacement.originalTokensEndIndex;
			}
		}
		return index;
	}

	/**
	 * Collects the user-defined macros from the file into the given registry. By
	 * default, only the macros defined locally in the tokens are collected.
	 */
	protected void collectMacroDefinitions(List<IToken> tokens, String uniformPath, RustMacroRegistry registry,
			List<PreprocessorTokenReplacement> cfgReplacements) {
		collectLocalMacroDefinitions(tokens, uniformPath, registry, cfgReplacements);
	}

	/**
	 * Collects the {@code macro_rules!} definitions from the list of tokens and
	 * adds the discovered definitions into the given registry. Tokens covered by
	 * cfg-Attribute replacements and definitions carrying the
	 * {@code #[rustc_builtin_macro]} attribute are skipped.
	 */
	static void collectLocalMacroDefinitions(List<IToken> tokens, String uniformPath, RustMacroRegistry registry,
			List<PreprocessorTokenReplacement> cfgReplacements) {
		for (int i = 0; i < tokens.size(); i++) {
			// Jumps over a whole removed region; the result can equal tokens.size() when a
			// replacement reaches the end of the list, hence the bound check next.
			i = skipPastCfgReplacements(i, cfgReplacements);
			if (i >= tokens.size()) {
				break;
			}

			IToken token = tokens.get(i);

			// Look for macro_rules!
			if (token.getType() != ETokenType.MACRO_RULES) {
				continue;
			}

			if (RustMacroDefinition.hasRustcBuiltinMacroAttribute(tokens, i)) {
				// Skip definitions marked as #[rustc_builtin_macro] without registering them
				int definitionEnd = RustMacroDefinition.findDefinitionEnd(tokens, i);
				// Set to one before the end because the loop's i++ lands exactly on the end index.
				i = definitionEnd - 1;
			} else {
				RustMacroDefinition definition = RustMacroDefinition.parse(tokens, i, uniformPath);
				// When parsing yields null the index is not advanced, so scanning resumes at the
				// token after macro_rules!.
				if (definition != null) {
					registry.define(definition);
					// Skip past the rest of the macro definition (the outer loop will +1)
					int definitionEnd = RustMacroDefinition.findDefinitionEnd(tokens, i);
					i = definitionEnd - 1;
				}
			}
		}
	}

	/**
	 * Computes the cfg-Attribute replacements for the given tokens. The
	 * conditional compilation processor is run repeatedly on the filtered tokens
	 * until it finds nothing more to replace; the replacements of later passes
	 * are folded into the replacements indexed on the original tokens.
	 */
	private static List<PreprocessorTokenReplacement> computeCfgReplacements(List<IToken> tokens,
			RustPreprocessorConfig effectiveConfig) {
		RustConditionalCompilationProcessor cfgProcessor = new RustConditionalCompilationProcessor(effectiveConfig);

		List<PreprocessorTokenReplacement> pass1Replacements = cfgProcessor.processConditionalBlocks(tokens);
		if (pass1Replacements.isEmpty()) {
			return List.of();
		}

		// A mutable copy, because later passes replace entries in place via set.
		List<PreprocessorTokenReplacement> inputIndexedReplacements = new ArrayList<>(pass1Replacements);
		List<IToken> filtered = CPreprocessingUtils.applyReplacements(inputIndexedReplacements, tokens);

		// Repeats because removing one cfg item can expose or reshape another cfg attribute only
		// visible in the filtered stream; stops on the first pass with no replacements.
		for (;;) {
			List<PreprocessorTokenReplacement> laterPassReplacements = cfgProcessor.processConditionalBlocks(filtered);
			if (laterPassReplacements.isEmpty())
				break;

			// Later-pass replacements are indexed on the filtered tokens; merge them
			// into the replacements that are indexed on the original tokens.
			foldLaterPassIntoOriginalReplacements(laterPassReplacements, inputIndexedReplacements);

			// Later passes apply to the stream of the previous pass, so indices of the next pass
			// refer to this new filtered list.
			filtered = CPreprocessingUtils.applyReplacements(laterPassReplacements, filtered);
		}

		return inputIndexedReplacements;
	}

	/**
	 * Folds each later-pass replacement into the pass-1 replacement whose output contains its
	 * start, keeping every result indexed on the original tokens. A later replacement that starts
	 * in an untouched gap between outputs matches no range and is dropped.
	 */
	private static void foldLaterPassIntoOriginalReplacements(List<PreprocessorTokenReplacement> laterPassReplacements,
			List<PreprocessorTokenReplacement> inputIndexedReplacements) {
		// Output ranges are computed once and then shifted by hand after each fold, so they stay
		// in step with the edited replacements.
		List<int[]> outputRanges = computePostReplacementOutputRanges(inputIndexedReplacements);

		// All later replacements of a pass index the same filtered stream, so they are folded from
		// the last to the first; a fold then never moves the positions of the ones still to come.
		List<PreprocessorTokenReplacement> laterDescending = new ArrayList<>(laterPassReplacements);
		laterDescending.sort(
				Comparator.comparingInt((PreprocessorTokenReplacement r) -> r.originalTokensStartIndex).reversed());
		for (PreprocessorTokenReplacement laterReplacement : laterDescending) {
			int laterStart = laterReplacement.originalTokensStartIndex;

			for (int replacementIndex = 0; replacementIndex < inputIndexedReplacements.size(); replacementIndex++) {
				int[] range = outputRanges.get(replacementIndex);
				int outputStart = range[0];
				int outputEnd = range[1];

				// The end is exclusive; a start exactly at outputEnd belongs to the next gap or
				// replacement.
				if (laterStart < outputStart || laterStart >= outputEnd) {
					continue;
				}

				PreprocessorTokenReplacement existing = inputIndexedReplacements.get(replacementIndex);
				List<IToken> existingTokens = existing.getReplacementTokens();
				// Example: output range [10, 15) and later range [12, 17) give localStart 2 and
				// localEnd 7; with 5 existing tokens the overflow is 2 and clampedLocalEnd is 5.
				int localStart = laterStart - outputStart;
				int localEnd = laterReplacement.originalTokensEndIndex - outputStart;

				// If the later pass consumed past this output's end in the still-
				// filtered stream, the original source token range has to grow to
				// cover the extra input token.
				int overflow = Math.max(0, localEnd - existingTokens.size());
				int clampedLocalEnd = localEnd - overflow;

				List<IToken> newOutputTokens = new ArrayList<>(existingTokens.subList(0, localStart));
				newOutputTokens.addAll(laterReplacement.getReplacementTokens());
				newOutputTokens.addAll(existingTokens.subList(clampedLocalEnd, existingTokens.size()));

				inputIndexedReplacements.set(replacementIndex,
						new PreprocessorTokenReplacement(newOutputTokens, existing.originalTokensStartIndex,
								existing.originalTokensEndIndex + overflow,
								existing.preprocessorUsageInformation,
								existing.errorMessage));

				// Uses the unclamped width, so with overflow the following ranges also move back
				// by the consumed gap tokens. Example: 1 replacement token for localStart 2 and
				// localEnd 7 gives a delta of -4.
				int sizeDelta = laterReplacement.getReplacementTokens().size() - (localEnd - localStart);
				outputRanges.set(replacementIndex, new int[] { outputStart, outputStart + newOutputTokens.size() });
				for (int j = replacementIndex + 1; j < outputRanges.size(); j++) {
					outputRanges.set(j, new int[] { outputRanges.get(j)[0] + sizeDelta, outputRanges.get(j)[1] + sizeDelta });
				}
				// Each later replacement is folded into at most one pass-1 replacement.
				break;
			}
		}
	}

	/** Computes, for each pass-1 replacement, where its output occupies the
	 * filtered stream that later passes operate on: a range of
	 * [filteredStart, filteredEnd). */
	private static List<int[]> computePostReplacementOutputRanges(
			List<PreprocessorTokenReplacement> inputIndexedReplacements) {
		// Assumes the replacements are sorted and non-overlapping; gaps between them map
		// one-to-one into the filtered stream. Example: replacements [2,5)->1 token and [8,9)->0
		// tokens give ranges [2,3) and [6,6).
		List<int[]> ranges = new ArrayList<>();
		int origPos = 0;
		int filtPos = 0;
		for (PreprocessorTokenReplacement replacement : inputIndexedReplacements) {
			int gapSize = replacement.originalTokensStartIndex - origPos;
			filtPos += gapSize;
			int outputSize = replacement.getReplacementTokens().size();
			ranges.add(new int[] { filtPos, filtPos + outputSize });
			filtPos += outputSize;
			origPos = replacement.originalTokensEndIndex;
		}
		return ranges;
	}

	/**
	 * Collects the standard macros and the macro definitions of the given token
	 * stream into a new registry, after evaluating the cfg-Attributes.
	 */
	public RustMacroRegistry collectDefinitionsForDebugging(String uniformPath, List<IToken> tokens) {
		RustPreprocessorConfig effectiveConfig = getEffectiveConfig(uniformPath);

		// Follows the same phases as computeReplacementsForFile, without expanding invocations.
		List<PreprocessorTokenReplacement> cfgReplacements = computeCfgReplacements(tokens, effectiveConfig);

		RustMacroRegistry registry = new RustMacroRegistry();
		RustStdMacroLoader.registerStdMacros(registry);

		collectMacroDefinitions(tokens, uniformPath, registry, cfgReplacements);

		return registry;
	}

	public record SnippetExpansionResult(List<PreprocessorTokenReplacement> replacements,
			Set<RustMacroDefinition> usedDefinitions) {
	}

	record RustFileContext(String uniformPath, RustMacroRegistry macroRegistry,
						   RustPreprocessorConfig effectiveConfig) {
	}

	/**
	 * Expands the macro invocations of the given tokens using the provided registry.
	 * No cfg-Attributes are evaluated.
	 *
	 * @param tokens List of all token of the file
	 * @param uniformPath The uniform path of the file
	 * @param registry Preloaded registry of macros
	 * @param config The configuration of the file context used during expansion
	 * @return The replacements describing the expansions performed on the {@code tokens}, together with the
	 *         macro definitions that were used.
	 */
	public static SnippetExpansionResult expandWithRegistry(List<IToken> tokens, String uniformPath,
															RustMacroRegistry registry,
															RustPreprocessorConfig config) {
		RustMacroExpansionContext expansionContext = new RustMacroExpansionContext();
		RustFileContext fileContext = new RustFileContext(uniformPath, registry, config);
		List<PreprocessorTokenReplacement> replacements = RustMacroInvocationExpander
				.expandMacroInvocations(tokens, fileContext, expansionContext, List.of());
		return new SnippetExpansionResult(replacements, expansionContext.getUsedDefinitions());
	}

}
