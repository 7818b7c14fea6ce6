package com.melnevo.index.issues.rtc.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Package-private; it is only reached through RtcRef and the link factory methods.
 */
class RtcItemRef {
	@JsonProperty
	String itemId;

	/** Empty constructor to be used by the JsonUnmarshaller */
	@JsonCreator
	public RtcItemRef() {
	}

	RtcItemRef(String id) {
		itemId = id;
	}
}
