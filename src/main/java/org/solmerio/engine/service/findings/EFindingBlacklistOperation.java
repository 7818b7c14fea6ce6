package org.solmerio.engine.service.findings;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Describes which operation to perform on the blacklist.
 */
@ExportToTypeScript
public enum EFindingBlacklistOperation {
	/** Add elements to the blacklist */
	ADD,

	/** Remove elements from the blacklist */
	REMOVE
}
