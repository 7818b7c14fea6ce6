package com.melnevo.index.issues.rtc.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RtcIdAttribute {

	@JsonProperty
	String id;

	/** Empty constructor to be used by the JsonUnmarshaller */
	@JsonCreator
	public RtcIdAttribute() {
	}

	/**
	 * Lets tests and callers build a parent reference without going through deserialisation.
	 */
	public RtcIdAttribute(String id) {
		this.id = id;
	}
}
