/*
 * Jackson-mapped work item state; RtcWorkItem.getState returns name and group as a pair, both null
 * when the state itself is absent.
 */
package com.melnevo.index.issues.rtc.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class RtcWorkItemState {

	@JsonProperty
	public String name;

	@JsonProperty
	public String group;

	/** Empty constructor to be used by the JsonUnmarshaller */
	@JsonCreator
	public RtcWorkItemState() {
	}

	public RtcWorkItemState(String name, String group) {
		this.name = name;
		this.group = group;
	}
}
