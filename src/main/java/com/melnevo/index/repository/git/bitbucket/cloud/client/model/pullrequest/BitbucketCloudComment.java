/*
 * Record holding a comment's raw text, mapped to and from the JSON raw field.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest;

import com.fasterxml.jackson.annotation.JsonProperty;

public record BitbucketCloudComment(@JsonProperty String raw) {
	
	@JsonProperty
	@Override
	public String raw() {
		return raw;
	}
}
