package eu.galriro.check.java.xml;

import static eu.galriro.check.framework.matcher.ITokenMatcher.hasText;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.solmerio.lib.commons.string.StringUtils;

/** Helper class that allows for easy matching of patterns */
public class XMLPatternMatcher {

	/**
	 * Name of the variable whose method calls the patterns look for; every pattern starts with an
	 * identifier token carrying exactly this text.
	 */
	private final String variable;

	/**
	 * Patterns are only ever added, never removed, so each add call widens what hasMatch accepts.
	 */
	private final List<TokenPattern> patterns = new ArrayList<>();

	/**
	 * Holds its own copy of the list contents, so later changes to the caller's list do not affect
	 * matching.
	 */
	private final List<IToken> tokens = new ArrayList<>();

	XMLPatternMatcher(String variable, List<IToken> tokens) {
		super();
		this.variable = variable;
		this.tokens.addAll(tokens);
	}

	/** Returns <code>true</code> if any of the patterns present matches the token stream current set for this pattern
	 * matcher */
	boolean hasMatch() {
		// With no patterns there is nothing to form an alternative from, so an empty matcher
		// reports no match instead of building an empty alternative.
		if (patterns.isEmpty()) {
			return false;
		}
		// Any single pattern matching at any position in the token stream is enough for a match.
		return new TokenPattern().alternative(patterns.toArray()).matchesAnywhere(tokens);
	}

	/** Adds a pattern for a {@code setFeature(String, boolean)} call if it matches the supplied URI */
	public void addFeaturePattern(String feature, boolean value) {
		// Matching is on the raw token text, so a string literal token includes its quotes; for
		// example, feature abc must be compared as "abc".
		String featureText = StringUtils.surroundWithDoubleQuotes(feature);
		patterns.addAll(createStringBooleanPattern("setFeature", featureText, value));
	}

	/** Adds a pattern for a {@code setFeature(String, boolean)} call if it matches the supplied constant */
	public void addFeaturePattern(String type, String attribute, boolean value) {
		patterns.addAll(createStringConstantBooleanPattern("setFeature", type, attribute, value));
	}

	/** Adds a pattern for {@code DocumentBuilderFactory#setXIncludeAware(boolean)} or
	 * {@code SAXParserFactory#setXIncludeAware(boolean)} */
	public void addXIncludeAwarePattern() {

		// Only enabling calls are matched, as the literal true or as Boolean.TRUE, both derived
		// from this one text.
		String valueText = "true";
		TokenPattern pattern = new TokenPattern().sequence( //

				ETokenType.IDENTIFIER.and(hasText(variable)), //
				ETokenType.DOT, //
				ETokenType.IDENTIFIER.and(hasText("setXIncludeAware")), //
				ETokenType.LPAREN, //
				ETokenType.BOOLEAN_LITERAL.and(hasText(valueText)) //
		);
		patterns.add(pattern);

		// Second form of the call, with the argument written as Boolean.TRUE; the upper-cased
		// value text gives the field name.
		TokenPattern pattern2 = new TokenPattern().sequence( //

				ETokenType.IDENTIFIER.and(hasText(variable)), //
				ETokenType.DOT, //
				ETokenType.IDENTIFIER.and(hasText("setXIncludeAware")), //
				ETokenType.LPAREN, //
				// identifier
				ETokenType.IDENTIFIER.and(hasText("Boolean")), //
				ETokenType.DOT, //
				ETokenType.IDENTIFIER.and(hasText(valueText.toUpperCase(Locale.ROOT))) //
		);
		patterns.add(pattern2);
	}

	/** Adds a pattern for a {@code setProperty(String, boolean)} call if it matches the supplied URI */
	public void addPropertyPattern(String property, boolean value) {
		String propertyValue = StringUtils.surroundWithDoubleQuotes(property);
		patterns.addAll(createStringBooleanPattern("setProperty", propertyValue, value));
	}

	/** Adds a pattern for a {@code setProperty(String, boolean)} call if it matches the supplied constant */
	public void addPropertyPattern(String type, String attribute, boolean value) {
		patterns.addAll(createStringConstantBooleanPattern("setProperty", type, attribute, value));
	}

	/** Adds a pattern for a {@code setValidating(true)} call */
	public void addValidatingPattern() {
		// As with XInclude, only setValidating(true) and setValidating(Boolean.TRUE) are matched;
		// a false argument adds no match.
		String valueText = "true";
		TokenPattern pattern = new TokenPattern().sequence( //
				ETokenType.IDENTIFIER.and(hasText(variable)), //
				ETokenType.DOT, //
				ETokenType.IDENTIFIER.and(hasText("setValidating")), //
				ETokenType.LPAREN, //
				ETokenType.BOOLEAN_LITERAL.and(hasText(valueText)) //
		);
		patterns.add(pattern);

		// Matches setValidating(Boolean.TRUE); the field name comes from upper-casing "true" with
		// Locale.ROOT so the result does not depend on the default locale.
		TokenPattern pattern2 = new TokenPattern().sequence( //
				ETokenType.IDENTIFIER.and(hasText(variable)), //
				ETokenType.DOT, //
				ETokenType.IDENTIFIER.and(hasText("setValidating")), //
				ETokenType.LPAREN, //
				// identifier
				ETokenType.IDENTIFIER.and(hasText("Boolean")), //
				ETokenType.DOT, //
				ETokenType.IDENTIFIER.and(hasText(valueText.toUpperCase(Locale.ROOT))) //
		);
		patterns.add(pattern2);
	}

	/** Adds a pattern for a {@code setAttribute(String, String)} call with the value "all" if it matches the supplied
	 * attribute or constant */
	public void addAttributePattern(String attribute, String type, String field) {
		String attributeValue = StringUtils.surroundWithDoubleQuotes(attribute);
		// The second argument must be the string literal "all", quotes included, in both forms
		// below.
		String constantValue = StringUtils.surroundWithDoubleQuotes("all");
		TokenPattern pattern = new TokenPattern().sequence( //
				ETokenType.IDENTIFIER.and(hasText(variable)), //
				ETokenType.DOT, //
				ETokenType.IDENTIFIER.and(hasText("setAttribute")), //
				ETokenType.LPAREN, //
				ETokenType.STRING_LITERAL.and(hasText(attributeValue)), //
				ETokenType.COMMA, //
				ETokenType.STRING_LITERAL.and(hasText(constantValue)) //
		);
		patterns.add(pattern);

		// Same call with the attribute name given as a constant written as type.field instead of a
		// literal.
		TokenPattern constantPattern = new TokenPattern().sequence( //
				ETokenType.IDENTIFIER.and(hasText(variable)), //
				ETokenType.DOT, //
				ETokenType.IDENTIFIER.and(hasText("setAttribute")), //
				ETokenType.LPAREN, //
				// identifier
				ETokenType.IDENTIFIER.and(hasText(type)), //
				ETokenType.DOT, //
				ETokenType.IDENTIFIER.and(hasText(field)), //
				ETokenType.COMMA, //
				ETokenType.STRING_LITERAL.and(hasText(constantValue)) //
		);
		patterns.add(constantPattern);
	}

	/**
	 * Creates a pattern that matches a simple use of a method of the shape {@code x.method("string literal", boolean)}
	 * or {@code x.method("string literal", Boolean.TRUE)}.
	 */
	private List<TokenPattern> createStringBooleanPattern(String methodName, String stringValue, boolean value) {
		// Boolean.toString gives "true" or "false"; upper-cased this gives TRUE or FALSE for the
		// Boolean constant form.
		String valueText = Boolean.toString(value);
		TokenPattern pattern1 = new TokenPattern().sequence( //
				ETokenType.IDENTIFIER.and(hasText(variable)), //
				ETokenType.DOT, //
				ETokenType.IDENTIFIER.and(hasText(methodName)), //
				ETokenType.LPAREN, //
				ETokenType.STRING_LITERAL.and(hasText(stringValue)), //
				ETokenType.COMMA, //
				ETokenType.BOOLEAN_LITERAL.and(hasText(valueText)) //
		);

		TokenPattern pattern2 = new TokenPattern().sequence( //
				ETokenType.IDENTIFIER.and(hasText(variable)), //
				ETokenType.DOT, //
				ETokenType.IDENTIFIER.and(hasText(methodName)), //
				ETokenType.LPAREN, //
				ETokenType.STRING_LITERAL.and(hasText(stringValue)), //
				ETokenType.COMMA, //
				// identifier
				ETokenType.IDENTIFIER.and(hasText("Boolean")), //
				ETokenType.DOT, //
				ETokenType.IDENTIFIER.and(hasText(valueText.toUpperCase(Locale.ROOT))) //
		);
		// Both shapes are returned so the literal and the Boolean constant form of the same call
		// are each recognized.
		return List.of(pattern1, pattern2);
	}

	/**
	 * Creates a pattern that matches a simple use of a method of the shape {@code x.method(constant, boolean)} or
	 * {@code x.method(constant, Boolean.TRUE)}.
	 */
	private List<TokenPattern> createStringConstantBooleanPattern(String methodName, String type, String attribute,
			boolean value) {
		String valueText = Boolean.toString(value);
		TokenPattern pattern = new TokenPattern().sequence( //
				ETokenType.IDENTIFIER.and(hasText(variable)), //
				ETokenType.DOT, //
				ETokenType.IDENTIFIER.and(hasText(methodName)), //
				ETokenType.LPAREN, //
				// identifier
				ETokenType.IDENTIFIER.and(hasText(type)), //
				ETokenType.DOT, //
				ETokenType.IDENTIFIER.and(hasText(attribute)), //
				ETokenType.COMMA, //
				ETokenType.BOOLEAN_LITERAL.and(hasText(valueText)) //
		);

		// Matches only when the Boolean constant is written qualified as Boolean.TRUE or
		// Boolean.FALSE, not as a statically imported TRUE or FALSE.
		TokenPattern pattern2 = new TokenPattern().sequence( //
				ETokenType.IDENTIFIER.and(hasText(variable)), //
				ETokenType.DOT, //
				ETokenType.IDENTIFIER.and(hasText(methodName)), //
				ETokenType.LPAREN, //
				// identifier
				ETokenType.IDENTIFIER.and(hasText(type)), //
				ETokenType.DOT, //
				ETokenType.IDENTIFIER.and(hasText(attribute)), //
				ETokenType.COMMA, //
				// identifier
				ETokenType.IDENTIFIER.and(hasText("Boolean")), //
				ETokenType.DOT, //
				ETokenType.IDENTIFIER.and(hasText(valueText.toUpperCase(Locale.ROOT))) //
		);
		return List.of(pattern, pattern2);
	}

}
