package com.melnevo.index.portfolio.metadata;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Defines which of a project's properties the project column displays.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EProjectColumnValue {
	/**
	 * Stored in backups and exported to TypeScript, so renaming constants breaks both.
	 */
	NAME,
	PUBLIC_ID
}
