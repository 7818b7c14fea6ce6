/*
 * Collects every .js and .soy file below the compile source folder and registers each one with a
 * type chosen from its file name. Soy files become templates, names ending in "Externs.js" become
 * externs, and everything else is required code. An empty source folder fails the build.
 */
package com.melnevo.ui.base;

import com.google.common.base.Verify;
import com.melnevo.jsbuild.JsBuildException;
import com.melnevo.jsbuild.module.EJavaScriptFileType;
import com.melnevo.jsbuild.module.JavaScriptModuleBase;

import java.io.File;
import java.util.List;

import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Module that adds all source JavaScript files for compilation.
 */
public class MelnevoJSSourceModule extends JavaScriptModuleBase {

	private static final String EXTERNS_SUFFIX = "Externs.js";

	@Override
	protected void createJavaScriptFiles() throws JsBuildException {
		File sourceFolder = getJavaScriptManager().getCompilePathParameters().getSourceFolder();
		List<File> sourceFiles = FileSystemUtils.listFilesRecursively(sourceFolder,
				new FileExtensionFilter("js", "soy"));

		// Verify throws a VerifyException when no file is found, rather than compiling nothing.
		Verify.verify(!sourceFiles.isEmpty(), sourceFolder + " does not contain any js or soy files.");

		for (File sourceFile : sourceFiles) {
			addClosureJavaScript(getJavaScriptFileType(sourceFile), sourceFile);
		}
	}

	private static EJavaScriptFileType getJavaScriptFileType(File file) {
		// The extension is checked first, so a .soy file is a template whatever its name.
		if (FileSystemUtils.getFileExtension(file).equals("soy")) {
			return EJavaScriptFileType.CLOSURE_TEMPLATE;
		}
		// The match is case-sensitive and includes ".js". "MapExterns.js" is an extern, while
		// "mapexterns.js" is required code.
		if (file.getName().endsWith(EXTERNS_SUFFIX)) {
			return EJavaScriptFileType.CLOSURE_EXTERN;
		}
		return EJavaScriptFileType.CODE_REQUIRED;
	}

}
