/*
 * Enumerates the kinds of secret a credential can hold, exported for TypeScript.
 */
package com.melnevo.core.analysis.configuration.model;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public enum EPasswordType {

	PASSWORD,

	ACCESS_TOKEN,

	PASSWORD_OR_ACCESS_TOKEN,

	SECRET_KEY,

	ACCESS_TOKEN_WITHOUT_USERNAME
}
