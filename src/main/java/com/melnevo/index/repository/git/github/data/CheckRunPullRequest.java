package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains the bare minimum set of fields for a pull request within a check run, which is all we need. If more fields
 * are ever required, check {@link GitHubPullRequest}.
 */
@IndexValueClass
public record CheckRunPullRequest(@JsonProperty int number) implements Serializable {

	/**
	 * The annotation on the accessor keeps the JSON property named "number" for both reading and
	 * writing.
	 */
	@Override
	@JsonProperty
	public int number() {
		return number;
	}
}
