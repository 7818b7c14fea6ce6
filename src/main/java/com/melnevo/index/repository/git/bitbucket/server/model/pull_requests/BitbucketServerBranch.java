/*
 * Serializable Jackson model of one pull request ref: the owning repository, the branch display
 * identifier and its latest commit.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public record BitbucketServerBranch(@JsonProperty BitbucketInstallationRepositories.InstallationRepository repository,
									@JsonProperty String displayId, @JsonProperty String latestCommit) implements Serializable {

	@JsonCreator
	public BitbucketServerBranch {
	}
}
