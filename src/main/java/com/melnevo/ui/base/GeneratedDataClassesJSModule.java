/*
 * Adds every .js file found recursively under the generated typedefs folder to the compilation as
 * required Closure code. init must run before createJavaScriptFiles, because it is the only place
 * typedefsFolder is set.
 */
package com.melnevo.ui.base;

import com.melnevo.jsbuild.CompilingJavaScriptManager;
import com.melnevo.jsbuild.JsBuildException;
import com.melnevo.jsbuild.module.EJavaScriptFileType;
import com.melnevo.jsbuild.module.JavaScriptModuleBase;

import java.io.File;
import java.util.List;

import org.solmerio.lib.commons.filesystem.FileExtensionFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Adds all generated typedefs to compilation.
 */
public class GeneratedDataClassesJSModule extends JavaScriptModuleBase {

	/** The folder where typedefs are placed */
	private File typedefsFolder;

	@Override
	public void init(CompilingJavaScriptManager javaScriptManager) {
		super.init(javaScriptManager);
		// The folder comes from the manager's compile path parameters.
		typedefsFolder = javaScriptManager.getCompilePathParameters().getGeneratedTypedefsFolder();
	}

	@Override
	protected void createJavaScriptFiles() throws JsBuildException {
		List<File> generatedTypedefs = FileSystemUtils.listFilesRecursively(typedefsFolder,
				new FileExtensionFilter("js"));

		// An empty folder adds nothing and raises no error.
		for (File typeDefFile : generatedTypedefs) {
			addClosureJavaScript(EJavaScriptFileType.CODE_REQUIRED, typeDefFile);
		}
	}
}
