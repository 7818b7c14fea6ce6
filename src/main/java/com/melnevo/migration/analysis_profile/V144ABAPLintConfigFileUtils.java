package com.melnevo.migration.analysis_profile;

/**
 * Support for the migration of analysis profiles to version 144, which dropped the global "ABAPLint config file"
 * option: the settings of such files are no longer read and must be imported into the profile.
 */
public final class V144ABAPLintConfigFileUtils {

	private V144ABAPLintConfigFileUtils() {
		// utility class
	}

	/** Returns the warning for the given analysis profile, which had an abaplint configuration file set. */
	public static String getWarningMessage(String analysisProfileName) {
		return "The analysis profile '" + analysisProfileName
				+ "' referenced an abaplint configuration file, which is no longer supported. "
				+ "Please import the settings of the configuration file into the analysis profile.";
	}
}
