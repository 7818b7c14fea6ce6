package eu.galriro.check.framework.matcher;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Decides whether a single token matches. Matchers combine with {@link #and}, {@link #or} and {@link #negated}.
 */
@FunctionalInterface
public interface ITokenMatcher {

	/** Returns whether the token matches. */
	boolean matches(IToken token);

	/** Returns a matcher that matches tokens this one rejects. */
	default ITokenMatcher negated() {
		return token -> !matches(token);
	}

	/** Returns a matcher that matches tokens that this one and the other match. */
	default ITokenMatcher and(ITokenMatcher other) {
		return token -> matches(token) && other.matches(token);
	}

	/** Returns a matcher that matches tokens that this one or any of the others match. */
	default ITokenMatcher or(ITokenMatcher... others) {
		List<ITokenMatcher> alternatives = List.of(others);
		return token -> matches(token) || alternatives.stream().anyMatch(matcher -> matcher.matches(token));
	}

	/** Returns a matcher that matches tokens this one matches and the other does not. */
	default ITokenMatcher except(ITokenMatcher other) {
		return and(other.negated());
	}

	/** Returns a matcher for tokens of any of the given types. */
	static ITokenMatcher anyOfType(ETokenType... types) {
		EnumSet<ETokenType> set = EnumSet.noneOf(ETokenType.class);
		set.addAll(List.of(types));
		return token -> set.contains(token.getType());
	}

	/** Returns a matcher for tokens of any of the given types. */
	static ITokenMatcher anyOfType(Collection<ETokenType> types) {
		return anyOfType(types.toArray(ETokenType[]::new));
	}

	/** Returns a matcher for tokens whose text is one of the given texts. */
	static ITokenMatcher hasText(Collection<String> texts) {
		return token -> texts.contains(token.getText());
	}

	/** Returns a matcher for tokens whose type is of any of the given classes. */
	static ITokenMatcher anyOfClass(ETokenClass... classes) {
		EnumSet<ETokenClass> set = EnumSet.noneOf(ETokenClass.class);
		set.addAll(List.of(classes));
		return token -> set.contains(token.getType().getTokenClass());
	}

	/** Returns a matcher for tokens with exactly the given text. */
	static ITokenMatcher hasText(String text) {
		return token -> token.getText().equals(text);
	}

	/** Returns a matcher for tokens whose whole text matches the regular expression. */
	static ITokenMatcher matchesRegex(String regex) {
		Pattern pattern = Pattern.compile(regex);
		return token -> pattern.matcher(token.getText()).matches();
	}
}
