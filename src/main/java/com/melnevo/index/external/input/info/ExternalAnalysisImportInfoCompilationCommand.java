/*
 * Wraps one compilation command read from an external analysis file under the uniform path it
 * belongs to. Jackson builds it through the annotated constructor, and getData returns the stored
 * command. createAnalysisResult passes that same command into a compile-command result. The class
 * implements neither IContentAdjustable nor ILineAdjustable, so the base class's final
 * createAdjustedAnalysisResult skips both null checks and ends in createAnalysisResult.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultCompileCommand;
import com.melnevo.index.resource.CompilationCommand;

import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** Import which contains instructions on how to compile a specific unit. */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoCompilationCommand
		extends ExternalAnalysisImportInfo<CompilationCommand> {

	private static final long serialVersionUID = 1L;

	/** The compilation command. */
	@JsonProperty
	private final CompilationCommand command;

	/**
	 * Deserialization entry point. The parent constructor rejects a null uniform path and interns
	 * it through StringPool before the command is stored.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoCompilationCommand(
			@JsonProperty String uniformPath, @JsonProperty CompilationCommand command) {
		super(uniformPath);
		this.command = command;
	}

	@Override
	public CompilationCommand getData() {
		return command;
	}

	@Override
	public ExternalAnalysisResultCompileCommand createAnalysisResult() {
		return new ExternalAnalysisResultCompileCommand(command);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.COMPILATION_COMMAND;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		// An object is equal only to another compilation-command import whose base fields and
		// command both match. The base fields are uniform path, partition, repository ID and
		// report paths.
		return o instanceof ExternalAnalysisImportInfoCompilationCommand that && super.equals(that) && Objects.equals(this.command, that.command);
	}

	@Override
	public int hashCode() {
		// Mixes in the base hash so equal objects, which must also agree on base fields, always
		// hash alike.
		return Objects.hash(super.hashCode(), command);
	}
}
