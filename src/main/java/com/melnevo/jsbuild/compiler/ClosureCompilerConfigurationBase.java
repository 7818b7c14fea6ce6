package com.melnevo.jsbuild.compiler;

import com.google.javascript.jscomp.CheckLevel;
import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.CompilerOptions;
import com.google.javascript.jscomp.DependencyOptions;
import com.google.javascript.jscomp.DiagnosticGroup;
import com.google.javascript.jscomp.ModuleIdentifier;
import com.google.javascript.jscomp.SourceMap;
import com.melnevo.jsbuild.CompilationPathParameters;
import com.melnevo.jsbuild.module.JavaScriptCompilation;

import java.util.Collection;
import java.util.Collections;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Base implementation for configuring the Closure JavaScript compiler.
 *
 * Configuration is based on a {@link CompilationPathParameters} instance, which defines the various source paths
 * contributing to the client module.
 *
 * Subclasses override {@link #initCustomCompilerOptions(com.google.javascript.jscomp.CompilerOptions)} to provide
 * custom options.
 */
public abstract class ClosureCompilerConfigurationBase {
	/** The compilation path parameters. */
	private final CompilationPathParameters compilationParams;

	/** Compilation level / optimization mode */
	private final CompilationLevel compilationLevel;

	private final boolean instrumentForCoverage;

	/** The internal object that stores the compiler options. */
	private final CompilerOptions compilerOptions = new CompilerOptions();

	/**
	 * Create a new instance.
	 *
	 * @param compilationParams     {@link CompilationPathParameters} instance to use (defines module structure etc).
	 * @param instrumentForCoverage If <code>true</code>, coverage instrumentation is enabled.
	 * @param compilationLevel      Defines how strict and extensive the compiler optimizes the code.
	 */
	protected ClosureCompilerConfigurationBase(CompilationPathParameters compilationParams, boolean instrumentForCoverage,
											   CompilationLevel compilationLevel) {
		this.compilationParams = compilationParams;
		this.instrumentForCoverage = instrumentForCoverage;
		this.compilationLevel = compilationLevel;

		// Level defaults go first so the explicit settings below and the subclass hook can
		// override them.
		compilationLevel.setOptionsForCompilationLevel(compilerOptions);
		compilerOptions.setStrictModeInput(true);

		// Disable exporting of test functions.
		compilerOptions.setExportTestFunctions(false);

		setInstrumentationAndSourceMappingOptions();

		// Called from the constructor, so subclass overrides run before the subclass's own fields
		// are initialized and must not rely on them.
		initCustomCompilerOptions(compilerOptions);
	}

	/** Subclasses override to provide a custom option set. */
	protected abstract void initCustomCompilerOptions(CompilerOptions options);

	/** Returns the {@link CompilationPathParameters} instance used. */
	public CompilationPathParameters getCompilationParams() {
		return compilationParams;
	}

	/**
	 * Determines the compiler options for the given compilation task based on the Closure dependency information of that
	 * task.
	 *
	 * @param compilation
	 * 		compilation to determine options for.
	 * @return the options to use.
	 */
	public CompilerOptions determineOptions(JavaScriptCompilation compilation) {
		// Each call replaces the dependency options on the one shared CompilerOptions object, so
		// the returned options belong to the last compilation only and are not safe to use for two
		// compilations at once.
		DependencyOptions dependencyOptions = DependencyOptions.pruneForEntryPoints(
				CollectionUtils.map(compilation.getEntryPoints(), ModuleIdentifier::forClosure));
		compilerOptions.setDependencyOptions(dependencyOptions);
		return compilerOptions;
	}

	/**
	 * Enables source maps and sets the coverage instrumentation option.
	 */
	private void setInstrumentationAndSourceMappingOptions() {
		compilerOptions.setSourceMapDetailLevel(SourceMap.DetailLevel.ALL);
		compilerOptions.setSourceMapFormat(SourceMap.Format.V3);

		// Closure Compiler will replace '%outname%' with the file that is compiled
		compilerOptions.setSourceMapOutputPath("%outname%");

		// Map the 'com/melnevo/ui/' prefix to the corresponding path in the source folder.
		String sourceFolder = FileSystemUtils.normalizeSeparators(compilationParams.getSourceFolder().getPath());
		// Source map entries under "com/melnevo/ui/" are rewritten to the absolute source
		// folder, e.g. "/src/com/melnevo/ui/"; separators are normalized to '/' so the prefix
		// matches on Windows too.
		compilerOptions.setSourceMapLocationMappings(Collections.singletonList(
				new SourceMap.PrefixLocationMapping("com/melnevo/ui/",
						sourceFolder + "/com/melnevo/ui/")));

		compilerOptions.setInstrumentForCoverage(instrumentForCoverage);
	}

	/**
	 * @return true when coverage instrumentation is enabled for this configuration.
	 */
	public boolean isInstrumentationEnabled() {
		return instrumentForCoverage;
	}

	/** Helper to change the warning level of all given diagnostic groups. */
	protected void setCheckLevelForAll(Collection<DiagnosticGroup> groups, CheckLevel checkLevel) {
		groups.forEach(diagnosticGroup -> compilerOptions.setWarningLevel(diagnosticGroup, checkLevel));
	}

	@Override
	public String toString() {
		// We remove instance-specific hashes from the compiler options string, as they would otherwise change the
		// checksum derived from this string on every run.
		String normalizedCompilerOptions = compilerOptions.toString().replaceAll("@[0-9a-z]+", "");

		// The compiler release is included so upgrading Closure changes the checksum and
		// invalidates stored output.
		return com.google.javascript.jscomp.Compiler.getReleaseVersion() + ' ' + compilationLevel.toString() + ' '
				+ normalizedCompilerOptions;
	}
}
