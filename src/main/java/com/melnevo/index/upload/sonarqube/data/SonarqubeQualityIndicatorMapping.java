/*
 * Maps a SonarQube issue type to a quality indicator name through a fixed lookup table, logging an
 * error and falling back to Maintainability for any type it does not know.
 */
package com.melnevo.index.upload.sonarqube.data;

import eu.galriro.check.framework.core.QualityModel;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SonarqubeQualityIndicatorMapping {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final Map<String, String> QUALITY_INDICATOR_BY_TYPE = Map.ofEntries(
			Map.entry("CODE_SMELL", "Maintainability"),
			Map.entry("BUG", "Maintainability"),
			Map.entry("VULNERABILITY", QualityModel.ECategory.SECURITY.getName()),
			Map.entry("SECURITY_HOTSPOT", QualityModel.ECategory.SECURITY.getName()));

	private static final String DEFAULT_QUALITY_INDICATOR = "Maintainability";

	private SonarqubeQualityIndicatorMapping() {
	}

	public static String getQualityIndicator(String type) {
		// The null check runs before the lookup because maps built by Map.ofEntries throw on
		// get(null); a null, unknown or differently cased type such as "bug" then takes the
		// fallback.
		String qualityIndicator = type == null ? null : QUALITY_INDICATOR_BY_TYPE.get(type);
		if (qualityIndicator == null) {
			LOGGER.error("Unknown SonarQube issue type '{}'. Falling back to quality indicator '{}'.", type,
					DEFAULT_QUALITY_INDICATOR);
			return DEFAULT_QUALITY_INDICATOR;
		}
		return qualityIndicator;
	}
}
