/*
 * Maps each supported content kind to its media type string, which callers read back through
 * getType.
 */
package com.melnevo.index.utils;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public enum EMimeType {
	/**
	 * The strings are standard media type names used as content types.
	 */
	PLAIN("text/plain"), XML("text/xml"), JSON("application/json"), TEXT_CSV("text/csv"),
	URL_ENCODED_FORM_DATA("application/x-www-form-urlencoded"), HTML("text/html"), CSS("text/css"),
	JAVASCRIPT("text/javascript"), SVG("image/svg+xml"), ICON("image/x-icon"), FONT_WOFF("font/woff"),
	FONT_WOFF_2("font/woff2"), PDF("application/pdf"), ZIP("application/zip");

	private final String type;

	EMimeType(String type) {
		this.type = type;
	}

	/**
	 * Returns the string passed to the constant's constructor, for example "application/json" for
	 * JSON and "image/svg+xml" for SVG.
	 */
	public String getType() {
		return type;
	}
}
