/*
 * Carries an external process step info under a uniform path and turns it into a process step
 * analysis result. The info object is kept as given and returned unchanged by getData. Equality
 * and hashing combine it with the base type's fields.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.external.ExternalProcessStepInfo;
import com.melnevo.index.external.result.ExternalAnalysisResultProcessStepInfo;

import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Contains data related to the input format used in
 * {@link ExternalAnalysisImportInfoProcessStepInfo}.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoProcessStepInfo
		extends ExternalAnalysisImportInfo<ExternalProcessStepInfo> {
	private static final long serialVersionUID = 1;

	@JsonProperty
	private final ExternalProcessStepInfo processInfo;

	/**
	 * Jackson builds instances through this constructor from the uniformPath and processInfo
	 * properties; the info is stored by reference, with no copy.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoProcessStepInfo(@JsonProperty String uniformPath,
			@JsonProperty ExternalProcessStepInfo processInfo) {
		super(uniformPath);
		this.processInfo = processInfo;
	}

	@Override
	public ExternalProcessStepInfo getData() {
		return processInfo;
	}

	@Override
	public ExternalAnalysisResultProcessStepInfo createAnalysisResult() {
		return new ExternalAnalysisResultProcessStepInfo(processInfo);
	}

	@Override
	public String toString() {
		// The string is built by reflection over this object's fields, so any field added to the
		// class appears without edits here.
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.PROCESS_STEP_INFO;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		return o instanceof ExternalAnalysisImportInfoProcessStepInfo that &&
				super.equals(that)
				&& Objects.equals(processInfo, that.processInfo);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), processInfo);
	}
}
