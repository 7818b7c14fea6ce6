package com.melnevo.core.analysis.configuration.model;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Notes attached to checks of external tools about what the checks need to run.
 */
@ExportToTypeScript
public enum ECheckNote {

	/** The check must be enabled in the SAP Code Inspector variant. */
	CODE_INSPECTOR_ENABLEMENT,

	/** The check needs the Code Pal add-on in the SAP system. */
	CODE_PAL_ADDON,

	/** The check needs a license of the SAP Code Vulnerability Analyzer. */
	CVA_LICENSE
}
