package com.melnevo.index.findings.calculation;

import java.util.Locale;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** How findings whose exclusion awaits approval (pending exclusions) are filtered. */
@ExportToTypeScript
public enum EPendingExclusionOption {

	/** Findings with a pending exclusion are treated as excluded, i.e. filtered like approved exclusions. */
	EXCLUDED,

	/** Findings with a pending exclusion are always kept. */
	ALL;

	/** Parses the option case-insensitively. */
	public static EPendingExclusionOption fromString(String value) {
		return valueOf(value.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
	}
}
