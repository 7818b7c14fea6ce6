package com.melnevo.service.system.probes;

import com.fasterxml.jackson.annotation.JsonValue;

/** Status of a probe, serialized in lower case. */
public enum EProbeStatus {

	/** The examined condition holds. */
	PASS("pass"),

	/** The examined condition does not hold. */
	FAIL("fail");

	private final String jsonName;

	/**
	 * The lower-case name is what clients see in JSON, not the constant name.
	 */
	EProbeStatus(String jsonName) {
		this.jsonName = jsonName;
	}

	/** Returns the lower-case name used in JSON. */
	@JsonValue
	public String getName() {
		return jsonName;
	}
}
