package com.melnevo.jsbuild.module;

import org.solmerio.engine.core.core.SolmeRioException;

/** A JavaScript module that does not have any code besides the file-based code that we build from scratch. */
public abstract class FileBasedJavaScriptModuleBase extends JavaScriptModuleBase {
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Only the package's own JavaScript and soy files are added; no other code is included.
		addCustomJavaScriptAndSoyFromCurrentPackage();
	}
}
