package com.melnevo.index.repository.git.github.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Meta information about a GitHub (Enterprise Server) instance. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record MetaInfo(@JsonProperty("installed_version") String installedVersion) {
}
