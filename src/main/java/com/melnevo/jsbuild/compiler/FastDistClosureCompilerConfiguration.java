/*
 * Sets up a configuration that starts from ADVANCED_OPTIMIZATIONS and then loosens it: only local
 * variables are renamed, properties keep their names and unused class properties are kept.
 */
package com.melnevo.jsbuild.compiler;

import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.PropertyRenamingPolicy;
import com.google.javascript.jscomp.VariableRenamingPolicy;
import com.melnevo.jsbuild.CompilationPathParameters;

/**
 * Defines a client module optimized for a production distribution, but faster to compile.
 */
public class FastDistClosureCompilerConfiguration extends SimpleClosureCompilerConfiguration {

	/** Constructor. */
	public FastDistClosureCompilerConfiguration(CompilationPathParameters params, boolean instrument) {
		super(params, instrument, CompilationLevel.ADVANCED_OPTIMIZATIONS);
	}

	@Override
	protected void initCustomCompilerOptions(CompilerOptions compilerOptions) {
		compilerOptions.setRenamingPolicy(VariableRenamingPolicy.LOCAL, PropertyRenamingPolicy.OFF);
		compilerOptions.setRemoveUnusedClassProperties(false);

		// This runs after the two settings above, so any option the superclass sets as well ends
		// up with the superclass value.
		super.initCustomCompilerOptions(compilerOptions);
	}

}
