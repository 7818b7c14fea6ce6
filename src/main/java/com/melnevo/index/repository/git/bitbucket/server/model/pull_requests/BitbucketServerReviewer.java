/*
 * Serializable Jackson wrapper holding the user assigned as a pull request reviewer.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public record BitbucketServerReviewer(@JsonProperty BitbucketServerUser user) implements Serializable {

	@JsonCreator
	public BitbucketServerReviewer {
	}
}
