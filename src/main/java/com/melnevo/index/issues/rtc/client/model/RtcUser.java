package com.melnevo.index.issues.rtc.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Domain class containing RTC unassigned users and the corresponding name.
 */
public class RtcUser {

	private static final String UNASSIGNED = "unassigned";

	@JsonProperty
	public String name;

	/**
	 * Returns whether the user is unassigned.
	 *
	 * @return true, if the user has no name or the name unassigned, false otherwise.
	 */
	public boolean isUnassigned() {
		// The comparison ignores case, so "Unassigned" also counts; the UNASSIGNED constant is not
		// used here.
		return name == null || name.equalsIgnoreCase("unassigned");
	}

	/** Empty constructor to be used by the JsonUnmarshaller */
	@JsonCreator
	public RtcUser() {
	}

	public RtcUser(String name) {
		this.name = name;
	}
}
