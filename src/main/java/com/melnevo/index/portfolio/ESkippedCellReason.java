package com.melnevo.index.portfolio;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Why a portfolio cell was not computed (see {@link SkippedCell}). */
@ExportToTypeScript
public enum ESkippedCellReason {

	/** The cell is pre-computed, but the last pre-computation of the overview did not compute it. */
	NOT_IN_LAST_PRECOMPUTATION,

	/** The preview computes pre-computed cells only for its first entries; this entry lies beyond that limit. */
	BEYOND_PREVIEW_LIMIT
}
