/*
 * Jackson record holding the text content of a findings badge.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record ScmFindingsBadge(@JsonProperty String content) {
	@JsonCreator
	public ScmFindingsBadge {
	}

	/**
	 * Bean-style getter that returns the same value as content().
	 */
	public String getContent() {
		return content;
	}

	@JsonProperty
	public String content() {
		return content;
	}
}
