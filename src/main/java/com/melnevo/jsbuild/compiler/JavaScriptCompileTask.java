package com.melnevo.jsbuild.compiler;

import com.melnevo.jsbuild.EJavaScriptBuildMode;
import com.melnevo.jsbuild.JsBuildException;
import com.melnevo.jsbuild.PreCompiledJavaScriptsStore;
import com.melnevo.jsbuild.module.JavaScriptCompilation;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Task to compile a single JavaScript compilation. Performs checks whether compilation may be skipped.
 */
public class JavaScriptCompileTask implements Callable<PreCompiledJavaScript> {
	private final JavaScriptCompilation compilation;
	private final ClosureCompilerConfigurationBase compilerConfiguration;
	private final EJavaScriptBuildMode buildMode;
	private final PreCompiledJavaScriptsStore preCompiledJavaScriptsCache;
	private final CompilationFileSet compilationFileSet;

	/**
	 * Constructor.
	 *
	 * @param compilation          the compilation to be executed
	 * @param options              options for the compilation
	 * @param buildMode            the build mode used for the compilation
	 * @param preCompiledFileCache cache for pre-compiled scripts
	 * @param compilationFileSet   the files to compile
	 */
	public JavaScriptCompileTask(JavaScriptCompilation compilation, ClosureCompilerConfigurationBase options,
			EJavaScriptBuildMode buildMode, PreCompiledJavaScriptsStore preCompiledFileCache,
			CompilationFileSet compilationFileSet) {
		this.compilation = compilation;
		this.compilerConfiguration = options;
		this.buildMode = buildMode;
		this.preCompiledJavaScriptsCache = preCompiledFileCache;
		this.compilationFileSet = compilationFileSet;
	}

	@Override
	public PreCompiledJavaScript call() throws JsBuildException {
		try {
			return performCompileIfNecessary();
		} catch (IOException e) {
			throw new JsBuildException(e);
		}
	}

	/**
	 * Performs the compilation if necessary (source files have changed).
	 */
	private PreCompiledJavaScript performCompileIfNecessary() throws IOException {
		// The timer starts here, so the logged duration includes the cache lookup and checksum
		// calculation.
		TimingCompileLogger logger = new TimingCompileLogger(compilation.getScriptName());
		logger.log("Attempting to load pre-compiled JavaScript for source files hash.");

		PreCompiledJavaScript storedPreCompiledJavascript = preCompiledJavaScriptsCache.getStoredScript(
				compilation.getScriptName());

		// The checksum covers the compiler configuration as well as the files, so changing options
		// also forces a recompile.
		String checksumSourceFiles = compilationFileSet.getChecksum(compilerConfiguration);
		// A missing cache entry or a differing checksum triggers a recompile; otherwise the stored
		// script is returned unchanged.
		if (storedPreCompiledJavascript == null || !checksumSourceFiles
				.equals(storedPreCompiledJavascript.getChecksum())) {
			logger.log("Changes detected. Performing JavaScript compilation in mode " + buildMode + ".");
			storedPreCompiledJavascript = performCompile(this.compilationFileSet, checksumSourceFiles, logger);
			// Only reached if compilation succeeded, because a failed compile throws before this
			// point.
			preCompiledJavaScriptsCache.storeScript(compilation.getScriptName(), storedPreCompiledJavascript, buildMode);
		} else {
			logger.log("No changes occurred. Skipping compilation.");
		}

		return storedPreCompiledJavascript;
	}

	/**
	 * Calls Closure-Compiler using {@link JavaScriptClosureCompiler} and wraps the result in {@link
	 * PreCompiledJavaScript}
	 */
	private PreCompiledJavaScript performCompile(CompilationFileSet files, String checksumSourceFiles,
			TimingCompileLogger logger) throws JsBuildException {
		CompiledJavaScriptFileWithSourceMap fileWithSourceMap = JavaScriptClosureCompiler.compile(compilation, files,
				compilerConfiguration, logger);
		// Size uses the platform default charset and integer division, so 2047 bytes is logged as
		// 1 kB.
		int compiledScriptSize = fileWithSourceMap.getScript().getBytes().length / 1024;
		logger.log("Closure compilation produced script of size " + compiledScriptSize + " kB.");
		return new PreCompiledJavaScript(fileWithSourceMap.getScript(), fileWithSourceMap.getSourceMap(),
				checksumSourceFiles, compilation.getScriptName(), compiledScriptSize, logger.getCompileDurationInSeconds());
	}
}
