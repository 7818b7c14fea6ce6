package org.solmerio.engine.core.pattern;

import java.util.List;
import java.util.regex.Pattern;

/** Include/exclude support with regular expressions. */
public class IncludeExcludeRegexSupport extends IncludeExcludePatternSupportBase {

	private static final long serialVersionUID = 1L;

	/** Creates the support without patterns (including everything). */
	public IncludeExcludeRegexSupport() {
		this(List.of(), List.of());
	}

	/** Constructor. */
	public IncludeExcludeRegexSupport(List<String> includePatterns, List<String> excludePatterns) {
		super(includePatterns, excludePatterns);
	}

	@Override
	protected Pattern compile(String pattern) {
		return Pattern.compile(pattern);
	}
}
