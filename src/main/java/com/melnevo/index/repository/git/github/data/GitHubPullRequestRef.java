package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.dto.GitHubRepository;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The DTO for the build of the GitHub Rest API that bridges to the GitHub representation of the references of a pull
 * request.
 */
@IndexValueClass
public record GitHubPullRequestRef(@JsonProperty("ref") String branchName, @JsonProperty String sha,
								   @JsonProperty GitHubRepository repo, @JsonProperty String label) implements
		Serializable {

	/**
	 * The API's "ref" field is the branch name and is exposed under that name here.
	 */
	@Override
	@JsonProperty("ref")
	public String branchName() {
		return branchName;
	}

	@Override
	@JsonProperty
	public String sha() {
		return sha;
	}

	/**
	 * The repository of the ref; for a pull request from a fork it can differ between head and
	 * base.
	 */
	@Override
	@JsonProperty
	public GitHubRepository repo() {
		return repo;
	}

	@Override
	@JsonProperty
	public String label() {
		return label;
	}
}
