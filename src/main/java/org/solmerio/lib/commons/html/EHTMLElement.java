package org.solmerio.lib.commons.html;

import java.util.Locale;

/** HTML elements written by the {@link HTMLWriter}. */
public enum EHTMLElement {

	/** Link or anchor. */
	A,

	/** Document body. */
	BODY,

	/** Heading of level 1. */
	H1,

	/** Heading of level 2. */
	H2,

	/** Document head. */
	HEAD,

	/** Root element. */
	HTML,

	/** List item. */
	LI,

	/** Link to an external resource. */
	LINK,

	/** Metadata. */
	META,

	/** Content shown without JavaScript. */
	NOSCRIPT,

	/** Paragraph. */
	P,

	/** Preformatted text. */
	PRE,

	/** Script. */
	SCRIPT,

	/** Strong emphasis. */
	STRONG,

	/** Style sheet. */
	STYLE,

	/** Document title. */
	TITLE,

	/** Unordered list. */
	UL;

	/** Returns the tag name. */
	public String getName() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** Returns whether the element is void, i.e. may have no content and no end tag. */
	public boolean isVoid() {
		return this == LINK || this == META;
	}
}
