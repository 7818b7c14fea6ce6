package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Repository object of the AzureDevOps API.
 */
public class AzureDevOpsGitRepositoryDto {

	/**
	 * All fields are filled only by Jackson; this class has no constructor or setters.
	 */
	@JsonProperty
	private String id;
	@JsonProperty
	private String name;
	@JsonProperty
	private String remoteUrl;
	@JsonProperty
	private AzureDevOpsGitProjectDto project;

	/** The name of the git repository. */
	public String getName() {
		return name;
	}

	/** The ID of the git repository. */
	public String getId() {
		return id;
	}

	/** The remote URL of this repo. Can be used to clone into it. */
	public String getRemoteUrl() {
		return remoteUrl;
	}

	/** The ID of the TeamProject that this repo belongs to. */
	public String getProjectId() {
		// Throws a NullPointerException when the response carried no project.
		return project.getId();
	}

	/** The name of the TeamProject that this repo belongs to. */
	public String getProjectName() {
		return project.getName();
	}

}
