package com.melnevo.ui;

import com.melnevo.jsbuild.JsBuildException;
import com.melnevo.jsbuild.export.TypescriptTypedefExporter;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Generates the TypeScript definitions of the data classes that the web UI uses, when the web UI is served by a
 * development server. A failure is only logged, since the server works without the definitions.
 */
public final class TypedefExportWrapper {

	private static final Logger LOGGER = LogManager.getLogger();

	private TypedefExportWrapper() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Writes the TypeScript definitions into the given folder. */
	public static void generateTsDataClasses(File typedefsFolder) {
		try {
			TypescriptTypedefExporter.generateTsDataClasses(typedefsFolder);
		} catch (JsBuildException e) {
			LOGGER.error("Could not generate the TypeScript definitions in " + typedefsFolder + ": " + e.getMessage(),
					e);
		}
	}
}
