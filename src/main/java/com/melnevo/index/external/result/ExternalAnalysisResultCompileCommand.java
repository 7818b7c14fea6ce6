/*
 * Wraps one compilation command as an external analysis result that stores it and returns it as
 * given.
 */
package com.melnevo.index.external.result;

import com.melnevo.index.resource.CompilationCommand;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Holds the scan result for compile commands.
 */
@IndexValueClass(containedInBackup = true)
public final class ExternalAnalysisResultCompileCommand extends ExternalAnalysisResult<CompilationCommand> {
	private static final long serialVersionUID = 1L;

	/**
	 * Same reference that was handed to the constructor; it is neither copied nor sorted.
	 */
	private final CompilationCommand command;

	public ExternalAnalysisResultCompileCommand(CompilationCommand command) {
		this.command = command;
	}

	@Override
	public CompilationCommand getData() {
		return command;
	}
}
