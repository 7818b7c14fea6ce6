/*
 * Holds one imported execution unit for a uniform path and turns it directly into an
 * execution-unit result. It implements neither adjustable interface, so the base adjusted path
 * skips both content and line-count checks and simply calls createAnalysisResult.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultExecutionUnit;

import java.util.Objects;

import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Import info regarding a single execution unit. */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoExecutionUnit extends ExternalAnalysisImportInfo<ExecutionUnit> {

	private static final long serialVersionUID = 1L;

	/** The imported execution unit. */
	@JsonProperty
	private final ExecutionUnit executionUnit;

	/**
	 * Jackson creator. The uniform path must be non-null, which the parent constructor checks
	 * before interning it.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoExecutionUnit(
			@JsonProperty String uniformPath, @JsonProperty ExecutionUnit executionUnit) {
		super(uniformPath);
		this.executionUnit = executionUnit;
	}

	@Override
	public ExecutionUnit getData() {
		return executionUnit;
	}

	@Override
	public ExternalAnalysisResultExecutionUnit createAnalysisResult() {
		return new ExternalAnalysisResultExecutionUnit(executionUnit);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.EXECUTION_UNIT;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		// Requires the exact class, matching base fields and an equal execution unit. hashCode
		// below combines the same values so the two stay consistent.
		return o instanceof ExternalAnalysisImportInfoExecutionUnit that && super.equals(that) && Objects.equals(
				this.executionUnit, that.executionUnit);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), executionUnit);
	}
}
