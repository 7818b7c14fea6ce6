package com.melnevo.index.parse_log;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Enum representing possible origins of a {@link ParseLogEntry} */
@ExportToTypeScript
public enum EParseLogOrigin {

	/**
	 * Enum constants are exported to TypeScript, so renaming one changes the frontend contract.
	 */
	SCANNER, PARSER, CLANG_TIDY, CPPCHECK, POWERSHELL_SCRIPT_ANALYZER, KUBE_SCORE

}
