package com.melnevo.index.repository.git.bitbucket.server.model.web_hooks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A webhook of a Bitbucket Server repository.
 *
 * @param id     the id (absent when creating a webhook)
 * @param name   the name
 * @param url    the URL the events are posted to
 * @param events the keys of the events posted, e.g. "pr:opened"
 * @param active whether the webhook is active
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record BitbucketServerWebHook(@JsonProperty Integer id, @JsonProperty String name, @JsonProperty String url,
		@JsonProperty String[] events, @JsonProperty boolean active) {

	/** Creates a new webhook without id. */
	public BitbucketServerWebHook(String name, String url, String[] events, boolean active) {
		this(null, name, url, events, active);
	}
}
