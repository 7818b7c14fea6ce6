package eu.galriro.check.framework.util.cs;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.languages.cs.CsShallowParser;
import eu.galriro.check.framework.util.clike.CLikeCheckUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods to help writing checks for CSharp.
 */
public final class CsCheckUtils {

	/** Given Value for unknown arity */
	private static final int UNKNOWN_ARITY = -1;

	/** Name of the main method */
	private static final String MAIN_METHOD_NAME = "Main";

	/** The name of the Task type (used for awaitable types) */
	private static final String TASK_TYPE_NAME = "Task";

	/**
	 * The group index of the with expression pattern that contains the
	 * identifier of the operand to which the matched with expression is being
	 * applied to.
	 */
	private static final int WITH_EXPRESSION_OPERAND_GROUP_INDEX = 0;

	/**
	 * A matcher that checks whether a given token is the contextual keyword 'with'
	 * used for with expressions.
	 */
	private static final ITokenMatcher WITH_KEYWORD_MATCHER = ETokenType.IDENTIFIER
			.and(ITokenMatcher.hasText("with"));

	/**
	 * The group index of {@link #POSSIBLE_METHOD_REFERENCE_PATTERN} that contains
	 * the reference.
	 */
	private static final int REFERENCE_GROUP_INDEX = 0;

	/**
	 * A pattern that matches valid method references that are not followed by an opening parenthesis.
	 */
	@SuppressWarnings("unchecked")
	private static final TokenPattern POSSIBLE_METHOD_REFERENCE_PATTERN = TokenPattern.of()
			.sequence(CsShallowParser.VALID_IDENTIFIERS).group(REFERENCE_GROUP_INDEX)
			.notFollowedBy(ETokenType.LPAREN);

	/**
	 * Checks whether the given entity is the main method of a CSharp class.
	 * 
	 * @param method
	 *            the {@link ShallowEntity} which might be the main method of the
	 *            given class
	 * 
	 * @return true if it is the main method of the class, false otherwise
	 */
	public static boolean isMainMethod(ShallowEntity method) {

		// The name is checked first as the cheapest test; equals on the constant tolerates a null
		// name.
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
	 * Checks whether a method has the correct arguments: none, a String-array e.g.
	 * {@code string[] args} or the "params" argument, e.g.
	 * {@code params string[] args}.
	 * 
	 * @param method
	 *            the {@link ShallowEntity} to be checked
	 * 
	 * @return true if the argument list matches, false otherwise
	 */
	private static boolean hasCorrectMainMethodArguments(ShallowEntity method) {
		// An empty argument list means "Main()" with no parameters, which is valid.
		List<List<IToken>> argumentList = CLikeCheckUtils.getMethodArguments(method, 0);
		if (argumentList.isEmpty()) {
			return true;
		} else {
			List<ETokenType> argTypes = argumentList.getFirst().stream().map(IToken::getType).toList();

			// Four tokens match "string[] args"; five tokens match "params string[] args". Any
			// other shape, or more than one argument, is rejected.
			if (argumentList.size() == 1 && argumentList.getFirst().size() == 4) {
				List<ETokenType> validTokens = Arrays.asList(ETokenType.STRING, ETokenType.LBRACK, ETokenType.RBRACK,
						ETokenType.IDENTIFIER);
				return argTypes.equals(validTokens);

			} else if (argumentList.size() == 1 && argTypes.size() == 5) {
				List<ETokenType> validTokens = Arrays.asList(ETokenType.PARAMS, ETokenType.STRING, ETokenType.LBRACK,
						ETokenType.RBRACK, ETokenType.IDENTIFIER);
				return argTypes.equals(validTokens);
			}
		}
		return false;
	}

	/**
	 * Checks whether a method has the correct static modifier and a correct return
	 * type. The main method only takes the modifier public, private, protected or
	 * internal and the keyword static in arbitrary order. Furthermore, the return
	 * type must be void, int or Task (in which case async is also allowed).
	 * 
	 * @param method
	 *            the {@link ShallowEntity} to be checked
	 * 
	 * @return true if modifiers and return type match, false otherwise
	 */
	private static boolean hasCorrectMainMethodReturnTypeAndModifiers(ShallowEntity method) {
		List<IToken> modifierReturnTokens = CLikeCheckUtils.getMethodModifiersAndReturnType(method);
		// Only keyword and identifier tokens are kept, so punctuation such as the generic brackets
		// of "Task<int>" does not cause a mismatch.
		modifierReturnTokens = modifierReturnTokens.stream()
				.filter(token -> ETokenType.ETokenClass.KEYWORD == token.getType().getTokenClass()
						|| ETokenType.ETokenClass.IDENTIFIER == token.getType().getTokenClass())
				.toList();

		boolean isStatic = modifierReturnTokens.stream().anyMatch(token -> ETokenType.STATIC == token.getType());
		if (!isStatic) {
			return false;
		}

		Set<ETokenType> validModifierReturnTokens = new HashSet<>(Arrays.asList(ETokenType.PRIVATE,
				ETokenType.PROTECTED, ETokenType.PUBLIC, ETokenType.INTERNAL, ETokenType.STATIC, ETokenType.VOID,
				ETokenType.INT));

		boolean hasReturnTypeTask = modifierReturnTokens.stream()
				.anyMatch(token -> token.getType().isIdentifier() && TASK_TYPE_NAME.equals(token.getText()));
		// async is only allowed when a Task return type is present, e.g. "static async Task Main"
		// passes but "static async void Main" fails.
		if (hasReturnTypeTask) {
			validModifierReturnTokens.add(ETokenType.ASYNC);
		}

		// Every remaining token must be an allowed modifier or return type; any other identifier,
		// such as a different return type name, rejects the method.
		return modifierReturnTokens.stream().allMatch(token -> validModifierReturnTokens.contains(token.getType())
				|| ETokenType.IDENTIFIER == token.getType() && TASK_TYPE_NAME.equals(token.getText()));
	}

	/**
	 * Retrieves all possible method references, i.e. identifiers that are not
	 * followed by an opening parenthesis.
	 * 
	 * @param tokens
	 *            tokens to check for references
	 * 
	 * @return all retrieved references associated to -1 in a {@link SetMap}
	 */
	public static SetMap<String, Integer> retrieveMethodReferences(List<IToken> tokens) {
		SetMap<String, Integer> result = new SetMap<>();
		for (TokenPatternMatch match : POSSIBLE_METHOD_REFERENCE_PATTERN.findAll(tokens)) {
			// The arity is unknown for a bare reference, so every name is recorded with -1;
			// duplicate names collapse into one entry in the set map.
			result.add(match.groupString(REFERENCE_GROUP_INDEX), UNKNOWN_ARITY);
		}
		return result;
	}

	/**
	 * Extracts from the given tokens all string literal and multiline comment
	 * tokens whose text starts with '$', i.e. interpolated strings.
	 * 
	 * @param tokens
	 *            tokens to search within
	 * @return interpolated strings contained within via string or multiline
	 *         syntax.
	 */
	public static List<IToken> extractInterpolatedCalls(List<IToken> tokens) {
		return tokens.stream()
				.filter(
						token -> token.getType() == ETokenType.STRING_LITERAL
								|| token.getType() == ETokenType.MULTILINE_COMMENT)
				.filter(literal -> literal.getText().startsWith("$"))
				.collect(Collectors.toList());
	}

	/**
	 * Tokenize all interpolated statements found via curly braces. Interpolated
	 * statements are assumed as variable usages.
	 * 
	 * @param interpolatedStringTokens
	 *            tokens to check for interpolation via curly brackets, usually
	 *            tokens returned by {@link #extractInterpolatedCalls(List)}
	 * @return list with reads from interpolated statements
	 */
	public static List<List<IToken>> tokenizeInterpolatedCalls(List<IToken> interpolatedStringTokens) {
		List<List<IToken>> readVariables = new ArrayList<>();
		for (IToken interpolatedStringToken : interpolatedStringTokens) {
			Matcher matcher = getInterpolatedStringMatcher(interpolatedStringToken.getText());
			while (matcher.find()) {
				String interpolation = matcher.group(1);
				// group(1) is the content without the braces, so only the content is scanned.
				readVariables.add(ScannerUtils.getTokens(interpolation, ELanguage.CS,
						interpolatedStringToken.getOriginId()));
			}
		}
		return readVariables;
	}

	/**
	 * Retrieve matcher to find all interpolated statements in a given string
	 * literal. The number of curly braces required around an interpolation equals
	 * the number of leading dollar signs of the string.
	 * 
	 * @param string
	 *            string to check for interpolated statements
	 * @return matcher to find those statements through {@link Matcher#find()}
	 */
	public static Matcher getInterpolatedStringMatcher(String string) {
		// Example: "$$\"{{x}}\"" has two leading dollar signs, so the pattern requires at least
		// two braces on each side, and single braces are treated as literal text.
		int numberOfDollarSigns = StringUtils.countCharacterAtStart(string, '$');
		// The leading "\\{*" and trailing "}*" absorb extra braces, so content wrapped in more
		// braces than dollar signs still matches.
		String pattern = "\\{*" + "\\{".repeat(numberOfDollarSigns) + // one opening brace per dollar sign
				"([^}]*)" + // the interpolated content
				"[^}]*" + "}".repeat(numberOfDollarSigns) + "}*"; // matching closing braces
		return Pattern.compile(pattern).matcher(string);
	}

	/**
	 * Checks for the given tokens if they contain interpolated string literals
	 * calling the given variable. For example the method
	 * {@link #extractInterpolatedCalls(List)} should be called before to extract the
	 * interpolated string literals.
	 * <p>
	 * Handles verbatim string literals by replacing single backslashes '\' with
	 * double backslashes '\\' as this does not work with Java regex.
	 * 
	 * @param tokens
	 *            to check
	 * @param variableName
	 *            to check usage of
	 * @return list of token indices of tokens using the variable
	 */
	public static List<Integer> checkForVariableUseInStringInterpolation(List<IToken> tokens, String variableName) {
		List<Integer> uses = new ArrayList<>();
		// The non-word boundaries stop a name like "x" from matching inside "xy"; the variable
		// name is quoted so regex characters in it are taken literally.
		Pattern pattern = Pattern.compile("\\{(.*\\W)?" + Pattern.quote(variableName) + "(\\W.*)?\\}");
		for (int index = 0; index < tokens.size(); index++) {
			IToken token = tokens.get(index);
			String tokenText = token.getText();
			if (tokenText.startsWith("$@\"") || tokenText.startsWith("@$\"")) {
				// Example: "$@\"a\\b\"" becomes "$\"a\\\\b\"", so both prefix orders reduce to the
				// plain "$\"" form checked next.
				tokenText = "$" + tokenText.substring(2).replace("\\", "\\\\");
			}
			if (tokenText.startsWith("$\"")) { // also covers verbatim strings rewritten above
				if (pattern.matcher(tokenText).find()) {
					uses.add(index);
				}
			}
		}
		return uses;
	}

	/**
	 * Check for each index of the given tokens if they contain with expressions calling the given variable.
	 * 
	 * @param tokens
	 *            to check
	 * @param variableName
	 *            to check usage of
	 * @return token indices of tokens using the variable
	 */
	public static List<Integer> checkForVariableUseInWithExpression(List<IToken> tokens, String variableName) {
		// The pattern is built per call because it embeds the variable name; it matches "name with
		// {" and returns the index of the name token.
		TokenPattern withExpressionOperandPattern = TokenPattern.of().sequence(
				ETokenType.IDENTIFIER.and(ITokenMatcher.hasText(variableName))).group(WITH_EXPRESSION_OPERAND_GROUP_INDEX).sequence(WITH_KEYWORD_MATCHER).sequence(
				ETokenType.LBRACE);
		return withExpressionOperandPattern.findAll(tokens)
				.stream()
				.flatMap(match -> match.groupIndices(WITH_EXPRESSION_OPERAND_GROUP_INDEX).stream())
				.toList();
	}

	private CsCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
