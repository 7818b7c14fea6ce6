package com.melnevo.index.repository.sca;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A component (dependency) of a build that a composition violation refers to.
 *
 * @param name        the name of the component
 * @param version     the version of the component
 * @param componentId the identifier of the component in the scanner, e.g. "gav://group:artifact:1.0"
 */
@IndexValueClass(containedInBackup = true)
public record BuildComponent(@JsonProperty("name") String name, @JsonProperty("version") String version,
		@JsonProperty("componentId") String componentId) implements Serializable {
}
