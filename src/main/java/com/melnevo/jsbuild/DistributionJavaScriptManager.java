package com.melnevo.jsbuild;

import com.melnevo.jsbuild.compiler.PreCompiledJavaScript;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Helper class to access the JavaScript files needed by Melnevo in the distribution mode.
 *
 * <p>
 * When running in dist mode, this component loads pre-compiled scripts from the given path in the classpath.
 * </p>
 *
 * <p>
 * This component does not support any compiler functionality.
 * </p>
 */
public class DistributionJavaScriptManager implements IJavaScriptManager {

	/** Handles store and retrieving of pre-compiled files. */
	private final PreCompiledJavaScriptsResourceStore preCompiledFileStore;

	/**
	 * Scripts are read through the given class's resources at the given path; this manager never
	 * compiles.
	 */
	public DistributionJavaScriptManager(Class<?> contextClass, String path) {
		this.preCompiledFileStore = new PreCompiledJavaScriptsResourceStore(contextClass, path);
	}

	@Override
	public String getMelnevoResourcePath(String scriptName) throws JsBuildException {
		// No developer mode or single-script mapping applies here; the name is looked up as given.
		PreCompiledJavaScript script = getPreCompiledJavaScript(scriptName);

		if (script == null) {
			throw new JsBuildException(
					"JavaScript doesn't exist: " + scriptName +
							". Please make sure to either activate developer mode or compile JavaScript manually.");
		}

		// Produces a name such as "melnevo_20876871.js", which getCompilationName turns back
		// into "melnevo".
		return scriptName + "_" + script.getChecksum() + ".js";
	}

	/** Returns the {@link PreCompiledJavaScript} for the given script name. */
	private PreCompiledJavaScript getPreCompiledJavaScript(String scriptName) {
		return preCompiledFileStore.getStoredScript(scriptName);
	}

	@Override
	public String obtainScript(String scriptFileName) {
		String scriptName = getCompilationName(scriptFileName);

		PreCompiledJavaScript compiledJavaScript = getPreCompiledJavaScript(scriptName);
		if (compiledJavaScript == null) {
			return null;
		}

		// Source map requested.
		boolean isSourceMap = scriptFileName.endsWith(".map");
		if (isSourceMap) {
			return compiledJavaScript.getSourceMap();
		}

		return compiledJavaScript.getCachedScript();
	}

	private static String getCompilationName(String scriptFileName) {
		// Every served name must carry a checksum after its last underscore; a name without one
		// fails the assertion instead of returning null.
		int hashDelimiterPosition = scriptFileName.lastIndexOf('_');
		CCSMAssert.isTrue(hashDelimiterPosition >= 0, "Invalid filename without hash code: " + scriptFileName);

		return scriptFileName.substring(0, hashDelimiterPosition);
	}

}
