/*
 * Jackson-mapped link end; RtcAuditableLink reads uri, referenceType and referencedItem, any of
 * which may be null.
 */
package com.melnevo.index.issues.rtc.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

class RtcRef {

	@JsonProperty
	String uri;

	@JsonProperty
	RtcReferenceType referenceType;

	@JsonProperty
	RtcItemRef referencedItem;

}
