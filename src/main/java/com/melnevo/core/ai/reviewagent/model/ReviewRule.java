package com.melnevo.core.ai.reviewagent.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/** A rule the review agent checks in the changes of a merge request. */
public record ReviewRule(@JsonProperty("title") String title, @JsonProperty("prompt") String prompt)
		implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Creates a rule without title. */
	public ReviewRule(String prompt) {
		this("", prompt);
	}
}
