package org.solmerio.engine.index.configuration.model;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Determines whether passwords or access tokens can be used for specific
 * connectors
 */
@ExportToTypeScript
enum EPasswordType {

	/** Only passwords are allowed */
	PASSWORD,
	/** Only access tokens are allowed */
	ACCESS_TOKEN,
	/** Both, passwords and access tokens are allowed */
	BOTH

}
