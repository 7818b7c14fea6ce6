/*
 * Jackson-bound record carrying a single version string, deserialized through its canonical
 * constructor.
 */
package com.melnevo.index.repository.git.bitbucket.server.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record BitbucketVersionInformation(@JsonProperty String version) {

	@JsonCreator
	public BitbucketVersionInformation {
	}
}
