package com.melnevo.index.architecture.scope;

import java.util.Objects;
import java.util.regex.Pattern;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A constraint of an architecture independent of its components: types (or files) matching the source pattern must
 * not depend on types matching the target pattern.
 */
public class Constraint {

	/** The pattern of the depending types. */
	@JsonProperty("sourcePattern")
	private final String sourcePattern;

	/** The pattern of the types that must not be depended on. */
	@JsonProperty("targetPattern")
	private final String targetPattern;

	/** The compiled source pattern. */
	private final Pattern compiledSourcePattern;

	/** The compiled target pattern. */
	private final Pattern compiledTargetPattern;

	/** The number of dependencies violating the constraint, as found by the assessment. */
	private int violatingDependenciesCount;

	/** Constructor. */
	@JsonCreator
	public Constraint(@JsonProperty("sourcePattern") String sourcePattern,
			@JsonProperty("targetPattern") String targetPattern) {
		this.sourcePattern = sourcePattern;
		this.targetPattern = targetPattern;
		this.compiledSourcePattern = Pattern.compile(sourcePattern);
		this.compiledTargetPattern = Pattern.compile(targetPattern);
	}

	/** Returns the pattern of the depending types. */
	public String getSourcePattern() {
		return sourcePattern;
	}

	/** Returns the pattern of the types that must not be depended on. */
	public String getTargetPattern() {
		return targetPattern;
	}

	/** Returns whether the dependency between the types violates the constraint. */
	public boolean isViolatedBy(String fromType, String toType) {
		return compiledSourcePattern.matcher(fromType).matches() && compiledTargetPattern.matcher(toType).matches();
	}

	/** Returns the number of violating dependencies found by the assessment. */
	public int getViolatingDependenciesCount() {
		return violatingDependenciesCount;
	}

	/** Sets the number of violating dependencies found by the assessment. */
	public void setViolatingDependenciesCount(int violatingDependenciesCount) {
		this.violatingDependenciesCount = violatingDependenciesCount;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Constraint constraint && constraint.sourcePattern.equals(sourcePattern)
				&& constraint.targetPattern.equals(targetPattern);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sourcePattern, targetPattern);
	}
}
