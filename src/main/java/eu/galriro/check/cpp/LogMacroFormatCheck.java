package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * This check verifies that all calls of a given log macro contain correctly
 * formatted format strings.
 * To do this, calls to relevant log macros are found by comparing identifiers
 * followed by a parenthesis with {@link #logMacroNames}. For each of those calls
 * the first argument which is a string literal is extracted and the format
 * specifier of each format specifier-character sequence in the argument is checked.
 * 
 */
@Check(
		id = "cqse-cpp-log-macro-format", 
		languages = {ELanguage.CPP, ELanguage.C, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.CPP_MS_CLI}, 
		parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class LogMacroFormatCheck extends CheckImplementationBase {

	/**
	 * The names of the macros (or functions) that should be checked.
	 */
	@CheckOption(name = "log function names",
			description = "Comma-separated list of macro names. Calls to these functions must conform to the pattern defined by this check.")
	private Set<String> logMacroNames = Collections.singleton("log_macro");

	/** Characters that are used to specify a format specifier. */
	private static final HashSet<Character> PRINTF_SPECIFIER_CHARS = CollectionUtils.asHashSet('d', 'i', 'u', 'o', 'x',
			'X', 'f', 'F', 'e', 'E', 'g', 'G', 'a', 'A', 'c', 's', 'p', 'n', '@', 'U', 'O', 'C', 'S');

	/**
	 * Characters wrapped in square brackets around the specifier char and 
	 *  preceded by an `%` are allowed for `p` and `@` format specifier chars.
	 */
	private static final HashSet<Character> PRINTF_SPECIFIER_CHARS_THAT_MAY_BE_IN_BRACKETS = CollectionUtils
			.asHashSet('p', '@');

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED;
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<IToken> tokensBeforePreprocessing = context.getTokens(ECodeViewOption.FILTERED);
		// The filtered view is used, so macro names are matched as written in the source, before
		// any preprocessing could replace them.
		for (int identifierIndex : TokenStreamUtils.firstTokenOfTypeSequences(tokensBeforePreprocessing, 0,
				ETokenType.IDENTIFIER, ETokenType.LPAREN)) {
			IToken identifierToken = tokensBeforePreprocessing.get(identifierIndex);
			String currentLogMacroName = identifierToken.getText();
			// every identifier followed by a LPAREN is considered a function or macro call
			if (!logMacroNames.contains(currentLogMacroName)) {
				continue;
			}
			List<IToken> parameterTokens = TokenStreamUtils.tokensBetweenWithNesting(tokensBeforePreprocessing,
					identifierIndex, ETokenType.LPAREN, ETokenType.RPAREN);
			// Only the first string literal among the arguments is checked; calls with no string
			// literal are skipped.
			int formattingStringTokenIndex = TokenStreamUtils.firstTokenMatching(parameterTokens,
					ETokenType.STRING_LITERAL);
			if (formattingStringTokenIndex == -1) {
				continue;
			}
			checkFormattingString(parameterTokens.get(formattingStringTokenIndex), currentLogMacroName);
		}
	}

	/**
	 * Checks whether the format specifiers (every '%' followed by a format
	 * specifier character) in the formattingStringToken conform with the
	 * configured format pattern.
	 */
	private void checkFormattingString(IToken formattingStringToken, String currentLogMacroName) throws CheckException {
		String text = formattingStringToken.getText();
		// The loop stops one character early because a '%' in the last position has no specifier
		// character after it.
		for (int i = 0; i < text.length() - 1; i++) {
			// With i at least 1 here whenever a bracket test reads text.charAt(i - 1), the
			// literal's opening quote keeps that index valid.
			if (text.charAt(i) == '%' && (i + 1) < text.length()) {
				// so we have a '%' followed by at least one char
				char specifierChar = text.charAt(i + 1);
				// to check whether we have a format specifier char after the '%'
				if (PRINTF_SPECIFIER_CHARS.contains(specifierChar)
						&& (!PRINTF_SPECIFIER_CHARS_THAT_MAY_BE_IN_BRACKETS.contains(specifierChar)
								|| (i + 2 >= text.length() || text.charAt(i - 1) != '['
										|| text.charAt(i + 2) != ']'))) {
					// so we have a format specifier (e.g. %d) that is not wrapped in brackets
					// (as in '[%@]')

					String specifierCharPrefix = getSpecifierCharPrefix(text, i);

					// now we have to check whether the specifier is combined with a custom name
					// (e.g. taskId=%d)
					if (i == 0 || text.charAt(i - specifierCharPrefix.length()) != '=') {
						// so we have a format specifier without custom name (e.g. %d but not taskId=%d)
						buildFinding(buildFindingMessage(specifierCharPrefix, specifierChar, currentLogMacroName),
								buildLocation().forToken(formattingStringToken)).createAndStore();
						continue;
					}
					// An '=' with no identifier before it, as in "=%d", still produces a finding.
					String potentialVarName = getIdentifierBefore(text, i - specifierCharPrefix.length());
					if (!potentialVarName.isEmpty()) {
						// so we have a format specifier with a custom name
						continue;
					}
					buildFinding(buildFindingMessage(specifierCharPrefix, specifierChar, currentLogMacroName),
							buildLocation().forToken(formattingStringToken)).createAndStore();
				}
			}
		}
	}

	/**
	 * returns the prefix of the specifier char from the format specifier in the provided text ends at the index
	 * currentIndex. This can be '%' or '0x%' (e.g. for hex specification in format
	 * string).
	 */
	private static String getSpecifierCharPrefix(String text, int currentIndex) {
		// A match is recognised only if the '%' directly follows "0x"; for "0x%x" with i at the
		// '%', the prefix is "0x%".
		if (text.substring(0, currentIndex + 1).endsWith("0x%")) {
			return "0x%";
		} else {
			return "%";
		}
	}

	/**
	 * The message for a finding contains the format specifier constructed from the
	 * provided parameters and the format pattern that conforms to the check
	 * parameters.
	 * In certain cases, optional characters in square brackets can be left out of the finding, that is why the message
	 * contains both formats.
	 * For a description of these cases, see {@link #PRINTF_SPECIFIER_CHARS_THAT_MAY_BE_IN_BRACKETS}
	 */
	private static String buildFindingMessage(String specifierCharPrefix, char specifierChar, String logMacroName) {
		String message = "Format specifier " + MarkupUtils.formatAsSourceCode(specifierCharPrefix + specifierChar)
				+ " of " + MarkupUtils.formatAsSourceCode(logMacroName) + " doesn't conform to format "
				+ MarkupUtils.formatAsSourceCode("variableName=" + specifierCharPrefix + specifierChar);
		if (PRINTF_SPECIFIER_CHARS_THAT_MAY_BE_IN_BRACKETS.contains(specifierChar)) {
			// The bracketed alternative always uses a bare '%', even when the specifier had a
			// "0x%" prefix.
			message += " or " + MarkupUtils.formatAsSourceCode("[%" + specifierChar + "]");
		}
		return message;
	}

	/**
	 * Returns the identifier at the end of the formattingStringToken starting from
	 * the exclusive
	 * index.
	 * In the C standard an identifier can be whatever matches the following chars:
	 * letters, digits, underscore character (where only underscore and letters are
	 * allowed at the
	 * beginning)
	 */
	private static String getIdentifierBefore(String formattingStringToken, int endExclusive) {
		int beginInclusive = endExclusive;
		// Scanning stops at index 0 or the first character that is not a letter, digit or
		// underscore; a leading digit is not rejected, so "1a=%d" counts as named.
		while (beginInclusive > 0) {
			char currentChar = formattingStringToken.charAt(beginInclusive - 1);
			if ('_' != currentChar && !Character.isLetter(currentChar) && !Character.isDigit(currentChar)) {
				break;
			}
			beginInclusive--;
		}
		return formattingStringToken.substring(beginInclusive, endExclusive);
	}
}
