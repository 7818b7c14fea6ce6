package com.melnevo.ide.commons.mappings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The plug-in's legacy settings of a project: mappings of project folders to projects on configured servers. They
 * are replaced by .melnevo.toml files.
 */
public class IDEProjectSettings {

	/** The mappings. */
	@JsonProperty("mapping")
	@JacksonXmlElementWrapper(useWrapping = false)
	private final List<ProjectMapping> mappings;

	/** Constructor. */
	@JsonCreator
	public IDEProjectSettings(@JsonProperty("mapping") @Nullable List<ProjectMapping> mappings) {
		this.mappings = mappings == null ? new ArrayList<>() : mappings;
	}

	/** Returns the mappings. */
	public List<ProjectMapping> getMappings() {
		return mappings;
	}

	/**
	 * Maps a folder of the IDE project (relative to the project's root, "" for the root) to a project on the server
	 * with the given symbolic name, under the given path in that project ("" for its root).
	 */
	public record ProjectMapping(@JsonProperty("mappingRoot") String mappingRoot,
			@JsonProperty("serverName") String serverName, @JsonProperty("projectId") String projectId,
			@JsonProperty("remotePath") @Nullable String remotePath) {
	}
}
