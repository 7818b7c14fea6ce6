package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Preprocessor for pragmas. Some pragmas may use macros that are expanded here.
 */
public class PragmaDirectivePreprocessor {

	/** Pattern to separate #pragma from arguments. This is set up so that we can handle line continuations between
	 * pragma and its arguments. */
	private static final Pattern PRAGMA_DIRECTIVE_PREFIX = Pattern.compile("^#\\s*pragma[\\s\\\\]");

	/**
	 * Parses the internals of a #pragma and expands macros if possible. Does not follow macro resolution rules of the C
	 * language since we do not know which pragmas might allow macro arguments and which do not.
	 */
	static PreprocessorTokenReplacement expandPotentialMacroInvocationsInPragmaDirective(int originalPragmaTokenIndex,
			IToken originalPragmaToken, CPreprocessor.FilePreprocessorContext fileContext,
			CPreprocessor.IncludedFilesContext includedFiles, MacroExpansionStepsLogger expansionStepsLogger) {
		Pair<String, String> pragmaParts = splitPragma(originalPragmaToken.getText());
		if (pragmaParts == null) {
			// pragmas having arguments without a space in between or #pragma(...) end up here
			CPreprocessor.logParseLogMessage(
					"Found malformed pragma directive. Continuing without expansion of this pragma.",
					originalPragmaToken, fileContext);
			return null;
		}

		List<IToken> pragmaArgument = ScannerUtils.getTokens(pragmaParts.getSecond(),
				originalPragmaToken.getLanguage(), originalPragmaToken.getOriginId());
		CPreprocessor.PreprocessorUsageInformation preprocessorUsageInformation = new CPreprocessor.PreprocessorUsageInformation();

		try {
			// No macro is excluded from expansion and a fresh disabling context is used, so every
			// macro in the arguments is considered.
			List<IToken> expandedTokens = new MacroInvocationPreprocessor(expansionStepsLogger)
					.expandMacrosInTokenList(pragmaArgument, Collections.emptyList(), fileContext,
							new MacroInvocationPreprocessor.TokenDisablingContext(), preprocessorUsageInformation,
							includedFiles).getFirst();

			// List equality is used to detect that nothing was expanded; in that case no
			// replacement is created.
			if (expandedTokens.equals(pragmaArgument)) {
				// no change
				return null;
			}

			// expanded something so create new pragma token
			String newPragmaTokenText = pragmaParts.getFirst()
					+ TokenStreamTextUtils.concatTokenTexts(expandedTokens, " ");
			IToken replacementPragmaToken = originalPragmaToken.newToken(originalPragmaToken.getType(),
					originalPragmaToken.getOffset(), originalPragmaToken.getLineNumber(), newPragmaTokenText,
					"##macro##");
			return new PreprocessorTokenReplacement(Collections.singletonList(replacementPragmaToken),
					originalPragmaTokenIndex, originalPragmaTokenIndex + 1, preprocessorUsageInformation);
		} catch (CPreprocessor.PreprocessorException e) {
			CPreprocessor.logParseLogMessage("Exception during expansion of pragma: " + e.getMessage()
					+ ". Continuing without expansion of this pragma.",
					originalPragmaToken, fileContext);
			return null;
		}
	}

	/** Splits the pragma at it's prefix and its arguments. Returns null if this is not possible. */
	private static @Nullable Pair<String, String> splitPragma(String pragmaTokenText) {
		if (pragmaTokenText.equals("#pragma")) {
			// this has no pragma arguments
			return new Pair<String, String>("#pragma", "");
		}
		// this could have arguments
		Matcher matcher = PRAGMA_DIRECTIVE_PREFIX.matcher(pragmaTokenText);
		if (!matcher.find()) {
			// no match, could be a bad pragma
			return null;
		}
		// The prefix includes the separating whitespace or backslash, so prefix plus arguments
		// rebuilds the directive text.
		String pragmaPrefix = pragmaTokenText.substring(0, matcher.end());
		String pragmaSuffix = "";
		// If the match reached the end of the input, there is no argument text and the suffix
		// stays empty.
		if (!matcher.hitEnd()) {
			pragmaSuffix = pragmaTokenText.substring(matcher.end());
		}
		return new Pair<String, String>(pragmaPrefix, pragmaSuffix);

	}

}
