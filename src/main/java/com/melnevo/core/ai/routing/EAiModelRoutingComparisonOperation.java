package com.melnevo.core.ai.routing;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** How a routing precondition compares the attribute of a request with its value (case-insensitively). */
@ExportToTypeScript
public enum EAiModelRoutingComparisonOperation {

	/** The attribute (one of its values) equals the value. */
	EQUALS,

	/** No value of the attribute equals the value. */
	NOT_EQUALS,

	/** The attribute (one of its values) matches the regular expression. */
	MATCHES,

	/** No value of the attribute matches the regular expression. */
	NOT_MATCHES
}
