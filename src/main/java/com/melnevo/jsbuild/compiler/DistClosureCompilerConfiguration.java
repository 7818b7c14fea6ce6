package com.melnevo.jsbuild.compiler;

import com.google.javascript.jscomp.CheckLevel;
import com.melnevo.jsbuild.CompilationPathParameters;

/**
 * This configuration is similar to the {@link FastDistClosureCompilerConfiguration} but
 * reports the warning groups checked by the compiler at warning level.
 */
public class DistClosureCompilerConfiguration extends FastDistClosureCompilerConfiguration {

	/**
	 * Differs from its parent only by reporting the default warning groups at WARNING level.
	 */
	public DistClosureCompilerConfiguration(CompilationPathParameters params, boolean instrument) {
		super(params, instrument);
	}

	@Override
	protected CheckLevel getWarningGroupsLevel() {
		// Used by the parent configuration as the level for its default diagnostic groups.
		return CheckLevel.WARNING;
	}

}
