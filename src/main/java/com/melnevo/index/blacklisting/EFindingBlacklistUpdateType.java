package com.melnevo.index.blacklisting;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Whether a {@link FindingBlacklistEvent} adds a finding to the blacklist or removes it. */
@ExportToTypeScript
public enum EFindingBlacklistUpdateType {

	/** The finding is added to (or updated in) the blacklist. */
	ADD,

	/** The finding is removed from the blacklist. */
	REMOVE
}
