/*
 * Serializable wrapper around the user who authored a pull request, built by Jackson from the JSON
 * user object.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;

@IndexValueClass
public record BitbucketServerAuthor(@JsonProperty BitbucketServerUser user) implements Serializable {

	@JsonCreator
	public BitbucketServerAuthor {
	}

	/**
	 * Test constructor that builds the nested user from name, display name and email address.
	 */
	@TestOnly
	public BitbucketServerAuthor(String name, String displayName, String emailAddress) {
		this(new BitbucketServerUser(name, displayName, emailAddress));
	}
}
