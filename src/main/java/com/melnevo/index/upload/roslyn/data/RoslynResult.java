/*
 * Holds one result entry that Jackson reads into its fields through the annotations: a rule id, a
 * message bound by a custom deserializer, a level and an optional list of locations.
 */
package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import tools.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class RoslynResult {
	@JsonProperty
	private String ruleId;
	@JsonProperty
	@JsonDeserialize(using = RoslynMessageDeserializer.class)
	private RoslynMessage message;
	/**
	 * Has no setter, so only field binding assigns it.
	 */
	@JsonProperty
	private String level;
	@JsonProperty
	@Nullable
	private List<RoslynLocation> locations;

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) { this.ruleId = ruleId; };

	public RoslynMessage getMessage() {
		return message;
	}

	public void setMessage(RoslynMessage message) { this.message = message; }

	public String getLevel() {
		return level;
	}

	public List<RoslynLocation> getLocations() {
		return locations;
	}

	public void setLocations(List<RoslynLocation> locations) {
		this.locations = locations;
	}

	@Override
	public String toString() {
		// String concatenation prints a null message or rule id as "null".
		return message + " (" + ruleId + ")";
	}
}
