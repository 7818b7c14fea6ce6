package org.solmerio.engine.core.pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/** A list of regular expressions. */
public class PatternList extends ArrayList<Pattern> {

	private static final long serialVersionUID = 1L;

	/** Creates an empty list. */
	public PatternList() {
		super();
	}

	/** Creates the list of the patterns. */
	public PatternList(Pattern... patterns) {
		super(Arrays.asList(patterns));
	}

	/** Creates the list of the patterns. */
	public PatternList(Collection<Pattern> patterns) {
		super(patterns);
	}

	/** Whether one of the patterns matches the whole string. */
	public boolean matchesAny(String string) {
		return stream().anyMatch(pattern -> pattern.matcher(string).matches());
	}

	/** Whether one of the patterns is found somewhere in the string. */
	public boolean findsAnyIn(String string) {
		return stream().anyMatch(pattern -> pattern.matcher(string).find());
	}

	/** Returns the patterns as strings. */
	public List<String> asStringList() {
		return stream().map(Pattern::pattern).toList();
	}
}
