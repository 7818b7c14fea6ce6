package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Properties a metric can have, which decide how it is shown, aggregated and assessed. */
@ExportToTypeScript
public enum EMetricProperty {

	/** The metric measures size (e.g. lines of code). */
	SIZE_METRIC,

	/** The metric is a ratio (between 0 and 1). */
	RATIO_METRIC,

	/** Low values of the metric are bad (by default high values are). */
	LOW_IS_BAD,

	/** The metric's values are neither good nor bad. */
	QUALITY_NEUTRAL,

	/** The metric is not shown to users. */
	HIDDEN,

	/** An empty assessment of the metric counts as neutral (not as bad). */
	EMPTY_ASSESSMENT_IS_NEUTRAL,

	/** The metric is relevant for architecture assessments. */
	ARCHITECTURE_RELEVANT
}
