/*
 * Abstract base for single pages, whose getJavaScriptCompilation pairs the resource name with the
 * entry point exactly as its parent does.
 */
package com.melnevo.ui.base;

import com.melnevo.jsbuild.module.JavaScriptCompilation;

import java.util.Optional;

public abstract class MelnevoSinglePageBase extends MelnevoPageWithJavascriptBase {

	@Override
	public Optional<JavaScriptCompilation> getJavaScriptCompilation() {
		return Optional.of(new JavaScriptCompilation(getResourceName(), getJavaScriptEntryPoint()));
	}

}
