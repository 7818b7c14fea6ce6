package eu.galriro.check.framework.preprocessor.c;

import java.util.ArrayList;
import java.util.List;

import eu.galriro.check.framework.scanner.IToken;

/**
 * An include directive of a C-like file.
 *
 * @param includedFilePath
 *            the included name as written.
 * @param isSystemInclude
 *            whether the name is in angle brackets.
 * @param isIncludeNext
 *            whether the directive is {@code #include_next}.
 */
public record IncludeDirective(String includedFilePath, boolean isSystemInclude, boolean isIncludeNext) {

	/** Returns the include directives among the tokens, in order. */
	public static List<IncludeDirective> createFromTokens(List<IToken> tokens) {
		List<IncludeDirective> result = new ArrayList<>();
		for (IToken token : tokens) {
			IncludeDirectiveMatcher matcher = new IncludeDirectiveMatcher(token);
			if (matcher.match()) {
				result.add(new IncludeDirective(matcher.getIncludedName(), matcher.isSystemInclude(),
						matcher.isIncludeNext()));
			}
		}
		return result;
	}

	/** Returns the included name as written. */
	public String getIncludedFilePath() {
		return includedFilePath;
	}

	/** Returns the same directive as a plain {@code #include}. */
	public IncludeDirective createCopyIgnoringIncludeNext() {
		return new IncludeDirective(includedFilePath, isSystemInclude, false);
	}
}
