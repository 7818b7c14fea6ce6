/*
 * Holds one TestExecution for a uniform path, which the superclass keeps, plus whether the entry
 * came from a partial report. createAnalysisResult hands both values to the result,
 * getImportInfoType tags the entry TEST_EXECUTION, and equality and hashing join the superclass
 * state with both fields.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.external.result.ExternalAnalysisResultTestExecution;

import java.util.Objects;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * See {@link ExternalAnalysisImportInfoLineCoverage}.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoTestExecution extends ExternalAnalysisImportInfo<TestExecution> {

	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final TestExecution testExecution;

	@JsonProperty
	private final boolean partOfPartialReport;

	@JsonCreator
	public ExternalAnalysisImportInfoTestExecution(@JsonProperty String uniformPath,
			@JsonProperty TestExecution testExecution, @JsonProperty boolean partOfPartialReport) {
		super(uniformPath);
		this.testExecution = testExecution;
		this.partOfPartialReport = partOfPartialReport;
	}

	@Override
	public TestExecution getData() {
		return testExecution;
	}

	@Override
	public ExternalAnalysisResultTestExecution createAnalysisResult() {
		// Forwards the flag so the result still knows whether it came from a partial report.
		return new ExternalAnalysisResultTestExecution(testExecution, partOfPartialReport);
	}

	@Override
	public boolean isPartOfPartialReport() {
		return partOfPartialReport;
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.TEST_EXECUTION;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		// The class is final, so the pattern matches only this exact type; super.equals compares
		// the inherited state before the two own fields are checked.
		return o instanceof ExternalAnalysisImportInfoTestExecution that && (super.equals(that)
				&& partOfPartialReport == that.partOfPartialReport && Objects.equals(testExecution,
				that.testExecution));
	}

	@Override
	public int hashCode() {
		// Hashes the same three parts that equals compares, so equal objects get equal hash codes.
		return Objects.hash(super.hashCode(), testExecution, partOfPartialReport);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

}
