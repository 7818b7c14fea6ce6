package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user of Bitbucket Server, e.g. the author or a reviewer of a pull request.
 *
 * @param name         the user name (slug)
 * @param displayName  the name shown to users
 * @param emailAddress the e-mail address
 */
@IndexValueClass
@JsonIgnoreProperties(ignoreUnknown = true)
public record BitbucketServerUser(@JsonProperty String name, @JsonProperty String displayName,
		@JsonProperty String emailAddress) implements Serializable {

	@JsonCreator
	public BitbucketServerUser {
	}
}
