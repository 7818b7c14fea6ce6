package org.solmerio.lib.commons.html;

import java.util.Locale;

/** HTML attributes written by the {@link HTMLWriter}. */
public enum EHTMLAttribute {

	/** Type of content a link preloads. */
	AS,

	/** Color (e.g. of a mask icon). */
	COLOR,

	/** Value of a meta element. */
	CONTENT,

	/** CORS mode. */
	CROSSORIGIN,

	/** Link target. */
	HREF,

	/** Header a meta element stands for. */
	HTTP_EQUIV,

	/** Name. */
	NAME,

	/** Relation of a linked resource. */
	REL,

	/** Source of a script. */
	SRC,

	/** MIME type. */
	TYPE;

	/** Returns the attribute name, e.g. "http-equiv". */
	public String getName() {
		return name().toLowerCase(Locale.ROOT).replace('_', '-');
	}
}
