package com.melnevo.service.admin.profiler;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Status of the profiler connection.
 */
@ExportToTypeScript
public enum EProfilerStatus {

	/** Analysis nodes are up and reachable. */
	ONLINE,

	/** The profiler cannot be reached. */
	OFFLINE,

	/** The profiler has been shut down. */
	SHUTDOWN
}
