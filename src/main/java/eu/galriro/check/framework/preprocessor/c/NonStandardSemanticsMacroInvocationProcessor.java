package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Processor for macros with non standard compiler defined syntax that needs a special handling.
 */
public class NonStandardSemanticsMacroInvocationProcessor {

	/**
	 * Check if given macro needs special evaluation.
	 */
	public static boolean isNonStandardSemanticsMacro(MacroDefinition macroDefinition) {
		return CompilerDefinedMacroNames.MELNEVO_FILE.macroDefinition.equals(macroDefinition)
				|| CompilerDefinedMacroNames.PRAGMA1.macroDefinition.equals(macroDefinition)
				|| CompilerDefinedMacroNames.PRAGMA2.macroDefinition.equals(macroDefinition);
	}

	/**
	 * Evaluates macro with non standard semantics.
	 */
	public static List<IToken> evaluateNonStandardSemanticsMacro(List<IToken> macroExpansion,
			PairList<String, List<IToken>> expandedArguments, MacroDefinition currentMacro,
			CPreprocessor.FilePreprocessorContext context) {
		/** Special case: __MELNEVO_FILE__ must be checked against given list. **/
		if (CompilerDefinedMacroNames.MELNEVO_FILE.macroDefinition.equals(currentMacro)) {
			List<IToken> expansion = evaluateMelnevoFileMacro(expandedArguments, context);

			// A null result means the first argument was absent or blank, so the code falls
			// through and returns the expansion it was given.
			if (expansion != null) {
				return expansion;
			}

		} else if (CompilerDefinedMacroNames.PRAGMA1.macroDefinition.equals(currentMacro)) {
			macroExpansion = expandC99PragmaMacro(macroExpansion, expandedArguments);
		} else if (CompilerDefinedMacroNames.PRAGMA2.macroDefinition.equals(currentMacro)) {
			macroExpansion = expandMicrosoftPragmaMacro(expandedArguments, context);
		}

		return macroExpansion;
	}

	/**
	 * Only the first token of the first argument is read. String.matches needs the whole path to
	 * match, so for the path src/a.c the argument "src/.*" yields 1, while "a.c" yields 0.
	 */
	private static @Nullable List<IToken> evaluateMelnevoFileMacro(
			PairList<String, List<IToken>> expandedArguments, CPreprocessor.FilePreprocessorContext context) {
		if (expandedArguments.getSecondList().isEmpty() || expandedArguments.getSecondList().get(0).isEmpty()
				|| expandedArguments.getSecondList().get(0).get(0).getText().isEmpty()) {
			return null;
		}
		IToken regexParameterToken = expandedArguments.getSecondList().get(0).get(0);
		String regexParameter = StringUtils.removeDoubleQuotes(regexParameterToken.getText());
		try {
			if (context.uniformPath.matches(regexParameter)) {
				return ScannerUtils.getTokens("1", regexParameterToken.getLanguage(),
						"##melnevo special macro##");
			}
			return ScannerUtils.getTokens("0", regexParameterToken.getLanguage(),
					"##melnevo special macro##");
		} catch (PatternSyntaxException e) {
			// The exception is rethrown with a message that names the macro, and it keeps the
			// original pattern and error index.
			throw new PatternSyntaxException("Could not parse argument to "
					+ CompilerDefinedMacroNames.MELNEVO_FILE + " as java regex:\n" + e.getMessage(), e.getPattern(),
					e.getIndex());
		}
	}

	/**
	 * Extracts the first String parameter of {@link CompilerDefinedMacroNames#PRAGMA1},
	 * removes the escaping around it and turns it into a #pragma directive.
	 */
	private static List<IToken> expandC99PragmaMacro(List<IToken> macroExpansion,
			PairList<String, List<IToken>> expandedArguments) {
		// The conversion happens only when there is exactly one argument made of a single string
		// literal; in every other case the expansion is returned unchanged.
		if (expandedArguments.size() != 1 || expandedArguments.getSecond(0).size() != 1
				|| expandedArguments.getSecond(0).get(0).getType() != ETokenType.STRING_LITERAL) {
			return macroExpansion;
		}

		// extract the string parameter
		IToken parameterLiteralToken = expandedArguments.getSecond(0).get(0);
		String parameterLiteralText = parameterLiteralToken.getText();

		parameterLiteralText = StringUtils.stripSuffix(StringUtils.stripPrefix(parameterLiteralText, "\""), "\"");
		parameterLiteralText = parameterLiteralText.replace("\\\"", "\"").replace("\\\\", "\\");

		String replacementText = "#pragma " + parameterLiteralText;
		return ScannerUtils.getTokens(replacementText, parameterLiteralToken.getLanguage(),
				"##macro##");
	}

	private static List<IToken> expandMicrosoftPragmaMacro(
			PairList<String, List<IToken>> expandedArguments, CPreprocessor.FilePreprocessorContext context) {
		// A first argument with no tokens counts the same as having no arguments.
		if (expandedArguments.size() == 0 || expandedArguments.getSecond(0).isEmpty()) {
			// without arguments, expand to a bare #pragma
			return ScannerUtils.getTokens("#pragma", context.compilationUnitLanguage,
					"##macro##");
		}

		// create a #pragma directive with the parameters
		List<IToken> parameterTokens = expandedArguments.getSecond(0);
		// Only the first argument's tokens are used, joined with a space separator, so the
		// original spacing is not kept.
		String pragmaDirectiveText = "#pragma " + TokenStreamTextUtils.concatTokenTexts(parameterTokens, " ");
		return ScannerUtils.getTokens(pragmaDirectiveText, context.compilationUnitLanguage,
				"##macro##");
	}

}
