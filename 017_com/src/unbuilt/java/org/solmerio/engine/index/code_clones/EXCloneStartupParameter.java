package org.solmerio.engine.index.code_clones;

/**
 * Enum for all currently known startup parameters that can/should be passed when
 * starting Melnevo.
 */
public enum EXCloneStartupParameter {

	/** The location of the file describing all analysis units */
	X_CLONE_MODULE_CONFIG_PATH("melnevo.xclone.module.file"),

	/**
	 * The name of the newest analysis unit; this is used to find clone
	 * relationships, if an X-clone had no partners within its own unit
	 */
	X_CLONE_REFERENCE_MODULE_NAME("melnevo.xclone.referencemodule.name"),

	/**
	 * Comma separated list of analysis units to analyze; optional. If no value is
	 * given, all analysis units are used!
	 */
	X_CLONE_RELEVANT_MODULES("melnevo.xclone.relevantmodule.names");

	/** The name of the parameter */
	private final String parameterName;

	/** Creates an enum with the given parameterName */
	private EXCloneStartupParameter(String parameterName) {
		// Blank or whitespace-only names are rejected at enum initialization, which fails class
		// loading.
		if (parameterName == null || parameterName.trim().equals("")) {
			throw new IllegalArgumentException("Parameter 'parameterName' must not be empty");
		}
		this.parameterName = parameterName;
	}

	/** Returns the name of the parameter */
	public String getParameterName() {
		return parameterName;
	}

	/** Return the value of the parameter */
	public String getParameterValue() {
		// Returns null when the JVM was started without this system property.
		return System.getProperty(parameterName);
	}
}
