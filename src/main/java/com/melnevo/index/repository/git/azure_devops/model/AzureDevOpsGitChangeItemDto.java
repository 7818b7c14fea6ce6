package com.melnevo.index.repository.git.azure_devops.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.string.StringUtils;

/** DTO of an item (file) changed in an iteration of a pull request. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AzureDevOpsGitChangeItemDto {

	@JsonProperty("path")
	private String path;

	/** Returns the path relative to the repository, e.g. "src/A.java" for "/src/A.java". */
	public String getPath() {
		return StringUtils.stripPrefix(path, "/");
	}
}
