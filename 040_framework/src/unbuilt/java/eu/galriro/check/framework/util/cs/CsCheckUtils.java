package eu.galriro.check.framework.util.cs;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.cs.CsShallowParser;
import eu.galriro.check.framework.util.clike.CLikeCheckUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for checks for the C# language.
 */
public abstract class CsCheckUtils {

	/**
	 * Arity used for method references whose number of parameters is not known.
	 */
	public static final int UNKNOWN_ARITY = -1;

	/** The exact name of an <em>Entry Point</em> method. */
	private static final String MAIN_METHOD_NAME = "Main";

	/** The exact name of the return type used in an asynchronous <em>Entry Point</em> method. */
	private static final String TASK_TYPE_NAME = "Task";

	/** The index of the matching group in {@link #POSSIBLE_METHOD_REFERENCE_PATTERN} */
	private static final int REFERENCE_GROUP_INDEX = 0;

	/** Possible method references in a list of tokens */
	private static final TokenPattern POSSIBLE_METHOD_REFERENCE_PATTERN = new TokenPattern().sequence(
			CsShallowParser.VALID_IDENTIFIERS).group(REFERENCE_GROUP_INDEX).sequence(
					EnumSet.complementOf(EnumSet.of(ETokenType.LPAREN)));

	/** @see CLikeCheckUtils#getMethodModifiersAndReturnType */
	public static boolean isMainMethod(ShallowEntity method) {
		// The checks run from cheapest to most costly. The name is compared first, then the
		// arguments, then the modifiers and return type.
		if (!MAIN_METHOD_NAME.equals(method.getName())) {
			return false;
		}

		boolean hasCorrectMainMethodArguments = hasCorrectMainMethodArguments(method);
		if (!hasCorrectMainMethodArguments) {
			return false;
		}

		return hasCorrectMainMethodReturnTypeAndModifiers(method);
	}

	/**
	 * Checks if the given method has a correct arguments list.
	 * 
	 * Expected correct arguments list: "string[] args" or "params string[] args"
	 * 
	 * @param method
	 *            method as {@link ShallowEntity} to check
	 * 
	 * @return true if the arguments are correct
	 */
	private static boolean hasCorrectMainMethodArguments(ShallowEntity method) {
		List<List<IToken>> argumentList = CLikeCheckUtils.getMethodArguments(method, 0);

		// A parameterless Main is a valid entry point.
		if (argumentList.isEmpty()) {
			return true;
		}

		List<ETokenType> argTypes = argumentList.get(0).stream().map(IToken::getType).toList();

		// The first branch tests the token count of the argument list and the second tests
		// argTypes, but both read the same first argument. Four tokens must be exactly "string []
		// name" and five must be "params string [] name". Any other count, or more than one
		// argument, is rejected.
		if (argumentList.size() == 1 && argumentList.get(0).size() == 4) {
			List<ETokenType> validTokens = Arrays
					.asList(ETokenType.STRING, ETokenType.LBRACK, ETokenType.RBRACK, ETokenType.IDENTIFIER);
			return argTypes.equals(validTokens);
		} else if (argumentList.size() == 1 && argTypes.size() == 5) {
			List<ETokenType> validTokens = Arrays.asList(ETokenType.PARAMS, ETokenType.STRING, ETokenType.LBRACK,
					ETokenType.RBRACK, ETokenType.IDENTIFIER);

			return argTypes.equals(validTokens);
		}

		return false;
	}

	/**
	 * Checks if the given C# method has a correct return type and correct set of modifiers.
	 *
	 * Expected correct return type and set of modifiers: "static void", "static int" and "static async Task"
	 *
	 * @param method
	 *            method as {@link ShallowEntity} to check
	 * @return true if return type and modifiers are correct
	 * @see #TASK_TYPE_NAME
	 */
	private static boolean hasCorrectMainMethodReturnTypeAndModifiers(ShallowEntity method) {

		List<IToken> modifierReturnTokens = CLikeCheckUtils.getMethodModifiersAndReturnType(method);

		// Only keywords and identifiers are kept, so punctuation such as "<" and ">" in a generic
		// return type does not block the allMatch below.
		modifierReturnTokens = modifierReturnTokens.stream().filter(token -> (ETokenClass.KEYWORD == token.getType()
				.getTokenClass() || ETokenClass.IDENTIFIER == token.getType().getTokenClass()))
				.toList();

		boolean isStatic = modifierReturnTokens.stream().anyMatch(
				token -> ETokenType.STATIC == token.getType());

		if (!isStatic) {
			return false;
		}

		Set<ETokenType> validModifierReturnTokens = new HashSet<>(
				Arrays.asList(ETokenType.PRIVATE, ETokenType.PROTECTED, ETokenType.PUBLIC,
						ETokenType.INTERNAL, ETokenType.STATIC, ETokenType.VOID, ETokenType.INT));

		boolean hasReturnTypeTask = modifierReturnTokens.stream().anyMatch(
				token -> token.getType().isIdentifier() && TASK_TYPE_NAME.equals(token.getText()));

		// The "async" modifier is accepted only when "Task" is among the tokens. Without it,
		// "static async void Main" would pass.
		if (hasReturnTypeTask) {
			// Allow the 'async' modifier.
			validModifierReturnTokens.add(ETokenType.ASYNC);
		}

		// Every remaining token must be an access modifier, "static", "void", "int", "Task" or an
		// allowed "async". Any other identifier, such as a generic argument of Task, makes the
		// method fail.
		return modifierReturnTokens.stream().allMatch(
				token -> (validModifierReturnTokens.contains(token.getType())
						|| ETokenType.IDENTIFIER == token.getType() && TASK_TYPE_NAME
								.equals(token.getText())));
	}

	/**
	 * Retrieves possible references to methods in the given list of tokens.
	 *
	 * @param tokens
	 *            The tokens to examine.
	 * @return A set map containing the possible references to methods, each with {@link #UNKNOWN_ARITY}.
	 */
	public static SetMap<String, Integer> retrieveMethodReferences(List<IToken> tokens) {
		SetMap<String, Integer> result = new SetMap<>();
		// The pattern matches an identifier followed by any token other than "(", so these are
		// names used without being called. The arity cannot be known here, so it is recorded as
		// UNKNOWN_ARITY.
		for (TokenPatternMatch match : POSSIBLE_METHOD_REFERENCE_PATTERN.findAll(tokens)) {
			result.add(match.groupString(REFERENCE_GROUP_INDEX), CsCheckUtils.UNKNOWN_ARITY);
		}
		return result;
	}

	/**
	 * Filter all interpolated strings from a token list.
	 *
	 * @return A list of interpolated string tokens.
	 */
	public static List<IToken> extractInterpolatedCalls(List<IToken> tokens) {
		// Interpolated strings that span several lines are expected here with the
		// MULTILINE_COMMENT type, so that type is kept alongside plain string literals.
		return tokens.stream()
				.filter(token -> token.getType() == ETokenType.STRING_LITERAL
						|| token.getType() == ETokenType.MULTILINE_COMMENT)
				.filter(literal -> literal.getText().startsWith("$")).collect(Collectors.toList());
	}

	/**
	 * Tokenize all interpolated calls of a given list of string/multiline comment interpolation tokens.
	 *
	 * @param interpolatedStringTokens The list of string/multiline comment interpolation tokens.
	 * @return A list of all interpolated call tokens.
	 */
	public static List<List<IToken>> tokenizeInterpolatedCalls(List<IToken> interpolatedStringTokens) {
		List<List<IToken>> readVariables = new ArrayList<>();
		for (IToken interpolatedStringToken : interpolatedStringTokens) {
			Matcher matcher = getInterpolatedStringMatcher(interpolatedStringToken.getText());
			while (matcher.find()) {
				String interpolation = matcher.group(1);
				readVariables.add(ScannerUtils.getTokens(interpolation, ELanguage.CS,
						interpolatedStringToken.getOriginId()));
			}
		}
		return readVariables;
	}

	/**
	 * Get the interpolated string matcher.
	 *
	 * @param string The string to be matched.
	 * @return The string matcher.
	 */
	public static Matcher getInterpolatedStringMatcher(String string) {
		int numberOfDollarSigns = StringUtils.countCharacterAtStart(string, '$');
		// Example: for "$$\"..{{x}}..\"" two leading dollars give the pattern
		// \{*\{\{([^}]*)[^}]*\}\}\}*, so a brace run counts as a hole only once it reaches the
		// dollar count. Group 1 is the hole content without the braces, and that is what gets
		// tokenized.
		String pattern = "\\{*" + "\\{".repeat(numberOfDollarSigns) + "([^}]*)[^}]*"
				+ "}".repeat(numberOfDollarSigns)
				+ "}*";

		return Pattern.compile(pattern).matcher(string);
	}

	/**
	 * Check if a given method parameter/variable is used within a string template.
	 *
	 * @return The indices of the tokens that use the given method parameter/variable within a string template.
	 */
	public static List<Integer> checkForVariableUseInStringInterpolation(List<IToken> tokens, String variableName) {
		List<Integer> uses = new ArrayList<>();
		// The variable name has to be a whole word inside one brace pair. A non-word character or
		// the brace itself must sit on each side, so "x" matches "{x}" and "{a + x}" but not
		// "{xy}". The greedy ".*" can cover several holes in the same string.
		Pattern pattern = Pattern.compile(
				"\\{(.*\\W)?" + Pattern.quote(variableName) + "(\\W.*)?\\}");
		for (int index = 0; index < tokens.size(); index++) {
			IToken token = tokens.get(index);
			String tokenText = token.getText();
			if (tokenText.startsWith("$@\"") || tokenText.startsWith("@$\"")) {
				// Verbatim interpolated strings are rewritten to the "$\"" form so that line 218
				// only has to test one prefix. The backslashes are doubled, so the text stays in
				// an escaped form.
				tokenText = "$" + tokenText.substring(2).replace("\\", "\\\\");
			}
			if (tokenText.startsWith("$\"") && pattern.matcher(tokenText).find()) {
				uses.add(index);
			}
		}
		return uses;
	}
}
