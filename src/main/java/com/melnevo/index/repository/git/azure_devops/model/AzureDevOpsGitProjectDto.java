package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** DTO of an Azure DevOps project (team project) as returned with a repository. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevOpsGitProjectDto {

	@JsonProperty("id")
	private String id;

	@JsonProperty("name")
	private String name;

	/** Returns the id of the project. */
	public String getId() {
		return id;
	}

	/** Returns the name of the project. */
	public String getName() {
		return name;
	}
}
