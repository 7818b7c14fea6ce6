package com.melnevo.index.notifications;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** What a notification rule compares with its threshold. */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ENotificationThresholdType {

	/** The metric value itself; for assessment metrics the share of red in percent. */
	VALUE,

	/** The yellow rating: the share of yellow in percent of an assessment metric, or the yellow threshold. */
	YELLOW,

	/** The red rating: the share of red in percent of an assessment metric, or the red threshold. */
	RED
}
