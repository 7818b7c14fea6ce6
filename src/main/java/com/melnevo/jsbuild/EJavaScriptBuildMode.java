package com.melnevo.jsbuild;

/**
 * The modes in which the JavaScript of the web UI is built. Each mode selects a configuration of the Closure
 * compiler.
 */
public enum EJavaScriptBuildMode {

	/** Developer mode: scripts are compiled on request, with whitespace removal only and readable output. */
	DEV,

	/** Simple optimizations of the Closure compiler. */
	SIMPLE,

	/** Advanced optimizations with the checks of the distribution reported as errors only. */
	DIST_FAST,

	/** Advanced optimizations as used for the distribution, with additional warnings. */
	DIST
}
