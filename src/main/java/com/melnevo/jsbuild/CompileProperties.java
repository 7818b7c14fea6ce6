package com.melnevo.jsbuild;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Parses compilation properties from a properties file. */
public class CompileProperties {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The default build mode. */
	private static EJavaScriptBuildMode defaultBuildMode = EJavaScriptBuildMode.DIST;
	/**
	 * Read once when the instance is created, so testSetDefaultBuildModeToDev only affects
	 * instances created after the call.
	 */
	private EJavaScriptBuildMode buildMode = defaultBuildMode;

	/**
	 * Stays 4 unless a non-empty "maxNumberOfThreads" property is given; this value sizes the
	 * fixed compile thread pool.
	 */
	private int maxNumberOfThreads = 4;

	/** If true, only a single JavaScript file is created. */
	private boolean onlySingleJavaScript = false;

	private boolean instrumentForCoverage = false;

	/**
	 * Only generate the .js typedef header files without invoking the actual compilation. This can be useful to only
	 * build data classes, but not the actual JS sources.
	 */
	private boolean onlyGenerateDataClasses = false;

	/** Loads the compile properties from the given file. */
	public static CompileProperties from(File propertiesFile) {
		CompileProperties compileProperties = new CompileProperties();
		compileProperties.loadCompileConfig(propertiesFile);
		return compileProperties;
	}

	/** Loads the compile properties from the given properties. */
	public static CompileProperties from(Properties properties) {
		CompileProperties compileProperties = new CompileProperties();
		compileProperties.configureFromProperties(properties);
		return compileProperties;
	}

	/** Sets the default build mode to developer mode. Intended for tests. */
	public static void testSetDefaultBuildModeToDev() {
		// Changes a static default shared by all later instances and by configureFromProperties,
		// and is never reset here.
		defaultBuildMode = EJavaScriptBuildMode.DEV;
	}

	/**
	 * Loads the values from the specified file. If the {@link File} is not readable, the default values are kept.
	 */
	private void loadCompileConfig(File propertiesFile) {
		// A missing or unreadable file is not an error; every field keeps its default.
		if (!FileSystemUtils.isReadableFile(propertiesFile)) {
			return;
		}

		try {
			configureFromProperties(FileSystemUtils.readProperties(propertiesFile));
		} catch (IOException e) {
			// A read failure is only logged, so the caller still gets an instance with default
			// values.
			LOGGER.error("Error while trying to read compiler config from " + propertiesFile + ": " + e.getMessage(), e);
		}
	}

	/** Sets all compiler properties from the passed properties object. */
	public void configureFromProperties(Properties properties) {
		// A missing mode falls back to the current default; the value is trimmed and then matched
		// ignoring case, so " dev " selects DEV.
		String buildModeString = properties.getProperty("javaScriptBuildMode", defaultBuildMode.name()).trim();
		String numberOfThreads = properties.getProperty("maxNumberOfThreads");

		buildMode = EnumUtils.valueOfIgnoreCase(EJavaScriptBuildMode.class, buildModeString);
		// Boolean.parseBoolean returns false for a missing key or any text other than "true" in
		// any case, so these flags can only be switched on explicitly.
		instrumentForCoverage = Boolean.parseBoolean(properties.getProperty("instrumentForCoverage"));
		onlySingleJavaScript = Boolean.parseBoolean(properties.getProperty("onlySingleJavaScript"));
		onlyGenerateDataClasses = Boolean.parseBoolean(properties.getProperty("onlyGenerateDataClasses"));

		if (!StringUtils.isEmpty(numberOfThreads)) {
			numberOfThreads = numberOfThreads.trim();
			// Surrounding blanks are trimmed first; non-numeric text makes parseInt throw
			// NumberFormatException, and zero or a negative number fails the assertion below.
			maxNumberOfThreads = Integer.parseInt(numberOfThreads);
			CCSMAssert.isTrue(maxNumberOfThreads > 0, "The maximum number of threads must be greater than zero.");
		}
	}

	/** Returns the build mode for the javascript compile process. */
	public EJavaScriptBuildMode getBuildMode() {
		return buildMode;
	}

	/**
	 * Returns the maximum number of threads if this is not set then by default a maximum of 4 threads are used.
	 */
	public int getMaxNumberOfThreads() {
		return maxNumberOfThreads;
	}

	/** Returns whether we only want to create a single JavaScript file. */
	public boolean isOnlySingleJavaScript() {
		return onlySingleJavaScript;
	}

	/** Returns whether to instrument the Java Script files for coverage. */
	public boolean isInstrumentForCoverage() {
		return instrumentForCoverage;
	}

	/** Returns whether to only generate the typedef Java Script files, and not build complete scripts. */
	public boolean isOnlyGenerateDataClasses() {
		return onlyGenerateDataClasses;
	}

}
