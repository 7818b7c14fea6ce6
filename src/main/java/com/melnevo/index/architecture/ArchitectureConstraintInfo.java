package com.melnevo.index.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Wrapper class to communicate the number of violations in the Architecture Editor.
 */
@IndexValueClass
public class ArchitectureConstraintInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	@JsonProperty
	private final String sourcePattern;
	@JsonProperty
	private final String targetPattern;
	@JsonProperty
	private final int violatingDependenciesCount;

	/**
	 * Both patterns are required; the violation count is taken as given with no range check.
	 */
	@JsonCreator
	public ArchitectureConstraintInfo(@JsonProperty String sourcePattern, @JsonProperty String targetPattern,
			@JsonProperty int violatingDependenciesCount) {
		CCSMAssert.isNotNull(sourcePattern);
		CCSMAssert.isNotNull(targetPattern);

		this.sourcePattern = sourcePattern;
		this.targetPattern = targetPattern;
		this.violatingDependenciesCount = violatingDependenciesCount;
	}
	
	/**
	 * @return the number of violations of this {@link ArchitectureConstraintInfo}. In case of a constraint of the form
	 * {@code A must not access B}, these are all individual accesses from A to B.
	 */
	public int getViolatingDependenciesCount() {
		return violatingDependenciesCount;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ArchitectureConstraintInfo that = (ArchitectureConstraintInfo) o;
		// Two constraints are equal when their patterns match, whatever their violation counts, so
		// a set keeps only one count per source and target pair.
		return Objects.equals(sourcePattern, that.sourcePattern) && Objects.equals(targetPattern, that.targetPattern);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sourcePattern, targetPattern);
	}
}
