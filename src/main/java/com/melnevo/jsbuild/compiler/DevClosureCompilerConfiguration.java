package com.melnevo.jsbuild.compiler;

import com.google.javascript.jscomp.CheckLevel;
import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.melnevo.jsbuild.CompilationPathParameters;

/**
 * Dev configuration that fits well to be used during "run in dev mode" phase of
 * compilation.
 * <ul>
 * <li>Keeps whitespace
 * <li>Emits types
 * <li>Only pretty prints
 * <li>Turns off the default warnings
 * <li>Omits "use strict"
 * </ul>
 */
public class DevClosureCompilerConfiguration extends ClosureCompilerConfigurationBase {

	/**
	 * Decides if instrumentation should be turned on or off.
	 *
	 * @see ClosureCompilerConfigurationBase#ClosureCompilerConfigurationBase(CompilationPathParameters,
	 *      boolean, CompilationLevel)
	 */
	public DevClosureCompilerConfiguration(CompilationPathParameters params, boolean instrument) {
		// WHITESPACE_ONLY does no renaming or optimization, which keeps the output readable for
		// development.
		super(params, instrument, CompilationLevel.WHITESPACE_ONLY);
	}

	@Override
	protected void initCustomCompilerOptions(CompilerOptions compilerOptions) {
		// Preserved type annotations and pretty printing keep the output close to the sources for
		// debugging.
		compilerOptions.setPreserveDetailedSourceInfo(true);
		compilerOptions.setPreserveTypeAnnotations(true);
		compilerOptions.setPrettyPrint(true);
		compilerOptions.setLineBreak(true);

		// Do not emit use strict for this compilation level
		compilerOptions.setEmitUseStrict(false);

		// Do not rewrite polyfills
		compilerOptions.setRewritePolyfills(false);

		// Do not type check
		compilerOptions.setCheckTypes(false);

		// Do not check for suspicious code (e.g. "JSC_USELESS_CODE")
		compilerOptions.setCheckSuspiciousCode(false);

		// Turn off checks of global names and global this
		compilerOptions.setCheckGlobalNamesLevel(CheckLevel.OFF);
		// These levels are set after the compilation level has applied its defaults, so they take
		// effect.
		compilerOptions.setCheckGlobalThisLevel(CheckLevel.OFF);

		// Turn off all default diagnostic groups
		setCheckLevelForAll(SimpleClosureCompilerConfiguration.getDefaultClosureCompilerDiagnosticGroups(),
				CheckLevel.OFF);
	}

}
