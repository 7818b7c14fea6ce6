package com.melnevo.index.findings.calculation;

import java.util.Locale;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Which findings to return with regard to their exclusion (toleration or false positive flagging). */
@ExportToTypeScript
public enum EBlacklistingOption {

	/** Only findings that are not excluded. */
	EXCLUDED,

	/** All findings, excluded or not. */
	ALL,

	/** Only excluded findings. */
	ONLY;

	/** Returns whether a finding with the given exclusion (or none) is kept. */
	public boolean keeps(boolean excluded) {
		return switch (this) {
			case EXCLUDED -> !excluded;
			case ALL -> true;
			case ONLY -> excluded;
		};
	}

	/** Parses the option case-insensitively, e.g. from the query parameter value "excluded". */
	public static EBlacklistingOption fromString(String value) {
		return valueOf(value.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
	}

}
