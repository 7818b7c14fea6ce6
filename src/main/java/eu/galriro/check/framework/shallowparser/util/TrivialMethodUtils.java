package eu.galriro.check.framework.shallowparser.util;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Util Funktions for the ShallowParser, that help with identifying simple getter/setters methods, and other simple Methods that contain
 * little code that helps with understanding the general structure of the codebase.
 */
public final class TrivialMethodUtils {

	// [[expr]] := [this .] (<Identifier> .)* <Identifier> = (<Identifier> | <Value>) (;|.)?
	private static final TokenPattern SIMPLE_SETTER_STATEMENT_PATTERN = TokenPattern.of()
			.optional(ETokenType.THIS, ETokenType.DOT)
			.repeated(ETokenType.IDENTIFIER, ETokenType.DOT)
			.sequence(ETokenType.IDENTIFIER, ETokenType.EQ)
			.alternative(ETokenType.IDENTIFIER, ETokenType.VALUE)
			.optional(EnumSet.of(ETokenType.SEMICOLON, ETokenType.DOT));

	/** Pattern for place holder code that usually indicates that this is not a real implementation */
	private static final TokenPattern PYTHON_PLACEHOLDER_STATEMENT_PATTERN = TokenPattern.of()
			.alternative(ETokenType.PASS, TokenPattern.of().sequence(ETokenType.DOT, ETokenType.DOT, ETokenType.DOT));

	/** Pattern for a simple getter in abap */
	private static final TokenPattern ABAP_SIMPLE_GETTER_STATEMENT_PATTERN = TokenPattern.of().sequence(
			TokenPattern.of().alternative(ETokenType.RESULT, ETokenType.IDENTIFIER),
			ETokenType.EQ,
			TokenPattern.of().alternative(ETokenType.ETokenClass.LITERAL, ETokenType.IDENTIFIER))
			.optional(ETokenType.DOT);

	/** Regex for a method name that usually (in a java idiom) indicates a getter */
	private static final Pattern TYPICAL_GETTER_NAME = Pattern.compile("([Gg]et|[Ii]s)");
	/**
	 * Compared against the lower-cased entity subtype, so entries must stay lower case.
	 */
	private static final Set<String> SIMPLE_CS_GETTER = Set.of("get", "empty get");
	private static final Set<String> SIMPLE_CS_SETTER = Set.of("set", "empty set", "empty init");

	/**
	 * [[expr]] := [return | result =] ([this .] <Identifier> <Operator other than => <Literal> | [this .] <Identifier> (. <Identifier>)* | <Literal>) (;|.)?
	 */
	private static final TokenPattern SIMPLE_GETTER_STATEMENT_PATTERN;
	static {
		// Matches comparisons like "this.size > 0"; the negated EQ keeps assignments such as "x =
		// 1" from counting as getters.
		TokenPattern simpleComparison = TokenPattern.of()
				.optional(ETokenType.THIS, ETokenType.DOT)
				.sequence(ETokenType.IDENTIFIER)
				.sequence(ETokenType.ETokenClass.OPERATOR.and(ETokenType.EQ.negated()), ETokenType.ETokenClass.LITERAL);
		TokenPattern field = TokenPattern.of()
				.optional(ETokenType.THIS, ETokenType.DOT)
				.sequence(ETokenType.IDENTIFIER)
				.repeated(ETokenType.DOT, ETokenType.IDENTIFIER);

		// Either "return" or ABAP-style "result =" may lead, so the same pattern serves several
		// languages.
		SIMPLE_GETTER_STATEMENT_PATTERN = TokenPattern.of()
				.optional(TokenPattern.of().alternative(
						ETokenType.RETURN,
						TokenPattern.of().sequence(ETokenType.RESULT, ETokenType.EQ)))
				.alternative(simpleComparison, field, ETokenType.ETokenClass.LITERAL)
				.optional(EnumSet.of(ETokenType.SEMICOLON, ETokenType.DOT));
	}

	/**
	 * Checks whether the given entity represents a simple getter method implementation, e.g. like <code>public String getName() { return this.name; }</code>.
	 * 
	 * <p>The check is conservative in the sense that <code>true</code> should only identify getter, but not all getters are identified.
	 */
	public static boolean isGetterImplementation(ShallowEntity entity) {
		String methodName = entity.getName();
		if (entity.getType() != EShallowEntityType.METHOD || methodName == null) {
			return false;
		}

		ELanguage language = ShallowParsingUtils.getLanguage(entity);
		if (language == ELanguage.ABAP) {
			// ABAP needs both the getter name prefix and its own assignment pattern; the generic
			// checks below are skipped.
			return TYPICAL_GETTER_NAME.matcher(methodName).lookingAt()
					&& null != ABAP_SIMPLE_GETTER_STATEMENT_PATTERN.matchFully(getSingleChildTokens(entity));
		}

		// An empty token list from getSingleChildTokens is expected not to match, which rejects
		// methods with zero or several child statements.
		if (null == SIMPLE_GETTER_STATEMENT_PATTERN.matchFully(getSingleChildTokens(entity))) {
			return false;
		}

		// Language-specific accessors count as getters regardless of their name.
		if (isLanguageSpecificGetter(entity)) {
			return true;
		}

		// lookingAt only requires the prefix, so "isEmpty" or "getter" pass, and so does any name
		// starting with "is" such as "issue".
		if (TYPICAL_GETTER_NAME.matcher(methodName).lookingAt()) {
			return true;
		}

		// Fallback for names without prefix, e.g. "name()" returning "this.name" compares "name"
		// with "name".
		return isPlausibleGetterNameWithoutPrefix(entity, methodName);
	}

	/**
	 * Checks if the name of the method, without the getter prefix, matches the last identifier in the returned
	 * value, which is most likely to be a name field.
	 */
	private static boolean isPlausibleGetterNameWithoutPrefix(ShallowEntity entity, String methodName) {
		// Safe to take the first child here because the pattern check already required exactly one
		// child.
		List<IToken> identifiers = TokenStreamUtils.findAllTokens(entity.getChildren().getFirst().includedTokens(),
				ITokenMatcher.anyOfClass(ETokenType.ETokenClass.IDENTIFIER));
		if (identifiers.isEmpty()) {
			return false;
		}

		// Only the last identifier counts, so "return a.b.fooBar" matches a method named
		// "foo_bar".
		return normalizeName(methodName).equals(normalizeName(identifiers.getLast().getText()));
	}

	/** Name normalization for different casings and underscores */
	private static String normalizeName(String str) {
		// For example "Foo_Bar" and "fooBar" both become "foobar".
		return str.toLowerCase().replace("_", "");
	}

	static boolean isSetterImplementation(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.METHOD || entity.getName() == null) {
			return false;
		}

		// The setter pattern needs exactly one assignment statement such as "this.name = name;".
		if (null == SIMPLE_SETTER_STATEMENT_PATTERN.matchFully(getSingleChildTokens(entity))) {
			return false;
		}

		if (isLanguageSpecificSetter(entity)) {
			return true;
		}

		// Case-insensitive, so "SetValue" and "setup" both pass the prefix check.
		String s = entity.getName().toLowerCase();

		return s.startsWith("set");
	}

	public static boolean isPlaceholderImplementation(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.METHOD || !entity.hasChildren()) {
			return false;
		}

		if (ShallowParsingUtils.getLanguage(entity) == ELanguage.PYTHON) {
			// Every top-level child must be a bare "pass" or "..." statement for the body to count
			// as a placeholder.
			return entity.getChildren().stream().allMatch(TrivialMethodUtils::isPythonPlaceholderStatement);
		}

		return false;
	}

	private static boolean isPythonPlaceholderStatement(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.STATEMENT && !entity.hasChildren()
				&& null != PYTHON_PLACEHOLDER_STATEMENT_PATTERN.matchFully(entity.includedTokens());
	}

	/** Language specific check for getters */
	private static boolean isLanguageSpecificGetter(ShallowEntity entity) {
		ELanguage language = ShallowParsingUtils.getLanguage(entity);
		return switch (language) {
			case CS -> isSimpleCSharpGetter(entity);
			// Treats a JavaScript method as a getter when its first own start token is the "get"
			// keyword.
			case JAVASCRIPT -> entity.ownStartTokens().getFirst().getType() == ETokenType.GET;
			case null, default -> false;
		};
	}

	/** Language specific check for setters */
	private static boolean isLanguageSpecificSetter(ShallowEntity entity) {
		ELanguage language = ShallowParsingUtils.getLanguage(entity);
		return switch (language) {
			case CS -> isSimpleCSharpSetter(entity);
			case JAVASCRIPT -> entity.ownStartTokens().getFirst().getType() == ETokenType.SET;
			case null, default -> false;
		};
	}

	private static boolean isSimpleCSharpGetter(ShallowEntity entity) {
		// Uses the parser subtype, which for C# property accessors carries values like "get" or
		// "empty get".
		return SIMPLE_CS_GETTER.contains(entity.getSubtype().toLowerCase());
	}

	private static boolean isSimpleCSharpSetter(ShallowEntity entity) {
		return SIMPLE_CS_SETTER.contains(entity.getSubtype().toLowerCase());
	}

	/** Function for checking whether there is only one Statement child and returns the tokens of it */
	private static List<IToken> getSingleChildTokens(ShallowEntity entity) {
		if (entity.getChildren().size() != 1) {
			// Returning an empty list makes every pattern match fail instead of needing a separate
			// check.
			return Collections.emptyList();
		}

		return entity.getChildren().getFirst().includedTokens();
	}

	private TrivialMethodUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
