package com.melnevo.index.issues.rtc.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RtcNamedAttribute {

	@JsonProperty
	public String name;

	/** Empty constructor to be used by the JsonUnmarshaller */
	@JsonCreator
	public RtcNamedAttribute() {
	}

	/**
	 * The name may be null, and callers treat a null name the same as a missing attribute.
	 */
	public RtcNamedAttribute(String name) {
		this.name = name;
	}
}
