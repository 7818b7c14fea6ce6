package com.melnevo.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.resource.element_details.IncludeSearchPathEntry;

import java.util.List;

/** Describes how a c/c++ file should be compiled */
public record CompilationInfo(
		@JsonProperty List<String> initialMacroDefinitions,

		@JsonProperty List<IncludeSearchPathEntry> includeSearchPaths) {
}
