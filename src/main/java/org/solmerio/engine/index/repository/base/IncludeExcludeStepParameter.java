package org.solmerio.engine.index.repository.base;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.solmerio.engine.index.core.annotations.StepParameter;

/**
 * Wraps optional include and exclude patterns as {@link StepParameter}s, so that
 * they can be injected into a connector with a name prefix. The patterns are
 * compiled lazily with the given compile function on first access.
 */
public class IncludeExcludeStepParameter<T> {

	public static final String INCLUDE_PATTERN_PARAMETER = "include-pattern";
	public static final String EXCLUDE_PATTERN_PARAMETER = "exclude-pattern";

	/**
	 * Stays empty when the parameter is not configured.
	 */
	@StepParameter(value = INCLUDE_PATTERN_PARAMETER, optional = true)
	private final List<String> includePatterns = new ArrayList<>();

	@StepParameter(value = EXCLUDE_PATTERN_PARAMETER, optional = true)
	private final List<String> excludePatterns = new ArrayList<>();

	/**
	 * Null until the first get(). The result is then cached, so later changes to the pattern lists
	 * have no effect.
	 */
	private T compiledPatterns;

	private final BiFunction<List<String>, List<String>, T> compileFunction;

	public IncludeExcludeStepParameter(BiFunction<List<String>, List<String>, T> compileFunction) {
		this.compileFunction = compileFunction;
	}

	/** Adds the given include and exclude patterns. */
	public void addPatterns(List<String> includePatterns, List<String> excludePatterns) {
		this.includePatterns.addAll(includePatterns);
		this.excludePatterns.addAll(excludePatterns);
		// the compiled patterns no longer match the lists
		compiledPatterns = null;
	}

	/** Whether neither include nor exclude patterns are given. */
	public boolean isEmpty() {
		return includePatterns.isEmpty() && excludePatterns.isEmpty();
	}

	public T get() {
		if (compiledPatterns == null) {
			compiledPatterns = compileFunction.apply(includePatterns, excludePatterns);
		}
		return compiledPatterns;
	}

}
