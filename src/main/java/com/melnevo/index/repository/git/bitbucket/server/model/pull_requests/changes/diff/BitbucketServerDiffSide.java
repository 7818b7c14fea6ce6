package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** One side (source or destination) of the diff of a file in a Bitbucket Server pull request. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BitbucketServerDiffSide {

	/** The path of the file on this side, as "toString" of Bitbucket's path object. */
	@JsonProperty("toString")
	private String path;

	/** Returns the path of the file on this side. */
	public String getPath() {
		return path;
	}
}
