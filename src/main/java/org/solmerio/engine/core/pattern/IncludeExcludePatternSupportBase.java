package org.solmerio.engine.core.pattern;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Decides whether strings are included: a string is included if it matches one of the include patterns (or there are
 * none) and none of the exclude patterns. Subclasses define how pattern strings are compiled.
 */
public abstract class IncludeExcludePatternSupportBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The include pattern strings. */
	private final List<String> includePatterns = new ArrayList<>();

	/** The exclude pattern strings. */
	private final List<String> excludePatterns = new ArrayList<>();

	/** The compiled include patterns. */
	private final PatternList compiledIncludePatterns = new PatternList();

	/** The compiled exclude patterns. */
	private final PatternList compiledExcludePatterns = new PatternList();

	/** Constructor. */
	protected IncludeExcludePatternSupportBase(List<String> includePatterns, List<String> excludePatterns) {
		includePatterns.forEach(this::addIncludePattern);
		excludePatterns.forEach(this::addExcludePattern);
	}

	/** Compiles a pattern string. */
	protected abstract Pattern compile(String pattern);

	/** Adds an include pattern. */
	public void addIncludePattern(String pattern) {
		includePatterns.add(pattern);
		compiledIncludePatterns.add(compile(pattern));
	}

	/** Adds an exclude pattern. */
	public void addExcludePattern(String pattern) {
		excludePatterns.add(pattern);
		compiledExcludePatterns.add(compile(pattern));
	}

	/** Returns the include pattern strings. */
	public List<String> getIncludePatterns() {
		return includePatterns;
	}

	/** Returns the exclude pattern strings. */
	public List<String> getExcludePatterns() {
		return excludePatterns;
	}

	/** Returns the compiled include patterns. */
	public PatternList getCompiledIncludePatterns() {
		return compiledIncludePatterns;
	}

	/** Returns the compiled exclude patterns. */
	public PatternList getCompiledExcludePatterns() {
		return compiledExcludePatterns;
	}

	/** Whether the string is included. */
	public boolean isIncluded(String string) {
		return (compiledIncludePatterns.isEmpty() || compiledIncludePatterns.matchesAny(string))
				&& !isExplicitlyExcluded(string);
	}

	/** Whether the string matches an exclude pattern. */
	public boolean isExplicitlyExcluded(String string) {
		return compiledExcludePatterns.matchesAny(string);
	}

	@Override
	public String toString() {
		return "includes " + includePatterns + ", excludes " + excludePatterns;
	}
}
