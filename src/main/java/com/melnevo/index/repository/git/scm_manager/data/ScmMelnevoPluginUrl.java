package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Melnevo instance URL stored in the SCM-Manager plugin configuration.
 */
public record ScmMelnevoPluginUrl(@JsonProperty String url) {
	@Override
	@JsonProperty
	public String url() {
		return url;
	}
}
