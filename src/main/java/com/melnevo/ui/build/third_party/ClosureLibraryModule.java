/*
 * Registers JavaScript library files for the build. createJavaScriptFiles first adds every .js
 * file found recursively under the configured Closure library folder, then the three soy utility
 * files from the soy utils directory. Both folders come from the JavaScript manager's compile path
 * parameters, and each file is added as a CODE_LIBRARY entry through addClosureJavaScript.
 */
package com.melnevo.ui.build.third_party;

import com.melnevo.jsbuild.JsBuildException;
import com.melnevo.jsbuild.module.EJavaScriptFileType;
import com.melnevo.jsbuild.module.JavaScriptModuleBase;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Module containing the Closure library. */
public class ClosureLibraryModule extends JavaScriptModuleBase {

	/** Required soy utils files */
	private static final List<String> CLOSURE_TEMPLATES_LIBRARY_DEPENDENCY_FILE_NAMES = Arrays
			.asList("soyutils_usegoog.js", "soyutils_map.js", "checks.js");

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws JsBuildException {
		loadClosureLibrary();
		for (String dependencyFilename : CLOSURE_TEMPLATES_LIBRARY_DEPENDENCY_FILE_NAMES) {
			addSoyLibrary(dependencyFilename);
		}
	}

	/** Adds a soy js library file */
	private void addSoyLibrary(String soyUtilsName) throws JsBuildException {
		// Names are resolved against the soy utils directory, not the Closure library folder, and
		// nothing here checks that the file exists.
		File thirdPartyDir = getJavaScriptManager().getCompilePathParameters().getSoyUtilsDir();

		File soyUtilsFile = new File(thirdPartyDir, soyUtilsName);
		addClosureJavaScript(EJavaScriptFileType.CODE_LIBRARY, soyUtilsFile);
	}

	/** Loads the Closure Library. */
	private void loadClosureLibrary() throws JsBuildException {

		File closureLibraryFolder = getJavaScriptManager().getCompilePathParameters().getClosureLibraryFolder();

		// Files in all subfolders are included, but only those with the js extension; an empty
		// folder adds nothing.
		List<File> jsFiles = FileSystemUtils.listFilesRecursively(closureLibraryFolder, new FileExtensionFilter("js"));
		for (File jsFile : jsFiles) {
			addClosureJavaScript(EJavaScriptFileType.CODE_LIBRARY, jsFile);
		}
	}

}
