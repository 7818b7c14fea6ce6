package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Model class representing the tool of one tool run inside one Roslyn report json. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoslynAnalysisTool {

	@JsonProperty
	private String name;

	@JsonProperty
	private String version;

	/** Returns the name of the tool. */
	public String getName() {
		return name;
	}

	/** Returns the version of the tool. */
	public String getVersion() {
		return version;
	}
}
