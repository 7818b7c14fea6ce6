package com.melnevo.service.portfolio;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Where the metrics of an {@link AvailableMetricGroup} come from. */
@ExportToTypeScript
public enum EAvailableMetricOrigin {

	/** The metric schema of the analysis profiles of the entries' projects. */
	ANALYSIS_PROFILE,

	/** The display-name aliases of the threshold profiles the entries reference. */
	THRESHOLD_PROFILE
}
