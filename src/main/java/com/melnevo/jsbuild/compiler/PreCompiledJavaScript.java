package com.melnevo.jsbuild.compiler;

/**
 * Stores a compiled JavaScript with its checksum.
 */
public class PreCompiledJavaScript {

	/** The compiled JS script. */
	private final String cachedScript;

	/** Checksum of the source files that generated this script. */
	private final String checksum;

	/** The source map of the compilation. */
	private final String sourceMap;

	/** The script name that identifies the compilation. */
	private final String scriptName;

	/** Size of the compilation in kilo bytes. */
	private final int scriptSizeInKb;

	/** Time the compilation took in seconds. */
	private final long compilationTimeSeconds;

	/** Constructor. */
	public PreCompiledJavaScript(String cachedScript, String sourceMap, String checksum, String scriptName, int scriptSizeInKb,
			long compilationTimeSeconds) {
		// The script size is in whole kilobytes, rounded down, as computed by the caller.
		this.cachedScript = cachedScript;
		this.checksum = checksum;
		this.sourceMap = sourceMap;
		this.scriptName = scriptName;
		this.scriptSizeInKb = scriptSizeInKb;
		this.compilationTimeSeconds = compilationTimeSeconds;
	}

	/** Returns the JS script. */
	public String getCachedScript() {
		return cachedScript;
	}

	/** Returns the checksum. */
	public String getChecksum() {
		return checksum;
	}

	/** Returns the cached source map. */
	public String getSourceMap() {
		return sourceMap;
	}

	/** Returns the name of the script. */
	public String getScriptName() {
		return scriptName;
	}

	/** Returns the size of the script in kilo byte. */
	public int getScriptSizeInKb() {
		return scriptSizeInKb;
	}

	/** Returns the time the compilation took in seconds. */
	public long getCompilationTimeSeconds() {
		return compilationTimeSeconds;
	}

}
