package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** 
 * Properties of a Roslyn rule: its category and whether it is enabled by default.
 */
public class RoslynRuleProperties {
	/**
	 * Bound from the rule's properties object; neither value is used for enablement here.
	 */
	@JsonProperty
	private String category;
	@JsonProperty
	private boolean isEnabledByDefault;

	@SuppressWarnings("unused")
	public String getCategory() {
		return category;
	}

	@SuppressWarnings("unused")
	public boolean isEnabledByDefault() {
		return isEnabledByDefault;
	}
}
