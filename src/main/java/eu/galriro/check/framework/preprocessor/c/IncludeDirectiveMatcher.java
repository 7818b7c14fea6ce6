package eu.galriro.check.framework.preprocessor.c;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Matches a token against the forms of include directives: {@code #include "file"}, {@code #include <file>},
 * {@code #include_next} and {@code #import}, and gives their parts.
 */
public class IncludeDirectiveMatcher {

	/** Matches an include directive; group 1 is the included name. */
	static final Pattern INCLUDE_PATTERN = Pattern
			.compile("^#\\s*(?:include_next|include|import)\\s*[<\"]([^>\"]*)[>\"]");

	private final IToken token;

	private final Matcher matcher;

	private boolean matched;

	/** Constructor. */
	public IncludeDirectiveMatcher(IToken token) {
		this.token = token;
		this.matcher = INCLUDE_PATTERN.matcher(CPreprocessingUtils.replaceLineContinuationChars(token.getText()));
	}

	/** Returns whether the token is an include directive with a literal file name. */
	public boolean match() {
		matched = (token.getType() == ETokenType.PREPROCESSOR_INCLUDE
				|| token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE) && matcher.find();
		return matched;
	}

	/** Returns the included name as written, e.g. {@code sys/types.h}. Requires a successful {@link #match()}. */
	public String getIncludedName() {
		checkMatched();
		return matcher.group(1);
	}

	/** Returns whether the name is in angle brackets (a system include). Requires a successful match. */
	public boolean isSystemInclude() {
		checkMatched();
		return matcher.group().endsWith(">");
	}

	/** Returns whether the directive is {@code #include_next}. Requires a successful match. */
	public boolean isIncludeNext() {
		checkMatched();
		return matcher.group().substring(1).strip().startsWith("include_next");
	}

	private void checkMatched() {
		if (!matched) {
			throw new IllegalStateException("No include directive matched: " + token.getText());
		}
	}
}
