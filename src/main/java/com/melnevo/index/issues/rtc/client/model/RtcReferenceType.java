package com.melnevo.index.issues.rtc.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Tells whether we have a link to Item or a link to an Uri
 */
public class RtcReferenceType {
	/**
	 * This is the value of the RtcReferenceType for the ref describing a link to an URI, the actual value is always literal
	 */
	public static final String URI_REFERENCE_TYPE = "URI_REFERENCE";

	/**
	 * Compared against literal to tell item links from URI links, so it must match the value RTC
	 * sends.
	 */
	public static final String ITEM_REFERENCE_TYPE = "ITEM_REFERENCE";
	@JsonProperty
	String literal;

}
