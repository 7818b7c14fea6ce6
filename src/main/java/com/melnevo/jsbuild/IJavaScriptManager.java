package com.melnevo.jsbuild;

/**
 * Helper class to access the JavaScript files needed by Melnevo.
 */
public interface IJavaScriptManager {

	/**
	 * Interprets the passed script name. This is either a simple JS-File name
	 * <i>melnevo_20876871.js</i> or potentially a SourceMap file
	 * <i>melnevo_20876871.js.map</i>
	 */
	String obtainScript(String scriptFileName) throws JsBuildException;

	/**
	 * Returns the name to refer to the compilation corresponding to the given name (without ".js" extension).
	 */
	String getMelnevoResourcePath(String scriptName) throws JsBuildException;

}
