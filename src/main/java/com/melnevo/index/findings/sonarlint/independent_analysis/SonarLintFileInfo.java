package com.melnevo.index.findings.sonarlint.independent_analysis;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A file path and its hash value, used to transport information about which files to analyse when using the independent
 * SonarLint analysis service.
 */
@IndexValueClass
public record SonarLintFileInfo(@JsonProperty(SonarLintFileInfo.PATH_PROPERTY_NAME) String uniformPath,
								@JsonProperty String hash) implements Serializable {
	@Serial
	private static final long serialVersionUID = 1L;
	/**
	 * Serialized JSON names the uniform path "path", not "uniformPath"; the constant is referenced
	 * inside the record header annotation.
	 */
	private static final String PATH_PROPERTY_NAME = "path";

	/** Constructor used by Jackson for deserialization. */
	@JsonCreator
	public SonarLintFileInfo {
	}

}
