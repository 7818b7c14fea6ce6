package com.melnevo.index.repository.sca;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A name with a version, e.g. of a build or of a component.
 *
 * @param name    the name
 * @param version the version
 */
@IndexValueClass(containedInBackup = true)
public record NameWithVersion(@JsonProperty("name") String name, @JsonProperty("version") String version)
		implements Serializable {
}
