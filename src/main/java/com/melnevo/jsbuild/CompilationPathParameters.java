package com.melnevo.jsbuild;

import java.io.File;

import org.solmerio.lib.commons.string.StringUtils;

/** Encapsulation of file paths used for JavaScript compilation */
public class CompilationPathParameters {

	/** Path of the scripts folder within the class resources. */
	public static final String META_INF_SCRIPTS = "/META-INF/web/scripts";

	/**
	 * Destination folder relative to UI root directory where the compiler will output it's files. Includes the
	 * {@link CompilationPathParameters#META_INF_SCRIPTS} subfolder.
	 */
	private static final String JAVASCRIPT_DIRECTORY_NAME = "class-resources" + META_INF_SCRIPTS;

	/**
	 * Folder relative to UI root directory where the compiler reports are written. Contains the compiled script
	 * sizes (.json files).
	 */
	private static final String REPORTS_DIR = "build/reports/closure-compiler";

	/** Source folder of the JavaScript files relative to the UI root directory. */
	private static final String JAVASCRIPT_SOURCES_FOLDER_NAME = "src-js";

	/** JavaScript files generated from Java typedefs should be placed in this directory */
	private static final String GENERATED_TYPEDEFS_DIR = "generated-src-js/typedefs";

	/** Source folder of the google closure library. */
	private static final String GOOGLE_CLOSURE_LIBRARY_FOLDER = "node_modules/google-closure-library";

	/** Soy utils directory */
	private static final String SOY_UTILS_DIR = "resources/third_party";

	/** Root directory of the UI module. */
	private final File uiRootDir;

	/**
	 * Every getter resolves its folder against this root, so a relative root makes all returned
	 * files relative to the process working directory.
	 */
	public CompilationPathParameters(File uiRootDir) {
		this.uiRootDir = uiRootDir;
	}

	/** Returns the root file for this UI module. */
	public File getUiRootDir() {
		return uiRootDir;
	}

	/** Returns the source folder for the JavaScript files */
	public File getSourceFolder() {
		return new File(uiRootDir, JAVASCRIPT_SOURCES_FOLDER_NAME);
	}

	/** Returns the the output folder for the optimized JavaScript files. */
	public File getOutputFolder() {
		// The output folder lies under "class-resources", so compiled scripts end up below
		// META_INF_SCRIPTS inside the class resources.
		return new File(uiRootDir, JAVASCRIPT_DIRECTORY_NAME);
	}

	/** Returns the the folder that contains generated JavaScript files. */
	public File getGeneratedTypedefsFolder() {
		return new File(uiRootDir, GENERATED_TYPEDEFS_DIR);
	}

	/** Returns the folder where soy utility functions can be found */
	public File getSoyUtilsDir() {
		return new File(uiRootDir, SOY_UTILS_DIR);
	}

	/** Returns the source folder for the built-in Closure library */
	public File getClosureLibraryFolder() {
		return new File(uiRootDir, GOOGLE_CLOSURE_LIBRARY_FOLDER);
	}

	/** Returns the report folder for the Closure Compiler */
	public File getReportFolder() {
		// Returned without creating it; the compiling manager creates it and checks it is writable
		// before each compile configuration is built.
		return new File(uiRootDir, REPORTS_DIR);
	}

	/** Returns whether the given script file name is a known source location */
	public static boolean isKnownSourceLocation(String scriptFileName) {
		// Matching is a plain string prefix check on the relative name, so "src-js-old/x.js" also
		// matches "src-js"; callers that resolve paths must normalize first, as resolveSourceFile
		// does.
		return StringUtils.startsWithOneOf(scriptFileName, new String[] { JAVASCRIPT_SOURCES_FOLDER_NAME,
				GENERATED_TYPEDEFS_DIR, SOY_UTILS_DIR, GOOGLE_CLOSURE_LIBRARY_FOLDER });
	}
}
