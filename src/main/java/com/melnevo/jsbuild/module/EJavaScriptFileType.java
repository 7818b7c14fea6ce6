package com.melnevo.jsbuild.module;

/** Identifies the different types of JavaScript files. */
public enum EJavaScriptFileType {
	/**
	 * Code that is required during the compilation via add_dependency to Closure in yet another JavaScript library
	 * (e.g. jQuery). These are not added to the compilation unit automatically, as they do not comply with Closures
	 * dependency management ruleset during checks.
	 */
	CODE_REQUIRED,

	/** JavaScript code that is considered a library for this module. */
	CODE_LIBRARY,

	/**
	 * Closure templates, i.e. soy files. These are no "files" but closure templates, i.e. templates that are declared
	 * to be files.
	 */
	CLOSURE_TEMPLATE,

	/** Contains closure externs. */
	CLOSURE_EXTERN;
}
