package com.melnevo.index.quality_report.slides;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The icon shown in front of a {@link SlideComment}. */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ECommentIcon {

	/** Neutral information. */
	INFO,

	/** A positive development. */
	POSITIVE,

	/** A point that needs attention. */
	WARNING,

	/** A negative development. */
	NEGATIVE
}
